import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLEventAdapter;
import elvivio.hotline.HLProtocol;

/** Records the events of a connection as lines of text, so a test can wait for one. */
public class Events extends HLEventAdapter {
	final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	public void handleChat(String msg) { lines.add("chat " + msg); }
	public void handleMessage(int sock, String nick, String msg) { lines.add("message " + sock + " " + nick + " " + msg); }
	public void handleTaskError(int id, String error) { lines.add("error " + error); }
	public void handleUserChange(int sock, String nick, int icon, int color) { lines.add("change " + sock + " " + nick + " " + icon); }
	public void handleUserLeave(int sock) { lines.add("leave " + sock); }
	public void handleNewsPost(String post) { lines.add("post " + post); }
	public void handleAgreement(String agreement) { lines.add("agreement " + agreement); }
	public void handleDisconnect() { lines.add("disconnect"); }

	/** Waits for the first event line that contains text, and returns it. */
	public String await(final String text) {
		final String[] found = new String[1];
		until("an event with " + text + " in " + lines, () -> {
			synchronized(lines) {
				for(String l : lines)
					if(l.contains(text)) found[0] = l;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits up to ten seconds for a condition. */
	public static void until(String what, BooleanSupplier condition) {
		for(int i = 0; i < 100; i++) {
			if(condition.getAsBoolean()) return;
			try { Thread.sleep(100); } catch(InterruptedException e) {}
		}
		fail("waited in vain for " + what);
	}

	public static int sockOf(HLClientConnection c, String nick) throws Exception {
		HLProtocol.hx_userlist_hdr[] users = c.getUserList();
		for(int i = 0; i < users.length; i++)
			if(new String(users[i].nick).equals(nick)) return users[i].sock;
		throw new AssertionError(nick + " is not in the user list");
	}

	/** How many error dialogs of the main bar show this text. */
	public static int errors(String text) {
		int n = 0;
		for(Window w : Window.getWindows())
			if(w instanceof Dialog && w.isShowing() && ((Dialog)w).getTitle().equals("Error"))
				for(Component c : ((Dialog)w).getComponents())
					if(c instanceof Label && ((Label)c).getText().contains(text)) n++;
		return n;
	}

	/** Disconnects the sessions of the options and closes every window. */
	public static void closeAll(FancyOptions options) {
		for(Enumeration m = ((Vector)options.machines.clone()).elements(); m.hasMoreElements(); )
			((Machine)m.nextElement()).disconnect();
		for(Window w : Window.getWindows())
			w.dispose();
	}

	/** A client logged in to the stand-in server on localhost, with this recorder attached. */
	public static HLClientConnection login(String nick, String login, String password, Events events) throws Exception {
		HLClientConnection c = new HLClientConnection("localhost", 5500, login, password, nick, (short)128);
		c.addHLEventHandler(events);
		c.connect();
		c.login();
		return c;
	}
}
