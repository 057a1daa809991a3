/*
 * Drives the program's windows against a HotlineServer process shared by the class, and starts a
 * HotlineTracker process where a test needs one. Each test gets fresh FancyOptions and a new main
 * bar. Afterwards closeAll shuts every window and deletes the options file, so options one test
 * saves are not read by the next. connected waits until the options report a session and checks
 * its login.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the Options, Tracker and Bookmarks windows, against the stand-ins. */
public class ProgramTest {
	static StandIn server;
	static File dir;
	FancyOptions options;

	@BeforeClass
	public static void start() throws Exception {
		// Bookmark files hold key=value lines: Local gives full login data, Other only a host; the
		// servers file uses the tracker's tab-separated fields.
		dir = StandIn.folder("files/x.txt", "x", "bookmarks/Local", "server=localhost\nport=5500\nlogin=admin\npassword=secret\n",
				"bookmarks/Other", "server=localhost\n", "servers", "127.0.0.1\t5500\t2\tStand-in\tThe local one\n127.0.0.1\t5600\t0\tFar\tNone\n");
		server = new StandIn("HotlineServer", 5500, "--files", new File(dir, "files").getPath(), "--account", "admin:secret");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void openTheMainBar() {
		options = new FancyOptions();
		new FancyInterface(options);
	}

	@After
	public void closeAll() {
		Events.closeAll(options);
		new File(Fancy.OPTIONS_FILE).delete();
	}

	Machine connected(String login) {
		Events.until(login + "'s session", () -> options.getMachines().hasMoreElements());
		// Each test starts with fresh options, so the first machine is the session just opened.
		Machine m = (Machine)options.getMachines().nextElement();
		assertEquals(login, m.getLogin());
		return m;
	}

	@Test
	public void savedOptionsAreReadByTheNextStart() throws Exception {
		FancyOptionsInterface o = new FancyOptionsInterface(options);
		o.nick.setText("zed");  o.icon.setText("42");  o.tracker.setText("localhost");
		o.downloadPath.setText("dl");  o.bookmarkPath.setText("bm");  o.loadNews.setState(false);
		// Confirms the window; the values must then come back through Fancy.loadOptions, as a new
		// start would read them.
		o.actionPerformed(null);
		Options read = Fancy.loadOptions();
		assertEquals("zed", read.getNick());
		assertEquals(42, read.getIcon());
		assertEquals("localhost", read.getTracker());
		assertEquals("dl", read.getDownloadPath());
		assertEquals("bm", read.getBookmarkPath());
		assertFalse(read.isLoadNewsEnabled());

		// A file that cannot be parsed gives the default options, whose nick is Fancy.
		Files.write(new File(Fancy.OPTIONS_FILE).toPath(), "not options".getBytes());
		assertEquals("Fancy", Fancy.loadOptions().getNick());
	}

	@Test
	public void savedNickAndIconReachTheOtherClients() throws Exception {
		new FancyConnector(options, "localhost", 5500, "guest", "");
		connected("guest");
		Events other = new Events();
		Events.login("other", "guest", "", other);
		FancyOptionsInterface o = new FancyOptionsInterface(options);
		o.nick.setText("renamed");  o.icon.setText("7");
		o.actionPerformed(null);
		// The server broadcasts a user change with the new nick and icon, so saving reaches the
		// other client's handler.
		other.await(" renamed 7");
	}

	@Test
	public void trackerListsItsServersAndChoosingOneConnects() throws Exception {
		StandIn tracker = new StandIn("HotlineTracker", 5498, new File(dir, "servers").getPath());
		try {
			options.setTracker("localhost");
			FancyTrackerInterface t = new FancyTrackerInterface(options);
			Events.until("the server list", () -> t.list.getItemCount() == 2);
			assertTrue(t.list.getItem(0), t.list.getItem(0).matches("Stand-in +2 +The local one"));
			t.list.select(1);
			// With ALT_MASK the chosen row opens the Connect to... dialog, filled with its port
			// and the guest login, instead of connecting.
			t.actionPerformed(new ActionEvent(t.list, ActionEvent.ACTION_PERFORMED, "", ActionEvent.ALT_MASK));
			Frame dialog = null;
			for(Frame f : Frame.getFrames())
				if(f.isShowing() && f.getTitle().equals("Connect to...")) dialog = f;
			assertEquals("5600", ((TextField)dialog.getComponent(3)).getText());
			assertEquals("guest", ((TextField)dialog.getComponent(5)).getText());

			t.list.select(0);
			// Without a modifier the choice connects at once to the row's address.
			t.actionPerformed(new ActionEvent(t.list, ActionEvent.ACTION_PERFORMED, "", 0));
			assertEquals("127.0.0.1", connected("guest").getServer());
		} finally {
			tracker.stop();
		}
	}

	@Test
	public void anUnresolvableTrackerEndsInTheErrorDialog() {
		// Names under .invalid never resolve, so the tracker lookup fails.
		options.setTracker("nohost.invalid");
		new FancyTrackerInterface(options);
		Events.until("the error", () -> Events.errors("nohost.invalid") > 0);
	}

	@Test
	public void choosingABookmarkConnectsWithItsData() {
		options.setBookmarkPath(new File(dir, "bookmarks").getPath());
		FancyBookmarkInterface b = new FancyBookmarkInterface(options);
		assertArrayEquals(new String[] { "Local", "Other" }, b.list.getItems());
		b.list.select(0);
		b.actionPerformed(new ActionEvent(b.list, ActionEvent.ACTION_PERFORMED, "Local"));
		connected("admin");

		// A folder that does not exist leaves the list empty when the window is shown again.
		options.setBookmarkPath(new File(dir, "none").getPath());
		b.show();
		assertEquals(0, b.list.getItemCount());
	}
}
