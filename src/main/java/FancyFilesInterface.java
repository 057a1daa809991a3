/*
 * Shows one folder of the connected server's file tree in its own window, listing each entry's
 * name with either a formatted byte size or, for folders, the raw fsize in parentheses. The
 * constructor builds and centers the window, then starts the getter thread, whose run fetches the
 * listing through the machine's connection and fills the list. Reload starts that thread again
 * only once the previous fetch has ended. Activating a row opens another window of this class for
 * a folder, or a download window for a file, both found by row index in hx_files. Closing the
 * window stops the getter and unregisters this child from the interface.
 */
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import elvivio.hotline.HLProtocol;
import elvivio.utils.BytesFormat;

public class FancyFilesInterface implements WindowListener, ActionListener, Runnable, Child {
	Machine				fancyMachine;
	Frame					f;
	List					list;
	Button				reload;
	/**
	 * Entries of the last fetched listing, in the same order as the list rows, so a row index
	 * selects its entry.
	 */
	HLProtocol.hx_filelist_hdr	hx_files[];
	String				path;
	Thread				getter;
	
	public FancyFilesInterface(Machine machine, String newPath) {
		fancyMachine = machine;
		path = newPath;
		f = new Frame("Busy ...");
		GridBagLayout		gbl = new GridBagLayout();
		GridBagConstraints	gbc = new GridBagConstraints();
		f.setLayout(gbl);
		
		Panel	p = new Panel();
		gbc.anchor = GridBagConstraints.WEST;
		reload = new Button("Reload");
		reload.addActionListener(this);
		p.add(reload);
		gbl.addLayoutComponent(p, gbc);
		f.add(p);
		list = new List(10, false);
		list.setFont( new Font("Courier", Font.PLAIN, 10) );
		list.setBackground( fancyMachine.getColor() );
		list.addActionListener(this);
		gbc.gridx = 0;  gbc.gridy = 1;  gbc.weightx = 1.0D;  gbc.weighty = 1.0D;  gbc.fill = GridBagConstraints.BOTH;

		f.add(list);
		gbl.addLayoutComponent(list, gbc);
		f.pack();
		f.setSize(250,250);
		Dimension	d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension	w = f.getSize();
		// Centers the 250x250 frame: on a 1280x1024 screen it lands at (515, 387).
		f.setLocation( d.width / 2 - w.width / 2, d.height / 2 - w.height / 2);
		f.addWindowListener(this);
		f.show();
		getter = new Thread(this);
		getter.start();
		fancyMachine.getInterface().registerChild(this);
	}
	
	/**
	 * Appends length - s.length() + 1 spaces, so "abc" padded to 32 becomes 33 characters; longer
	 * strings come back unchanged.
	 */
	String pad(String s, int length) {
		String	padded = s;
		if(s.length() <= length) {
			for(int i=length - s.length(); i>=0; i--)
				padded += " ";
			return padded;
		} else {
			return padded;
		}
	}
	
	public void run() {
		reload.setEnabled(false);
		try {
			// The title stays "Busy ..." until a fetch succeeds; a failed fetch leaves the title
			// and the old rows in place and reports the error.
			hx_files = fancyMachine.getHLC().getFileList(path);
			addFiles(hx_files);
			f.setTitle(path);
		} catch(Exception ex) {
			ex.printStackTrace();
			fancyMachine.getInterface().error(ex);
		}
		reload.setEnabled(true);
	}
	
	public void close() {
		getter.stop();
		getter = null;
		f.dispose();
	}
	
	void addFiles(HLProtocol.hx_filelist_hdr[] hx_files) {
		list.removeAll();
		for(int i=0; i<hx_files.length; i++) {
			list.add( pad(new String( hx_files[i].fname), 32) + "  "
					+ ( new String(hx_files[i].ftype).equals("fldr") ? "(" + hx_files[i].fsize + ")" : " " + BytesFormat.format(hx_files[i].fsize))
					);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if( e.getActionCommand().equals("Reload")) {
			// A new fetch starts only when the previous getter thread has finished, so two fetches
			// do not refill the list at once.
			if(!getter.isAlive()) {
				getter = new Thread(this);
				getter.start();
				reload.setEnabled(false);
			}
		} else {
			// Any other action comes from activating a list row; a folder opens a new window whose
			// path joins the current one and the folder name with ":".
			if( new String(hx_files[list.getSelectedIndex()].ftype).equals("fldr")) {
				new FancyFilesInterface(fancyMachine, path + ":" + new String(hx_files[list.getSelectedIndex()].fname));
			} else {
				new FancyDownloadInterface(fancyMachine, path, hx_files[list.getSelectedIndex()]);
			}
		}
	}
	
	
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		close();
		fancyMachine.getInterface().unregisterChild(this);
	}
	
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
