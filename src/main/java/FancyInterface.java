/*
 * Builds the small main window with Options, Connect to..., Tracker and Bookmarks buttons, and
 * opens the matching window when one is pressed. Each of the four windows is created on its first
 * press and kept in a field, so later presses call its show() instead of building another. The
 * constructor registers this object with the options, and other windows reach error() through the
 * options to report failures.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FancyInterface implements Interface, ActionListener {
	Options					fancyOptions;
	Frame					f;
	Button	options, connect, tracker, bookmarks;
	/**
	 * The connect button is matched by this label text, so changing connect_string changes both
	 * the button and the branch that handles it.
	 */
	String					connect_string = "Connect to...", disconnect_string = "Disconnect";
	FancyConnectInterface	fancyConnect;
	FancyTrackerInterface	fancyTracker;
	FancyOptionsInterface	fancyOptionsInterface;
	FancyBookmarkInterface	fancyBookmarks;

	/**
	 * These callbacks are empty, so connection events and messages sent to this interface have no
	 * effect. Errors are shown in a small dialog.
	 */
	public void registerChild(Child child) { }
	public void unregisterChild(Child child) { }
	public void connectSuccess() {}
	public void disconnectSuccess() {}
	public void gotMessage(int sock, String nick, String message) {}
	public void gotAgreement(String agreement) {}
	public void tellChat(String text) {}
	/**
	 * Each call opens a separate non-modal dialog parented to the main frame; its OK button
	 * disposes only that dialog, and a null obj shows as "null".
	 */
	public void error(Object obj) {
		final Dialog d = new Dialog(f, "Error");
		d.setLayout( new FlowLayout() );
		d.add( new Label(String.valueOf(obj)) );
		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { d.dispose(); }
		});
		d.add(ok);
		d.pack();
		d.show();
	}
	public void close() {}
	
	public FancyInterface( Options opt ) {
		fancyOptions = opt;
		f = new Frame("Fancy");
		f.setLayout( new FlowLayout() );
		options = new Button("Options");
		options.addActionListener(this);
		options.setEnabled(true);
		f.add(options);
		connect = new Button(connect_string);
		connect.addActionListener(this);
		f.add(connect);
		tracker = new Button("Tracker");
		tracker.addActionListener(this);
		f.add(tracker);
		bookmarks = new Button("Bookmarks");
		bookmarks.addActionListener(this);
		f.add(bookmarks);
		f.pack();
		f.show();
		// Called last, after the frame is shown, so from here on getInterface() on the options
		// yields this window.
		fancyOptions.setInterface(this);
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("Options")) {
			if(fancyOptionsInterface == null) {
				fancyOptionsInterface = new FancyOptionsInterface(fancyOptions);
			} else {
				fancyOptionsInterface.show();
			}
		} else if(e.getActionCommand().equals("Tracker")) {
			if(fancyTracker == null) {
				fancyTracker = new FancyTrackerInterface(fancyOptions);
			} else {
				fancyTracker.show();
			}
		} else if(e.getActionCommand().equals("Bookmarks")) {
			if(fancyBookmarks == null) {
				fancyBookmarks = new FancyBookmarkInterface(fancyOptions);
			} else {
				fancyBookmarks.show();
			}
		} else if(e.getActionCommand().equals(connect_string)) {
			if(fancyConnect == null) {
				fancyConnect = new FancyConnectInterface(fancyOptions);
			} else {
				fancyConnect.show();
			}
		}
	}
}
