/*
 * Edits the shared Options object in a form built with FancyConnectInterface.addField. show copies
 * the current values into the fields each time it is called. Save parses the icon, writes every
 * field back, serializes the whole Options object to the file that Fancy.loadOptions reads at
 * start, and sends the nick and icon to each open session. A failure at any step is reported
 * through the options' interface and leaves the window open.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

/**
 * Window editing the options. Save writes them for the next start and sends the new nick and
 * icon to every connected server.
 */
public class FancyOptionsInterface implements ActionListener, WindowListener {
	Options		fancyOptions;
	Frame		f;
	TextField	nick, icon, tracker, downloadPath, bookmarkPath;
	Checkbox	loadNews;

	public FancyOptionsInterface(Options opt) {
		fancyOptions = opt;
		f = new Frame("Options");
		GridBagLayout		gbl = new GridBagLayout();
		GridBagConstraints	gbc = new GridBagConstraints();
		f.setLayout(gbl);

		nick = FancyConnectInterface.addField(f, gbl, gbc, "Nick", "");
		icon = FancyConnectInterface.addField(f, gbl, gbc, "Icon", "");
		tracker = FancyConnectInterface.addField(f, gbl, gbc, "Tracker", "");
		downloadPath = FancyConnectInterface.addField(f, gbl, gbc, "Download folder", "");
		bookmarkPath = FancyConnectInterface.addField(f, gbl, gbc, "Bookmark folder", "");
		loadNews = new Checkbox("Load News");
		// The checkbox inherits the constraints the last addField left, gridx 1 and fill
		// HORIZONTAL, so it sits in the field column.
		gbl.addLayoutComponent(loadNews, gbc);
		f.add(loadNews);

		Button	save = new Button("Save");
		save.addActionListener(this);
		// gridx is still 1, and EAST with fill NONE right-aligns the button at its natural size.
		gbc.anchor = GridBagConstraints.EAST;  gbc.fill = GridBagConstraints.NONE;
		gbl.addLayoutComponent(save, gbc);
		f.add(save);
		f.pack();
		f.addWindowListener(this);
		show();
	}

	/** Shows the window with the current options. */
	public void show() {
		nick.setText(fancyOptions.getNick());
		// The icon number is shown as text and parsed back on Save.
		icon.setText("" + fancyOptions.getIcon());
		tracker.setText(fancyOptions.getTracker());
		downloadPath.setText(fancyOptions.getDownloadPath());
		bookmarkPath.setText(fancyOptions.getBookmarkPath());
		loadNews.setState(fancyOptions.isLoadNewsEnabled());
		f.show();
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Parsed first, so an icon that is not a number throws before any option is changed,
			// and the options stay as they were.
			fancyOptions.setIcon(Integer.parseInt(icon.getText().trim()));
			fancyOptions.setNick(nick.getText());
			fancyOptions.setTracker(tracker.getText());
			fancyOptions.setDownloadPath(downloadPath.getText());
			fancyOptions.setBookmarkPath(bookmarkPath.getText());
			fancyOptions.setLoadNewsEnabled(loadNews.getState());

			// Java serialization writes the object as a whole, so the Options implementation must
			// be Serializable, or this throws and the window stays open.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Fancy.OPTIONS_FILE));
			out.writeObject(fancyOptions);
			out.close();
			// An exception from one session ends the loop, so the sessions after it are not told.
			for(Enumeration m = fancyOptions.getMachines(); m.hasMoreElements(); )
				((Machine)m.nextElement()).getHLC().sendUserChange(fancyOptions.getNick(), fancyOptions.getIcon());
			f.setVisible(false);
		} catch(Exception ex) {
			ex.printStackTrace();
			fancyOptions.getInterface().error(ex);
		}
	}

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		// Closing only hides the window, so unsaved edits are replaced when show next refills the
		// fields.
		e.getWindow().setVisible(false);
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
