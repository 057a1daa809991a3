/*
 * Opens one session window. The constructor configures a FancyMachine with the options and login
 * data, sets itself as the machine's Interface, lays out three buttons above a read-only text
 * area, and starts a thread whose run calls connect. The machine then calls back: connectSuccess
 * creates the news window, gotMessage and gotAgreement append lines, and disconnectSuccess closes
 * everything. The Disconnect button and the close box only ask the machine to disconnect.
 */
import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One session's window. It makes the machine, connects it on a thread of its own and shows
 * private messages, the agreement and chat lines. Its children close with the session.
 */
public class FancyConnector implements Interface, Runnable, ActionListener, WindowListener {
	Options				fancyOptions;
	Machine				fancyMachine;
	Frame				f;
	TextArea			text;
	FancyNewsInterface	news;
	/**
	 * Child windows of this session. registerChild adds to it, and close empties it.
	 */
	Vector				children = new Vector();

	public FancyConnector(Options opt, String server, int port, String login, String password) {
		fancyOptions = opt;
		fancyMachine = new FancyMachine();
		fancyMachine.setOptions(opt);
		fancyMachine.setServer(server);
		fancyMachine.setPort(port);
		fancyMachine.setLogin(login);
		fancyMachine.setPassword(password);
		// The machine reports through this object, so it is set before the connect thread is
		// started.
		fancyMachine.setInterface(this);

		f = new Frame(server + ":" + port);
		f.setBackground( fancyMachine.getColor() );
		GridBagLayout		gbl = new GridBagLayout();
		GridBagConstraints	gbc = new GridBagConstraints();
		f.setLayout(gbl);

		Panel	p = new Panel();
		gbc.anchor = GridBagConstraints.WEST;
		String[] buttons = { "News", "Files", "Disconnect" };
		for(int i=0; i<buttons.length; i++) {
			Button b = new Button(buttons[i]);
			b.addActionListener(this);
			p.add(b);
		}
		gbl.addLayoutComponent(p, gbc);
		f.add(p);
		text = new TextArea("", 8, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
		text.setEditable(false);
		text.setFont( new Font("Courier", Font.PLAIN, 10) );
		// Row 1 with both weights at 1.0 and fill BOTH gives the text area all extra space when
		// the frame grows, while the button panel stays at its size in row 0.
		gbc.gridx = 0;  gbc.gridy = 1;  gbc.weightx = 1.0D;  gbc.weighty = 1.0D;  gbc.fill = GridBagConstraints.BOTH;
		gbl.addLayoutComponent(text, gbc);
		f.add(text);
		f.pack();
		f.addWindowListener(this);
		f.show();
		(new Thread(this)).start();
	}

	/** Connects off the AWT thread; the machine reports back through this interface. */
	public void run() {
		// Runs on the thread started by the constructor, so a slow connect does not block the AWT
		// thread that drew the window.
		fancyMachine.connect();
	}

	public void registerChild(Child child) { children.addElement(child); }
	public void unregisterChild(Child child) { children.removeElement(child); }

	public void connectSuccess() {
		// news stays null until this call, which is why the News button and close check it first.
		news = new FancyNewsInterface(fancyMachine);
	}

	public void disconnectSuccess() {
		close();
	}

	public void gotMessage(int sock, String nick, String message) {
		tellChat(nick + ": " + message);
	}

	public void gotAgreement(String agreement) {
		tellChat(agreement);
	}

	public void tellChat(String line) {
		text.append(line + "\n");
	}

	public void error(Object obj) {
		fancyOptions.getInterface().error(obj);
	}

	public void close() {
		// Iterates over a clone so that a child whose close calls unregisterChild cannot change
		// the vector while it is being enumerated.
		for(Enumeration e = ((Vector)children.clone()).elements(); e.hasMoreElements(); )
			((Child)e.nextElement()).close();
		children.removeAllElements();
		if(news != null) news.close();
		f.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("News")) {
			// Before connectSuccess there is no news window, and the button does nothing.
			if(news != null) news.show();
		} else if(e.getActionCommand().equals("Files")) {
			// Each press opens a new files window starting at the path ":".
			new FancyFilesInterface(fancyMachine, ":");
		} else {
			// Closing the window is left to disconnectSuccess, the only caller of close here.
			fancyMachine.disconnect();
		}
	}

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		fancyMachine.disconnect();
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
