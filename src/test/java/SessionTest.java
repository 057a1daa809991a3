/*
 * Runs whole sessions of the program, each opened by a FancyConnector as guest. The HotlineServer
 * process serves a top folder, a docs sub-folder of three files, an agreement and news. Each test
 * starts a fresh main bar that saves downloads under the temporary folder, and closes every window
 * afterwards. Tests fire ActionEvents at the windows, then wait with Events.until for the windows,
 * texts and error dialogs that follow. Other users are plain library connections.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLProtocol;

/** What a session shows and downloads, as the program runs it from a FancyConnector, against the stand-in server. */
public class SessionTest {
	static StandIn server;
	static File dir;
	FancyOptions options;

	@BeforeClass
	public static void start() throws Exception {
		dir = StandIn.folder("files/readme.txt", "read me\n", "files/docs/a.txt", "a", "files/docs/b.txt", "b", "files/docs/c.txt", "c",
				"agreement", "Welcome here.", "news", "Old news.");
		server = new StandIn("HotlineServer", 5500, "--files", new File(dir, "files").getPath(), "--agreement", new File(dir, "agreement").getPath(),
				"--news", new File(dir, "news").getPath(), "--account", "admin:secret");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void openTheMainBar() {
		options = new FancyOptions();
		options.setDownloadPath(new File(dir, "downloads").getPath());
		new FancyInterface(options);
	}

	@After
	public void closeAll() {
		Events.closeAll(options);
	}

	/**
	 * The news window exists once the session is up, so later steps can use c.news.
	 */
	FancyConnector connect() {
		final FancyConnector c = new FancyConnector(options, "localhost", 5500, "guest", "");
		Events.until("the session's news window", () -> c.news != null);
		return c;
	}

	/** Presses the session's Files button and waits for the top folder's list. */
	FancyFilesInterface files(FancyConnector c) {
		c.actionPerformed(new ActionEvent(c.f, ActionEvent.ACTION_PERFORMED, "Files"));
		// Waits until the Files window is the only child and shows the top folder, titled ":".
		Events.until("the file list", () -> c.children.size() == 1 && ((FancyFilesInterface)c.children.elementAt(0)).f.getTitle().equals(":"));
		return (FancyFilesInterface)c.children.elementAt(0);
	}

	static void choose(FancyFilesInterface files, int row) {
		files.list.select(row);
		files.actionPerformed(new ActionEvent(files.list, ActionEvent.ACTION_PERFORMED, files.list.getItem(row)));
	}

	@Test
	public void connectShowsAgreementMessagesAndNews() throws Exception {
		FancyConnector c = connect();
		// The server sends the agreement right after a successful login.
		Events.until("the agreement", () -> c.text.getText().contains("Welcome here."));
		Events.until("the news", () -> c.news.news.getText().contains("Old news."));
		HLClientConnection bob = Events.login("bob", "guest", "", new Events());
		// The session logged in under the nick Fancy, found here by its sock.
		bob.sendMessage(Events.sockOf(bob, "Fancy"), "hello");
		Events.until("the message", () -> c.text.getText().contains("bob: hello"));
		bob.close();
	}

	@Test
	public void refusedLoginAndUnknownHostEndInTheErrorDialog() throws Exception {
		FancyConnector refused = new FancyConnector(options, "localhost", 5500, "admin", "wrong");
		Events.until("the refused login's error", () -> Events.errors("Incorrect login.") > 0 && !refused.f.isDisplayable());
		// The pause lets any second report arrive, since exactly one dialog must show for the
		// refusal.
		Thread.sleep(500);
		assertEquals(1, Events.errors("Incorrect login."));
		HLClientConnection hlc = refused.fancyMachine.getHLC();
		assertTrue("the refused connection is left open", hlc == null || !hlc.isConnected());
		FancyConnector unknown = new FancyConnector(options, "nohost.invalid", 5500, "guest", "");
		Events.until("the unknown host's error", () -> Events.errors("Could not locate the server nohost.invalid") > 0 && !unknown.f.isDisplayable());
	}

	@Test
	public void newsFollowsLoadNewsReloadsAndTakesPostsOnTop() throws Exception {
		options.setLoadNewsEnabled(false);
		FancyConnector c = connect();
		// With load news off, the window shows a placeholder until its reload action is fired.
		assertTrue(c.news.news.getText().startsWith("No news was fetched."));
		c.news.actionPerformed(null);
		Events.until("the reloaded news", () -> c.news.news.getText().contains("Old news."));
		HLClientConnection bob = Events.login("bob", "guest", "", new Events());
		bob.sendNewsPost("Breaking");
		// The server broadcasts each post, and the window puts it first.
		Events.until("the post on top", () -> c.news.news.getText().startsWith("Breaking"));
		bob.close();
	}

	@Test
	public void filesListsAFolderAndOpensASubFolder() {
		FancyConnector c = connect();
		FancyFilesInterface top = files(c);
		assertEquals(2, top.list.getItemCount());
		// The server sends a folder's entry count as its size, so docs shows (3), and readme.txt's
		// 8 bytes are those of "read me\n".
		assertTrue(top.list.getItem(0), top.list.getItem(0).matches("docs +\\(3\\)"));
		assertTrue(top.list.getItem(1), top.list.getItem(1).matches("readme.txt +  8 bytes"));
		choose(top, 0);
		Events.until("the sub-folder's window", () -> c.children.size() == 2
				&& ((FancyFilesInterface)c.children.elementAt(1)).list.getItemCount() == 3);
		assertEquals("::docs", ((FancyFilesInterface)c.children.elementAt(1)).f.getTitle());
	}

	@Test
	public void downloadWritesAMacBinaryFileIntoTheDownloadFolder() throws Exception {
		FancyConnector c = connect();
		// Row 1 is readme.txt, since docs sorts first; choosing a file opens a download window as
		// the second child.
		choose(files(c), 1);
		Events.until("the download window", () -> c.children.size() == 2);
		FancyDownloadInterface download = (FancyDownloadInterface)c.children.elementAt(1);
		Events.until("the end of the download", () -> download.status.getText().startsWith("Done"));
		byte[] b = Files.readAllBytes(new File(dir, "downloads/readme.txt").toPath());
		// A 128-byte header plus the 8-byte data fork padded to 128 bytes; byte 255 is padding and
		// must be zero.
		assertEquals(256, b.length);
		assertEquals("readme.txt", new String(b, 2, b[1]));
		assertEquals("TEXTttxt", new String(b, 65, 8));
		assertEquals(8, HLProtocol.byte_array_to_int(new byte[] { b[83], b[84], b[85], b[86] }));
		assertEquals("read me\n", new String(b, 128, 8));
		assertEquals(0, b[255]);
	}

	@Test
	public void disconnectClosesTheSessionsWindows() throws Exception {
		FancyConnector c = connect();
		FancyFilesInterface top = files(c);
		c.actionPerformed(new ActionEvent(c.f, ActionEvent.ACTION_PERFORMED, "Disconnect"));
		Events.until("closed windows", () -> !c.f.isDisplayable() && !top.f.isDisplayable() && !c.news.newsFrame.isDisplayable());
		assertFalse(options.getMachines().hasMoreElements());
		Thread.sleep(500);
		// A deliberate disconnect must not be reported as an unexpected drop.
		assertEquals(0, Events.errors("unexpectedly"));
	}

	@Test
	public void aDropIsReportedAndClosesTheSessionsWindows() throws Exception {
		FancyConnector c = connect();
		HLClientConnection boss = Events.login("boss", "admin", "secret", new Events());
		// The kick makes the server close the session's socket, and the program has to report this
		// as an unexpected close.
		boss.sendKick(Events.sockOf(boss, "Fancy"));
		Events.until("the reported drop", () -> Events.errors("unexpectedly closed") > 0 && !c.f.isDisplayable() && !c.news.newsFrame.isDisplayable());
		boss.close();
	}
}
