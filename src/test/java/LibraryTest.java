/*
 * Runs the elvivio client, tracker and MacBinary calls against one HotlineServer process that
 * StandIn starts for the whole class. One test also starts a HotlineTracker process. start writes
 * a temporary folder holding the served files, an agreement and the admin:secret account. Each
 * test logs in under its own nicks and waits on an Events handler for what the server pushes. The
 * server lives across all tests, so its state carries over: a nick banned in one test stays
 * refused in later logins, and news posts accumulate.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import elvivio.crypto.Cryptographer;
import elvivio.hotline.FailedLoginException;
import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLMacBinaryFile;
import elvivio.hotline.HLProtocol;
import elvivio.hotline.HLTrackerConnection;
import elvivio.macfiles.MacBinaryFile;

/** The library's calls, as another program makes them, against the stand-ins. */
public class LibraryTest {
	static StandIn server;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = StandIn.folder("files/notes.txt", "hello there\n", "files/sub/a.bin", "1", "files/sub/b.bin", "22", "agreement", "Be nice.");
		server = new StandIn("HotlineServer", 5500, "--files", new File(dir, "files").getPath(),
				"--agreement", new File(dir, "agreement").getPath(), "--account", "admin:secret");
	}

	@AfterClass
	public static void stop() throws Exception {
		// StandIn.stop waits for the process to end, so port 5500 is free before another class
		// starts its own server there; otherwise StandIn's port check could reach this old one.
		server.stop();
	}

	@Test
	public void loginAndTheServersLists() throws Exception {
		Events events = new Events();
		// admin/secret matches the --account given above, and the agreement arrives because the
		// server sends transaction 109 right after a successful login reply.
		HLClientConnection c = Events.login("alice", "admin", "secret", events);
		events.await("agreement Be nice.");

		// ":" is the top folder; the server sorts names and skips dot files, so notes.txt comes
		// before sub, and its 12 bytes are the 11 characters of "hello there" plus the newline.
		HLProtocol.hx_filelist_hdr[] top = c.getFileList(":");
		assertEquals(2, top.length);
		assertEquals("notes.txt", new String(top[0].fname));
		assertEquals("TEXT", new String(top[0].ftype));
		assertEquals(12, top[0].fsize);
		assertEquals("fldr", new String(top[1].ftype));
		// For a folder the server sends type fldr and the count of its visible entries as the
		// size; sub holds a.bin and b.bin, hence 2.
		assertEquals(2, top[1].fsize);
		assertEquals("b.bin", new String(c.getFileList("::sub")[1].fname));

		HLProtocol.hx_userlist_hdr[] users = c.getUserList();
		assertEquals(128, users[users.length - 1].icon);
		assertTrue(c.getUserInfo(Events.sockOf(c, "alice")).contains("alice"));
		c.sendNewsPost("first post");
		events.await("post first post");
		assertTrue(c.getNews().contains("first post"));
		c.close();
	}

	@Test
	public void refusedLoginThrowsWithTheServersText() throws Exception {
		try {
			Events.login("mallory", "admin", "wrong", new Events());
			fail("login accepted");
		} catch(FailedLoginException e) {
			assertEquals("Incorrect login.", e.getMessage());
		}
	}

	@Test
	public void taskErrorReachesTheHandler() throws Exception {
		Events events = new Events();
		HLClientConnection c = Events.login("carol", "guest", "", events);
		// ":missing" does not resolve, so the server answers with the error flag and "No such
		// folder."; the call still returns an empty list, and the handler gets a line starting
		// with "error ".
		assertEquals(0, c.getFileList(":missing").length);
		events.await("error ");
		c.close();
	}

	@Test
	public void requestFileWritesAMacBinaryFile() throws Exception {
		HLClientConnection c = Events.login("dave", "", "", new Events());
		File local = new File(dir, "copy.bin");
		final boolean[] stopped = new boolean[1];
		c.requestFile(":notes.txt", new HLMacBinaryFile(local.getPath(), 12, "TEXT", "ttxt") {
			public void stop() { stopped[0] = true; }
		}, 0, 0);
		Events.until("the end of the download", () -> stopped[0]);
		byte[] b = Files.readAllBytes(local.toPath());
		// A 128-byte MacBinary header plus the 12-byte data fork padded up to 128 bytes gives 256,
		// with an empty resource fork.
		assertEquals(256, b.length);
		assertEquals("notes.txt", new String(b, 2, b[1]));
		assertEquals("TEXTttxt", new String(b, 65, 8));
		assertEquals(12, HLProtocol.byte_array_to_int(new byte[] { b[83], b[84], b[85], b[86] }));
		assertEquals("hello there\n", new String(b, 128, 12));
		// Bytes 91 to 94 hold the creation time in seconds since the Mac epoch; the mask reads
		// them unsigned, since such counts now exceed the int range, and subtracting 2082844800
		// shifts them to Unix seconds.
		long created = (HLProtocol.byte_array_to_int(new byte[] { b[91], b[92], b[93], b[94] }) & 0xffffffffL) - 2082844800L;
		// The server's transfer carries zero dates, so a time within a minute of now shows the
		// writer sets the creation date itself.
		assertTrue("seconds since 1904", Math.abs(created - System.currentTimeMillis() / 1000) < 60);
		c.close();

		// The header promises a 10-byte data fork but the stream holds only the 5 bytes of
		// "short", so writeDataFork must fail with an IOException.
		MacBinaryFile cut = new MacBinaryFile(new File(dir, "cut.bin").getPath(), 10, "TEXT", "ttxt");
		cut.writeHeader("cut.bin", "");
		try {
			cut.writeDataFork(new DataInputStream(new ByteArrayInputStream("short".getBytes())), 10);
			fail("a stream shorter than its fork was taken as whole");
		} catch(IOException e) {}
	}

	@Test
	public void eventsReachTheOtherClients() throws Exception {
		Events eve = new Events(), frank = new Events();
		HLClientConnection e = Events.login("eve", "guest", "", eve);
		HLClientConnection f = Events.login("frank", "guest", "", frank);
		int eveSock = Events.sockOf(f, "eve");
		e.sendChat("hi all");
		// The server pads nicks shorter than 13 characters on the left: "eve" gets 10 spaces after
		// a leading \r, then ":  " and the text.
		assertEquals("chat \r          eve:  hi all", frank.await("hi all"));
		e.sendChatAction("waves");
		frank.await("eve *  waves");
		e.sendMessage(Events.sockOf(e, "frank"), "psst");
		frank.await("message " + eveSock + " eve psst");
		e.sendUserChange("evelyn", 200);
		frank.await("change " + eveSock + " evelyn 200");
		e.close();
		frank.await("leave " + eveSock);
		f.close();
	}

	@Test
	public void kickEndsTheConnectionAndKickBanRefusesTheNick() throws Exception {
		Events gina = new Events(), hank = new Events();
		HLClientConnection admin = Events.login("boss", "admin", "secret", new Events());
		HLClientConnection g = Events.login("gina", "guest", "", gina);
		Events.login("hank", "guest", "", hank);
		admin.sendKick(Events.sockOf(admin, "gina"));
		gina.await("disconnect");
		Events.until("the dropped connection to be closed", () -> !g.isConnected());
		// KickBan adds param 113, so the server puts the nick on its ban list before closing the
		// socket; the ban is by nick, which refuses any new hank.
		admin.sendKickBan(Events.sockOf(admin, "hank"));
		hank.await("disconnect");
		try {
			Events.login("hank", "guest", "", new Events());
			fail("banned nick logged in");
		} catch(FailedLoginException e) {}
		Events.login("gina", "guest", "", new Events()).close();
		admin.close();
	}

	@Test
	public void cryptographerEncryptsAndDecrypts() throws Exception {
		// A reversible cipher: encrypt puts the key before the reversed text, decrypt drops
		// key.length() characters and reverses the rest, so with key "k:" the text "posted"
		// becomes "k:detsop".
		Cryptographer reverse = new Cryptographer() {
			public String encrypt(String key, String text) { return key + new StringBuffer(text).reverse(); }
			public String decrypt(String key, String text) { return new StringBuffer(text.substring(key.length())).reverse().toString(); }
		};
		Events ivan = new Events(), judy = new Events(), ken = new Events();
		HLClientConnection i = Events.login("ivan", "guest", "", ivan);
		HLClientConnection j = Events.login("judy", "guest", "", judy);
		HLClientConnection k = Events.login("ken", "guest", "", ken);
		for(HLClientConnection c : new HLClientConnection[] { i, j }) {
			c.setCryptographer(reverse);
			c.setCryptoKey("k:");
		}
		i.sendChat("secret plan");
		judy.await("ivan:  secret plan");
		ken.await("ivan:  <encrypted communication>");
		i.sendMessage(Events.sockOf(i, "judy"), "for you");
		judy.await("ivan for you");
		i.sendNewsPost("posted");
		judy.await("post posted");
		ken.await("post <encrypted communication>");
		// ken has no cryptographer, and the news the server stored shows the sent form: the cipher
		// text wrapped in CRYPTO:[...].
		assertTrue(k.getNews().contains("CRYPTO:[k:detsop]"));
		i.close();  j.close();  k.close();
	}

	@Test
	public void trackerListsTheServersOfItsFile() throws Exception {
		File list = new File(dir, "servers");
		Files.write(list.toPath(), "127.0.0.1\t5500\t3\tHome\tThe stand-in\n10.1.2.3\t5600\t0\tOther\tElsewhere\n".getBytes());
		StandIn tracker = new StandIn("HotlineTracker", 5498, list.getPath());
		try {
			HLTrackerConnection t = new HLTrackerConnection("localhost");
			HLProtocol.hx_trkr_data[] servers = t.getServerList();
			t.close();
			assertEquals(2, servers.length);
			assertEquals("127.0.0.1", servers[0].getAddress());
			assertEquals(5500, servers[0].port);
			assertEquals(3, servers[0].nusers);
			assertEquals("Home", new String(servers[0].name));
			assertEquals("Elsewhere", new String(servers[1].desc));
		} finally {
			tracker.stop();
		}
	}
}
