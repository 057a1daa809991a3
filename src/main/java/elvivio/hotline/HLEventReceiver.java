/*
 * Turns server transactions read from a client connection's input into callbacks on every event
 * handler in hlc.hle. Each recv method reads data headers while counting h.hc down, keeps fields
 * by their numeric type and passes them to the handlers. recvTask looks up the pending task for
 * the transaction and dispatches on that task's stored type. The task-reply methods end by setting
 * the task's CommonDataType status and putting a result into it for the waiting caller.
 * recvFileGet also opens a second socket to the same host and streams the file into the
 * MacBinaryFile registered for the transaction.
 */
package elvivio.hotline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import elvivio.macfiles.MacBinaryFile;
import elvivio.utils.CommonDataType;

/**
 * Receive various data from the server
 * on behalf of a HLClientConnection
 *
 */
public class HLEventReceiver {
	/**
	 * Used only to build the protocol's inner header classes through hlp.new.
	 */
	HLProtocol hlp;
	/**
	 * Supplies the handler list, tasks, transfers, host and decrypt used by every method.
	 */
	HLClientConnection hlc;
	
	/** constructs a new instance of HLEventReceiver */
	public HLEventReceiver(HLClientConnection h) {
		hlc = h;
		hlp = new HLProtocol();
	}
	
	/** Reads len bytes, growing the buffer as data arrives */
	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		// A negative length would also make the initial capacity below negative, and
		// ByteArrayOutputStream rejects that with IllegalArgumentException.
		if (len < 0) {
			throw new IOException("invalid length: " + len);
		}
		// Capacity is capped at 8192 so a large declared length allocates only as bytes actually
		// arrive; a length of 0 returns an empty array without reading.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			// read can return fewer bytes than asked, so the loop repeats; for len 20000 it asks
			// for 8192, 8192, then 3616.
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// -1 means the stream ended before len bytes arrived.
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	/** Receive a chat message */
	public void recvChat(HLProtocol.hx_hdr h, DataInputStream in) {
		byte[] msg = null;
		
		try {
			// get data type headers
			while (h.hc-- != 0 && in.available() >= 4) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
					// A later 101 header overwrites an earlier one.
					case 101:
						msg = dh.data;
					break;
					default:
						//nothing
				}
			}
			
