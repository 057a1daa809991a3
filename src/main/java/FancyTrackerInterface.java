/*
 * Lists servers from the configured tracker and connects to one when its row is activated. The
 * constructor opens the window and starts a getter thread whose run opens an HLTrackerConnection,
 * loads the server list, fills the rows and closes the tracker connection in a finally block.
 * Reload starts the thread again only after the previous one has finished. A plain activation
 * connects at once as guest through FancyConnector, while holding Alt opens a
 * FancyConnectInterface prefilled with the server's address and port. Closing the window just
 * hides it, so show() can reuse it.
 */
import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import elvivio.hotline.HLProtocol;
import elvivio.hotline.HLTrackerConnection;

public class FancyTrackerInterface implements Runnable, ActionListener, WindowListener {
	Button			reload;
	List			list;
	Options			fancyOptions;
	Frame			f;
	/**
	 * Servers of the last list, in row order; replaced only inside addServers, under the list
	 * lock.
	 */
	HLProtocol.hx_trkr_data	hx_servers[];
	Thread				getter;

	public FancyTrackerInterface(Options opt) {
		fancyOptions = opt;
		
		f = new Frame("Tracker (" + fancyOptions.getTracker() + ")");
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
		// 300 is the number of visible rows, not a limit on entries.
		list = new List(300);
		list.setFont( new Font("Courier", Font.PLAIN, 12) );
		list.addActionListener(this);
		gbc.gridx = 0;  gbc.gridy = 1;  gbc.weightx = 1.0D;  gbc.weighty = 1.0D;  gbc.fill = GridBagConstraints.BOTH;

		f.add(list);
		gbl.addLayoutComponent(list, gbc);
		f.pack();
		f.setSize(350,300);
		f.addWindowListener(this);
		f.show();
		getter = new Thread(this);
		getter.start();
	}
	
	public void run() {
		reload.setEnabled(false);
		HLTrackerConnection tracker = null;
		try {
			tracker = new HLTrackerConnection(fancyOptions.getTracker());
			addServers(tracker.getServerList());
			// The title follows the tracker option at fetch time, which may differ from the one
			// used at construction.
			f.setTitle("Tracker (" + fancyOptions.getTracker() + ")");
		} catch(Exception e) {
			e.printStackTrace();
			fancyOptions.getInterface().error(e);
		} finally {
			if(tracker != null) tracker.close();
		}
		reload.setEnabled(true);
	}
	
	/**
	 * Appends exactly length - s.length() spaces, so a 12-character name padded to 30 gets 18;
	 * longer strings are returned unchanged.
	 */
	String pad(String s, int length) {
		String	padded = s;
		if(s.length() <= length) {
			for(int i=length - s.length(); i>0; i--)
				padded += " ";
			return padded;
		} else {
			return padded;
		}
	}
	
	void addServers(HLProtocol.hx_trkr_data[] hx_servers) {
		synchronized(list) {
			// The servers and their rows are replaced together, so a chosen row finds its server.
			this.hx_servers = hx_servers;
			list.removeAll();
			for(int i=0; i<hx_servers.length; i++) {
				// Each row is the name padded to 30 columns, three spaces, the user count padded
				// to 3 columns, four spaces, then the description.
				list.add(pad(new String( hx_servers[i].name), 30) + "   "
					+ pad((new Short( hx_servers[i].nusers)).toString(), 3)
					+ "    " + new String(hx_servers[i].desc)
				);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("Reload")) {
			if(!getter.isAlive()) {
				getter = new Thread(this);
				getter.start();
				reload.setEnabled(false);
			}
		} else {
			// Rows were added in hx_servers order, so the selected index picks that server. Both
			// are read while no reload replaces them; a reload drops the selection.
			int i;
			HLProtocol.hx_trkr_data hx_servers[];
			synchronized(list) {
				i = list.getSelectedIndex();
				hx_servers = this.hx_servers;
			}
			// With no row selected the index is -1, and nothing is opened.
			if(i < 0) return;
			// With Alt held, a connect dialog filled with guest and an empty password opens
			// instead of a direct connection.
			if( (e.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK) {
				new FancyConnectInterface(fancyOptions, new String(hx_servers[i].getAddress()), (new Short(hx_servers[i].port)).toString(), "guest", "", true);
			} else {
				new FancyConnector(fancyOptions, new String(hx_servers[i].getAddress()), hx_servers[i].port, "guest", "");
			}
		}
	}

	public void show() { f.show(); }
	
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
