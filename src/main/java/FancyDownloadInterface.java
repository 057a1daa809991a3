/*
 * Shows one download in a two-row window and receives the file into the download folder. The
 * constructor registers the window as a child of the session's interface, creates the folder,
 * opens a DownloadFile with the listed size, type and creator, and requests the file from the
 * connection. The inner class's transfer callbacks then update the status label. close cancels the
 * transfer and disposes the window.
 */
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import elvivio.hotline.HLMacBinaryFile;
import elvivio.hotline.HLProtocol;
import elvivio.utils.BytesFormat;

/**
 * Window of one download. The file is written as a MacBinary file into the download folder, and
 * the window shows its progress.
 */
public class FancyDownloadInterface implements Child, WindowListener {
	Machine			fancyMachine;
	Frame			f;
	Label			status;
	DownloadFile	file;
	/**
	 * Size from the file-list entry. The start and done texts use it rather than the values the
	 * callbacks receive.
	 */
	int				size;

	/** The local file; its transfer events update the window. */
	class DownloadFile extends HLMacBinaryFile {
		DownloadFile(String f, int s, String t, String c) throws IOException {
			super(f, s, t, c);
		}
		public void start(String name, int filesize) { status.setText("0 of " + BytesFormat.format(size)); }
		public void progress(int amount) { status.setText(BytesFormat.format(amount) + " written"); }
		public void stop() { status.setText("Done, " + BytesFormat.format(size)); }
		public void error(Throwable e) { status.setText("Failed: " + e.getMessage()); }
		void cancel() { setInterrupted(true); }
	}

	public FancyDownloadInterface(Machine machine, String path, HLProtocol.hx_filelist_hdr hx_file) {
		fancyMachine = machine;
		size = hx_file.fsize;
		// new String(bytes) decodes the name with the platform's default charset, and the same
		// name is used for the local file.
		String name = new String(hx_file.fname);
		f = new Frame(name);
		f.setBackground( fancyMachine.getColor() );
		f.setLayout( new GridLayout(2, 1) );
		f.add( new Label(name) );
		status = new Label("Waiting for the server ...");
		f.add(status);
		f.pack();
		// Keeps the packed height and fixes the width at 250.
		f.setSize(250, f.getSize().height);
		f.addWindowListener(this);
		f.show();
		fancyMachine.getInterface().registerChild(this);
		try {
			File folder = new File(fancyMachine.getOptions().getDownloadPath());
			// The result of mkdirs is not checked, so a folder that could not be made shows up as
			// an IOException when the file is opened below.
			folder.mkdirs();
			file = new DownloadFile(new File(folder, name).getPath(), size, new String(hx_file.ftype), new String(hx_file.fcreator));
			fancyMachine.getHLC().requestFile(path + ":" + name, file, 0, 0);
		} catch(IOException e) {
			e.printStackTrace();
			status.setText("Failed: " + e.getMessage());
			fancyMachine.getInterface().error(e);
		}
	}

	public void close() {
		// file is null when the constructor failed before it was created.
		if(file != null) file.cancel();
		f.dispose();
	}

	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {
		close();
		// Unregisters only here, because when the session closes its children it clears its own
		// list.
		fancyMachine.getInterface().unregisterChild(this);
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
