/*
 * Builds a four-row form of labels and text fields. Connect starts a FancyConnector with the typed
 * values and then hides or disposes the frame depending on once. addField is also used by the
 * options window, and it reuses the caller's single GridBagConstraints, so each setting it leaves
 * carries over to the next component added.
 */
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Dialog asking for server, port, login and password. Connect opens a session. The main bar's
 * instance only hides, to be shown again; one made with once set is disposed after use.
 */
public class FancyConnectInterface implements ActionListener, WindowListener {
	Options		fancyOptions;
	Frame		f;
	TextField	Server, Port, Login, Password;
	boolean		once;

	public FancyConnectInterface(Options opt) {
		// Defaults are an empty server, port 5500, login guest, an empty password and once false,
		// so the frame is only hidden after use.
		this(opt, "", "5500", "guest", "", false);
	}

	public FancyConnectInterface(Options opt, String server, String port, String login, String password, boolean once) {
		fancyOptions = opt;
		this.once = once;
		f = new Frame("Connect to...");
		GridBagLayout		gbl = new GridBagLayout();
		GridBagConstraints	gbc = new GridBagConstraints();
		f.setLayout(gbl);

		Server = addField(f, gbl, gbc, "Server", server);
		Port = addField(f, gbl, gbc, "Port", port);
		Login = addField(f, gbl, gbc, "Login", login);
		Password = addField(f, gbl, gbc, "Password", password);
		Password.setEchoChar('*');

		Button	connect = new Button("Connect");
		connect.addActionListener(this);
		// fill NONE undoes the HORIZONTAL left by the last addField call, so the button keeps its
		// natural size at the east side of column 1.
		gbc.gridx = 1;  gbc.anchor = GridBagConstraints.EAST;  gbc.fill = GridBagConstraints.NONE;
		gbl.addLayoutComponent(connect, gbc);
		f.add(connect);
		f.pack();
		f.addWindowListener(this);
		f.show();
	}

	/** Adds a label and a text field as the next row of f. */
	static TextField addField(Frame f, GridBagLayout gbl, GridBagConstraints gbc, String name, String value) {
		Label		l = new Label(name);
		TextField	t = new TextField(value, 20);
		gbc.gridx = 0;  gbc.anchor = GridBagConstraints.WEST;
		gbl.addLayoutComponent(l, gbc);
		f.add(l);
		// fill stays HORIZONTAL in the shared constraints, and the anchor stays WEST from the
		// label, so a later component inherits both unless the caller resets them.
		gbc.gridx = 1;  gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.addLayoutComponent(t, gbc);
		f.add(t);
		return t;
	}

	public void actionPerformed(ActionEvent e) {
		// A port that is not a number makes parseInt throw before any session is made, so hide is
		// skipped and the dialog stays up with its values.
		new FancyConnector(fancyOptions, Server.getText(), Integer.parseInt(Port.getText().trim()), Login.getText(), Password.getText());
		hide();
	}

	void hide() {
		// Hiding keeps the frame and the typed values for the next show, while dispose releases a
		// once instance for good.
		if(once) f.dispose(); else f.setVisible(false);
	}

	public void show() { f.show(); }

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		hide();
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
