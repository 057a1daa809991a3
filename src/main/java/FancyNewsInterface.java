/*
 * Shows the server's news in a text area, fetching it on a background thread and prepending posts
 * that arrive through the connection's event handler. New windows are cascaded across the screen
 * using the static x, y position shared by all instances, which construction updates under lock.
 * The first fetch happens only when the Load News option is on, while Reload fetches every time.
 * Reads and writes of the text area synchronize on it, so a fetch result and an incoming post do
 * not interleave. Closing the window only hides it, and show() brings it back.
 */
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import elvivio.hotline.HLEventAdapter;

public class FancyNewsInterface extends HLEventAdapter implements Runnable, ActionListener, WindowListener {
	/**
	 * Next window position, shared by every instance; an x of zero means no window has been placed
	 * yet.
	 */
	static int		x,y;
	static Integer	lock = new Integer(0);
	TextArea  		news;
	Button			reload;
	Machine  		fancyMachine;
	Frame			newsFrame;

	public FancyNewsInterface(Machine machine) {
		// serialize construction so the shared window position is updated by one at a time
		synchronized(lock) {
			fancyMachine = machine;
			
			GridBagLayout		gbl = new GridBagLayout();
			GridBagConstraints	gbc = new GridBagConstraints();
			
			newsFrame = new Frame("News");
			newsFrame.setBackground( fancyMachine.getColor() );
			newsFrame.setLayout(gbl);
			
			Panel	p = new Panel();
			gbc.anchor = GridBagConstraints.WEST;
			reload = new Button("Reload");
			reload.addActionListener(this);
			p.add(reload);
			gbl.addLayoutComponent(p, gbc);
			newsFrame.add(p);

			news = new TextArea("", 10, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
			news.setBackground( fancyMachine.getColor() );
			news.setFont(new Font("Courier", Font.PLAIN, 10) );
			gbc.gridx = 0;  gbc.gridy = 1;  gbc.weightx = 1.0D;  gbc.weighty = 1.0D;  gbc.fill = GridBagConstraints.BOTH;
			gbl.addLayoutComponent(news, gbc);
			newsFrame.add(news);
			
			newsFrame.pack();
			Dimension	d = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension	w = newsFrame.getSize();
			// Starts at 2% across and 60% down: on a 1000x800 screen, x = 1000/100*2 = 20 and y =
			// 800/100*60 = 480.
			if(x == 0) {
				x = d.width / 100 * 2;
				y = d.height / 100 * 60;
			}
			newsFrame.setLocation(x, y);
			// Each window moves the next one right by half its width; past 60% of the screen width
			// less one window it wraps to the left and moves down half a height, and below the
			// screen bottom it returns to 60% height, shifted right.
			x += w.width/2;
			if( x > d.width / 100 * 60 - w.width) {
				x = d.width / 100 * 2;
				y += w.height / 2;
			}
			if( y > d.height - w.height) {
				y = d.height / 100 * 60;
				x += w.width / 2;
			}
			newsFrame.addWindowListener(this);
			newsFrame.show();

			retrieveNews(true);
			// Registered after the first fetch starts, so posts sent before this point are not
			// inserted by this window.
			fancyMachine.getHLC().addHLEventHandler(this);
		}
	}
	

	public void run() {
		reload.setEnabled(false);
		try {
			String newsdata = fancyMachine.getHLC().getNews();
			// Text over 25*1024 = 25600 characters is cut to its first 20480, and a note is
			// appended.
			if(newsdata.length() > 25*1024) {
				newsdata = newsdata.substring(0,20*1024);
				newsdata += "\r\r----------\rToo much news, remainder snipped";
			}
			
			if(news != null) { 
				synchronized(news) {
					news.setText(newsdata);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			fancyMachine.getInterface().error(e);
		}
		reload.setEnabled(true);
	}

	public void close() {
		synchronized(news) {
			newsFrame.setVisible(false);
			newsFrame.dispose();
		}
	}
	
	public void handleNewsPost(String msg) {
		synchronized(news) {
			// The same cap is applied before each post, so the text is trimmed before the new post
			// goes in at the top.
			if(news.getText().length() > 25*1024) {
				String newsdata = news.getText().substring(0,20*1024);
				newsdata += "\r\r----------\rToo much news, remainder snipped";
				news.setText(newsdata);
			}
		
			news.insert(msg, 0);
			news.setColumns(80);
		}
	}

	public void actionPerformed(ActionEvent e) {
		retrieveNews(false);
	}
	
	void retrieveNews(boolean first) {
		if(first && !fancyMachine.getOptions().isLoadNewsEnabled()) {
			synchronized(news) {
				news.setText("No news was fetched. To fetch news, turn on 'Load News' in Options.");
			}
		} else {
			(new Thread(this)).start();
		}
	}

	public void show() {
		newsFrame.show();
		newsFrame.toFront();
	}

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * Only hides the window; the handler stays registered, so posts keep arriving while it is
	 * hidden.
	 */
	public void windowClosing(WindowEvent e) {
		e.getWindow().setVisible(false);
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