			if (msg != null) {
				// A text longer than 16 characters keeps its first 17 characters as they are and
				// only the rest goes through hlc.decrypt; for a 20-character text, characters 0 to
				// 16 stay and 17 to 19 are decrypted.
				if (new String(msg).length() > 16) { // prefixed with nick name in some cases
					msg = (new String(msg).substring(0,17) + hlc.decrypt(new String(msg).substring(17))).getBytes();
				}
				HLProtocol.debug("task[" + h.trans + "] chat recv:\n" + new String(msg));
				
				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleChat(new String(msg));
				}
			}
		}
		catch (IOException e) {
			// Only logged; handlers get no call for a chat that fails to read.
			HLProtocol.debug("IO exception reading msg");
		}
	}
	
	
	/** Receive a message between users */
	public void recvMessage(HLProtocol.hx_hdr h, DataInputStream in) {
		byte[] msg = null;
		byte[] nick = null;
		int sock = 0;
		
		try {
			// get data type headers
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
					case 101:
						msg = dh.data;
					break;
					case 102:
						nick = dh.data;
					break;
					case 103:
						sock = HLProtocol.byte_array_to_int(dh.data);
					break;
					default:
						//nothing
				}
			}
			
			// Both nick and message must be present; sock stays 0 if no 103 header came.
			if (nick != null && msg != null) {
				// Unlike chat, the whole message text is decrypted.
				msg = hlc.decrypt(new String(msg)).getBytes();
				HLProtocol.debug("msg recv from " + new String(nick) + ":\n" + new String(msg));
				
				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleMessage(sock, new String(nick), new String(msg));
				}
			}
		}
		catch (IOException e) {
			HLProtocol.debug("IO exception reading msg");
		}
		finally {
			try {
				// Closes the stream the caller passed in, on success and failure alike.
				in.close();
			} catch (IOException e) {}
		}
	}
	
	/** Receive a file downloaded with this client from the server */
	public void recvFileGet(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("recvFile.");
		int size = 0;
		int ref = 0;
		
		// An IOException in the loop is swallowed, and the count still goes down.
		while (h.hc-- > 0) {
			try {
				// get data type headers
				switch (dh.type) {
					// 107 is the transfer reference sent back to the server in the transfer
					// header; it stays 0 if absent.
					case 107:
						ref = HLProtocol.byte_array_to_int(dh.data);
					break;
					case 108:
						System.out.print("HTLS_DATA_HTXF_SIZE: ");
						for (int j = 0; j < dh.data.length; j++) {
							System.out.print((int) (char) dh.data[j] + " ");
						}
						System.out.println();
						// This size is only printed below; size is overwritten from the transfer
						// stream later.
						size = HLProtocol.byte_array_to_int(dh.data);
					break;
					default:
						//nothing
				}
				
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {
				//nothing
			}
		}
		

		System.out.println("size = " + size);
		
		HLProtocol.hx_xf_hdr xfh = hlp.new hx_xf_hdr();
		
		// set up socket
		Socket xfsocket = null;
		
		try {
			// Transfers use a separate connection to the same host on port 5501.
			xfsocket = new Socket(hlc.getHost(), 5501);
			System.out.println("socket created");
			
			DataOutputStream xfoutput = new DataOutputStream(new BufferedOutputStream(xfsocket.getOutputStream()));
			DataInputStream xfinput = new DataInputStream(new BufferedInputStream( xfsocket.getInputStream()));
			
			xfh.magic = 1213487174; // "HTXF"
			xfh.ref = ref;
			xfh.type = 0;
			xfh.len = 0;
			xfh.write(xfoutput);
			System.out.println("wrote xfh");
			
			xfinput.skipBytes(108); //read out and ignore
			System.out.println("skipped 108 bytes");
			// This 4-byte buffer is reused below for both fork lengths.
			byte[] l = new byte[4];
			xfinput.readFully(l,0,4);
			int flen = HLProtocol.byte_array_to_int(l);
			System.out.println("file name length = " + flen);
			// A negative length from the stream makes readBytes throw IOException, which fails the
			// task below.
			byte[] filenamebuf = readBytes(xfinput, flen);
			String filename = new String(filenamebuf);
			HLProtocol.debug("filename read: " + filename);
			
			byte[] two = new byte[2];
			xfinput.readFully(two, 0, 2);
			// The comment length is a 2-byte field, converted with the same helper as the 4-byte
			// ones.
			int comment_length = HLProtocol.byte_array_to_int(two);
			HLProtocol.debug("comment length: " + comment_length);
			byte[] comment = readBytes(xfinput, comment_length);
			HLProtocol.debug("comment: " + new String(comment));
			
			// get the macbinary file of this transfer and write its header
			MacBinaryFile mbf = (MacBinaryFile) hlc.getTransfer(h.trans);
			// The MacBinary header is written before either fork, so both name and comment must be
			// read first.
			mbf.writeHeader(filename,new String(comment));
			
			// read beginning of data fork info
			xfinput.skipBytes(12);
			xfinput.readFully(l,0,4);
			size = HLProtocol.byte_array_to_int(l);
			
			for(int j = 0; j < l.length; j++) {
				System.out.print((int)(char)l[j] + " ");
			}
			System.out.println("data fork size = " + size);
			
			// write data fork
			mbf.writeDataFork(xfinput, size);

			xfinput.skipBytes(12);
			xfinput.readFully(l,0,4);
			size=HLProtocol.byte_array_to_int(l);
			
			System.out.println("resource fork size = " + size);

			// write resource fork
			mbf.writeResourceFork(xfinput, size);
					
			// cleanup
			mbf.close();
			// On success the transfer and task are removed, but no status is set or put on the
			// task's CommonDataType.
			hlc.disposeTransfer(h.trans);
			hlc.disposeTask(h.trans);
		}
		catch (IOException e) {
			System.out.println(e);
			// the task fails, so its caller and the handlers learn that the download did not end
			CommonDataType cdt = hlc.getTask(h.trans).getCDT();
			// Status 1 marks failure, as in recvTask's error branch; the exception itself is what
			// waiting callers receive.
			cdt.setCDTStatus(1);
			cdt.setCDTError(e.toString());
			for (int ev = 0; ev < hlc.hle.size(); ev++) {
				((HLEventHandler) hlc.hle.elementAt(ev)).handleTaskError(h.trans, e.toString());
			}
			cdt.put(e);
			hlc.disposeTransfer(h.trans);
			hlc.disposeTask(h.trans);
		}
		catch (Exception e) {
			System.out.println(e);
		}
		finally {
			System.out.println("closing xf socket");
			
			// The transfer socket is closed on every path.
			try {
				if (xfsocket != null) {
					xfsocket.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/** Receive a list of files and folders from the server */
	public void recvFileList(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		// The array is sized by header count; headers of other types leave null slots at the end.
		HLProtocol.hx_filelist_hdr[] files = new HLProtocol.hx_filelist_hdr[h.hc];
		int i = 0;
		
		while (h.hc-- > 0) {
			try {
				// get data type headers
				switch (dh.type) {
					case 200:
						// i advances only for type 200 headers.
						files[i++] = hlp.new hx_filelist_hdr(dh);
					break;
					default:
						//nothing
				}
				
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {	/*nothing */ }
		}
		
		// Reports the array length, which is the header count, not the number of entries filled.
		HLProtocol.debug("received file list (# = " + files.length + ").");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleFileList(h.trans, files);
		}
		
		HLProtocol.debug("finished task[" + h.trans + "]");
		// recvTask already checked that this task exists.
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		// Handlers are notified first; status 2 and put then hand the files to the caller waiting
		// on the task.
		cdt.setCDTStatus(2);
		cdt.put(files);
	}
	
	/** Recevie a user list from the server */
	public void recvUserList(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("userlist recv");
		
		// Same layout as the file list: sized by header count, type 300 entries fill from the
		// front.
		HLProtocol.hx_userlist_hdr[] users = new HLProtocol.hx_userlist_hdr[h.hc];
		int i = 0;
		
		while (h.hc-- > 0) {
			try {
				// get data type headers
				switch (dh.type) {
					case 300:
						users[i++] = hlp.new hx_userlist_hdr(dh);
					break;
					default:
						//nothing
				}
				
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {	/* nothing */ }
		}
		
		HLProtocol.debug("received user list (# = " + users.length + ").");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleUserList(h.trans, users);
		}
		
		HLProtocol.debug("finished task[" + h.trans + "]");
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(2);
		cdt.put(users);
	}
	
	/** Receive the news (message board) sent for a news task */
	public void recvNews(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("news recv");
		// Only the first header's data is used; no further headers are read.
		String news = new String(dh.data);
		
		HLProtocol.debug("received news.");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleNews(h.trans, news);
		}
		
		HLProtocol.debug("finished task[" + h.trans + "]");
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(2);
		cdt.put(news);
	}
	
	/** Forwards task data to the correct handler
	 * (or handles it on this level) */
	public void recvTask(HLProtocol.hx_hdr h, DataInputStream in) {
		HLProtocol.debug("recvTask:");
		// A reply for an unknown transaction is dropped without reading its data.
		Task t = hlc.getTask(h.trans);
		
		if (t == null) {
			System.out.println("recvTask: cannot find Task");
			return;
		}
		
		CommonDataType cdt = t.getCDT();
		
		try {
			// check if this task is complete
			if (h.len == 0) {
				HLProtocol.debug("task complete received");
				HLProtocol.debug("task[" + h.trans + "]: complete");
				cdt.setCDTStatus(2);
				cdt.put(null);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleTaskComplete(h.trans);
				}
				return;
			}
			
			HLProtocol.debug("recvTask: getting dh");
			// The first data header is read here and handed to the type-specific method.
			HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
			HLProtocol.debug("tasklist: hx_data_hdr.type = " + Integer.toHexString(dh.type));
			
			switch (dh.type) {
				// Type 100 carries the error text; status 1 marks failure.
				case 100:
					HLProtocol.debug("task error[" + h.trans + "]: " + new String(dh.data));
					cdt.setCDTStatus(1);
					cdt.setCDTError(new String(dh.data));
					// the handlers are told before the waiting caller wakes, as it may remove them
					for (int ev = 0; ev < hlc.hle.size(); ev++) {
						((HLEventHandler) hlc.hle.elementAt(ev)).handleTaskError(h.trans, new String(dh.data));
					}
					cdt.put(null);
				break;
				default:
					if (!hlc.tasks.isEmpty() && h.len != 0) {
						HLProtocol.debug(hlc.tasks.toString());
						// try to read task data hdr, and handle the data
						int task_type = t.getType();
						
						HLProtocol.debug("task type: " + task_type);
						
						// Dispatch follows the type recorded when the task was created, not the
						// reply's content: 202 download, 200 file list, 101 news, 300 user list,
						// 303 user info.
						switch (task_type) {
							case 202:
								recvFileGet(h, dh, in);
							break;
							case 200:
								recvFileList(h, dh, in);
							break;
							case 101:
								recvNews(h, dh, in);
							break;
							case 300:
								recvUserList(h, dh, in);
							break;
							case 303:
								recvUserInfo(h, dh, in);
							break;
							default:
								//nothing
						}
					}
				break;
			}
		}
		catch (IOException e) {	/* nothing */ }
	}
	
	/** Receive the info of a user sent for a user info task */
	public void recvUserInfo(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("user info recv");
		// Like news, only the first header's data is used.
		String userinfo = new String(dh.data);
		
		HLProtocol.debug("received user info.");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleUserInfo(h.trans, userinfo);
		}
		
		HLProtocol.debug("finished task[" + h.trans + "]");
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(2);
		cdt.put(userinfo);
	}
	
	/** Called when a connected user changes its nickname,
	 * color or icon */
	public void recvUserChange(HLProtocol.hx_hdr h, DataInputStream in) {
		HLProtocol.debug("user change");
		
		int icon = 0;
		int sock = 0;
		int color = 0;
		byte[] nick = null;
		
		try {
			// get data type headers
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
					case 102:
						nick = dh.data;
					break;
					case 103:
						sock = HLProtocol.byte_array_to_int(dh.data);
					break;
					case 104:
						icon = HLProtocol.byte_array_to_int(dh.data);
					break;
					case 112:
						color = HLProtocol.byte_array_to_int(dh.data);
					break;
					default:
						//nothing
				}
			}
			
			// Handlers are called only if a nick arrived; icon, sock and color default to 0.
			if (nick != null) {
				HLProtocol.debug("user change: " + new String(nick) + " [" + sock + "], (icon: " + icon + ")");
				
				// Unlike the other methods, the handler loop runs while holding the lock of
				// hlc.hle.
				synchronized (hlc.hle) {
					for (int ev = 0; ev < hlc.hle.size(); ev++) {
						((HLEventHandler) hlc.hle.elementAt(ev)).handleUserChange(sock, new String(nick), icon, color);
					}
				}
			}
		}
		catch (IOException e) {
			HLProtocol.debug("recvUserChange: IO exception reading user change");
		}
		finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
	
	/** Called when another user left the server */
	public void recvUserLeave(HLProtocol.hx_hdr h, DataInputStream in) {
		int sock = 0;
		
		try {
			// get data type headers
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
					case 103:
						sock = HLProtocol.byte_array_to_int(dh.data);
					break;
					default:
						//nothing
				}
			}
			
			// Handlers are notified even when no 103 header came, with sock 0.
			HLProtocol.debug("user leave: " + sock);
			
			for (int ev = 0; ev < hlc.hle.size(); ev++) {
				((HLEventHandler) hlc.hle.elementAt(ev)).handleUserLeave(sock);
			}
		}
		catch (IOException e) {
			HLProtocol.debug("recvUserLeave: IO exception reading");
		}
		finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
	
	/** Called when someone posts a message to the server */
	public void recvNewsPost(HLProtocol.hx_hdr h, DataInputStream in) {
		HLProtocol.debug("news post recv");
		
		// A count other than 1 is only logged; the loop still reads that many headers and delivers
		// each post separately.
		if (h.hc != 1) {
			HLProtocol.debug("unexpected h.hc in news post recv: h.hc = " + h.hc);
		}
		
		try {
			// get data type headers
			while (h.hc-- != 0) { //again, hc will just be 1
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				String post = new String(dh.data);
				
				post = hlc.decrypt(post);
				HLProtocol.debug("post: " + post);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleNewsPost(post);
				}
			}
		}
		catch (IOException e) {
			HLProtocol.debug("recvNewsPost: IO exception reading");
		}
		finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
	
	/** Called when the server sends its agreement
	 * to the user. */
	public void recvAgreement(HLProtocol.hx_hdr h, DataInputStream in) {
		HLProtocol.debug("agreement recv");
		
		// Same handling as news posts, but the agreement text is not decrypted.
		if (h.hc != 1) {
			HLProtocol.debug("unexpected h.hc in agreement recv: h.hc = " + h.hc);
		}
		
		try {
			// get data type headers
			while (h.hc-- != 0) { // again hc will just be 1
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				String agreement = new String(dh.data);
				
				HLProtocol.debug("agreement: " + agreement);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleAgreement(agreement);
				}
			}
		}
		catch (IOException e) {
			HLProtocol.debug("recvAgreement: IO exception reading");
		}
		finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
	
}
