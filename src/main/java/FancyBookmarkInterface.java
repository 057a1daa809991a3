/*
 * Lists the files of the bookmark folder in a window and, when one is chosen, reads it as a
 * Properties file and starts a FancyConnector session with its values. show re-reads the folder
 * each time it is called, so files added since appear, and closing the window only hides it so
 * show can bring it back.
 */
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Window listing the bookmark files of the bookmark folder. Each is a Properties file with the
 * keys server, port, login and password; choosing one connects with them.
 */
public class FancyBookmarkInterface implements ActionListener, WindowListener {
	Options		fancyOptions;
	Frame		f;
	List		list;

	public FancyBookmarkInterface(Options opt) {
		fancyOptions = opt;
		f = new Frame("Bookmarks");
		list = new List(10, false);
		list.addActionListener(this);
		f.add(list);
		f.setSize(250,250);
		f.addWindowListener(this);
		show();
	}

	/** Re-reads the bookmark folder and shows the window. */
	public void show() {
		list.removeAll();
		// File.list returns null when the folder does not exist or cannot be read, and the list
		// then stays empty.
		String[] names = new File(fancyOptions.getBookmarkPath()).list();
		if(names != null) {
			Arrays.sort(names);
			for(int i=0; i<names.length; i++)
				list.add(names[i]);
		}
		f.show();
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Properties	bookmark = new Properties();
			FileInputStream	in = new FileInputStream(new File(fancyOptions.getBookmarkPath(), list.getSelectedItem()));
			bookmark.load(in);
			in.close();
			// Missing keys fall back to port 5500, login guest and an empty password. A port that
			// is not a number makes parseInt throw, and that is reported like a file that cannot
			// be read.
			new FancyConnector(fancyOptions, bookmark.getProperty("server"), Integer.parseInt(bookmark.getProperty("port", "5500").trim()),
					bookmark.getProperty("login", "guest"), bookmark.getProperty("password", ""));
		} catch(Exception ex) {
			ex.printStackTrace();
			fancyOptions.getInterface().error(ex);
		}
	}

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		e.getWindow().setVisible(false);
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
