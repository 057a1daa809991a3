package elvivio.hotline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import elvivio.crypto.Cryptographer;
import elvivio.macfiles.MacBinaryFile;
import elvivio.utils.CommonDataType;
import elvivio.utils.Meterable;

/**
 * HLClientConnection is the class to open up a connection to a Hotline server.
 * It also spawns off a thread that retrieves and dispatches hotline events.
 * <br>
 * It is used like this:
 *
 * HLClientConnection c;
 *
 * try
 * {
 *     c = new HLClientConnection("hotline.example", 5500, "", "", "somenick", (short)1231);
 *     // we're not connected yet
 *     c.connect();
 *     // we are not logged in yet
 *     c.login();
 *     // we can now send a chat line
 *     c.sendChat("This is a chat line.");
 *     // disconnect and halt the event thread
 *     c.close();
 * }
 * catch (IOException e)
 * {
 *    // some communication error with server
 * }
 * catch (HLException e)
 * {
 *    // some hotline protocol error
 * }
 *
 */


public
class HLClientConnection implements Runnable
{
	InetAddress host;
	int port;

	Socket socket;
	DataOutputStream output;
	DataInputStream input;

	private static String default_nick = "HLC default";
	private static String default_login = "";
	private static String default_password = "";
	private static short default_icon = 2015;

	String nick = default_nick;
	String login = default_login;
	String password = default_password;
	short icon = default_icon;

	boolean connected = false;

	int hx_trans = 1;

	Vector hle;
	Thread event_getter;
	WriterThread writer;

	public String dir_seperator = ":";

	HLProtocol hlp;
	HLEventReceiver hlr;

	Hashtable tasks;
	Hashtable transfers;

	public long previous_time_millis;
	int previous_bytes_read;
	int bytes_read;
	public int bytes_sec; // bytes per second over download

	public static final int ONE_SECOND = 1000;
	private int TIMEOUT = 5 * 60 * ONE_SECOND; // 5 mins default
	private int RETRIES = 4;

	Cryptographer cryptographer;
	String cryptoKey;

	
	public HLClientConnection(String server) throws IOException
	{
		this(InetAddress.getByName(server), 5500);
	}


	public HLClientConnection(InetAddress host) throws IOException
	{
		this(host, 5500);
	}


	public HLClientConnection(String server, int port) throws IOException
	{
		this(InetAddress.getByName(server), port, default_login, default_password, default_nick, default_icon);
	}


	public HLClientConnection(InetAddress host, int port) throws IOException
	{
		this(host, port, default_login, default_password, default_nick, default_icon);
	}


	public HLClientConnection(String server, int port, String login, String password, String nick, short icon) throws UnknownHostException, IOException
	{
		this(InetAddress.getByName(server), port, login, password, nick, icon);
	}


	public HLClientConnection(InetAddress h, int pr, String l, String ps, String n, short i) throws UnknownHostException, IOException
	{
		host = h;
		port = pr;
		login = l;
		password = ps;
		nick = n;
		icon = i;

		// set stats
		bytes_read = 0; bytes_sec = 0;
		previous_bytes_read = 0; previous_time_millis = 0;

		hle = new Vector();
		tasks = new Hashtable();
		transfers = new Hashtable();
	}


	public void connect() throws IOException
	{
		if (!connected)
		{
			HLProtocol.debug("creating socket");
			// create connection
			socket = new Socket(host, (char)port);
			try
			{
				output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

				// send magic
				HLProtocol.debug("sending magic");
				output.writeBytes("TRTPHOTL");
				output.writeShort(1);
				output.writeShort(2);
				output.flush();

				// read magic; if bad magic, issue warning
				input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte buf[] = new byte[8];
				HLProtocol.debug("reading magic (avail = " + input.available() + ")");
				input.readFully(buf, 0, 8);
				if (!"TRTP\0\0\0\0".equals(new String(buf)))
					HLProtocol.debug("warning: bad server magic");
			}
			catch (IOException e)
			{
				// a failed greeting leaves no socket open
				socket.close();
				throw e;
			}
			HLProtocol.debug("connected to " + host.toString());

			hlp = new HLProtocol();
			hlr = new HLEventReceiver(this);

			connected = true;

			// create event getter
			HLProtocol.debug("starting event getter; writer");
			event_getter = new Thread(this);
			event_getter.start();

			// create writer
			writer = new WriterThread(output);
			writer.start();
		}
	}


	public void login() throws IOException, HLException
	{
		login(login, password, nick, icon);
	}


	public void login(String login, String password, String nick, int icon) throws IOException, HLException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr hdr = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr login_hdr = hlp.new hx_data_hdr();
		HLProtocol.hx_data_hdr pass_hdr = hlp.new hx_data_hdr();
		HLProtocol.hx_data_hdr nick_hdr = hlp.new hx_data_hdr();
		HLProtocol.hx_short_hdr icon_hdr = hlp.new hx_short_hdr();

		int tot_len = 8;
		short hc = 1;
		byte encoded_login[] = login.getBytes();
		for(int i = 0; i < login.length(); i++)
			encoded_login[i] = (byte)(255-encoded_login[i]);
		byte encoded_password[] = password.getBytes();
		for(int i = 0; i < password.length(); i++)
			encoded_password[i] = (byte)(255-encoded_password[i]);


		// create hdrs necessary
		hdr.type = 107;
		int trans = hx_trans++;
		hdr.trans = trans;
		hdr.flag = 0;
		if(login.length() != 0)
		{
			login_hdr.type = 105;
			login_hdr.data = encoded_login;
			tot_len += 4 + login.length();
			hc++;
		}
		if(password.length() != 0)
		{
			pass_hdr.type = 106;
			pass_hdr.data = encoded_password;
			tot_len += 4 + password.length();
			hc++;
		}
		if(nick.length() != 0)
		{
			nick_hdr.type = 102;
			nick_hdr.data = nick.getBytes();
			tot_len += 4 + nick.length();
			hc++;
		}
		icon_hdr.type = 104;
		icon_hdr.len = 2;
		icon_hdr.num = (char)icon;

		hdr.len2 = hdr.len = tot_len;
		hdr.hc = hc;
		
		// write hdrs
		hdr.write(dos);
		if(login.length() != 0)
        {
			HLProtocol.debug("sending login");
			login_hdr.write(dos);
        }
		if(password.length() != 0)
        {
			HLProtocol.debug("sending password");
			pass_hdr.write(dos);
        }
		if(nick.length() != 0)
        {
			HLProtocol.debug("sending nick");
			nick_hdr.write(dos);
        }
		icon_hdr.write(dos);

        // send
		// the task is made before the request leaves, so a quick reply finds it
		createTask(trans, hdr.type);
		writer.write(bos.toByteArray());

		Task t = getTask(trans);
		CommonDataType cdt = t.getCDT();
		HLProtocol.debug("cdt.get for login...");
		Object o = cdt.get();
		HLProtocol.debug("cdt.get for login returned.");
		disposeTask(trans);

		if (cdt.getCDTStatus() == 1)
			throw new FailedLoginException(cdt.getCDTError());
		else if (o != null)
		{
			// if there was an exception, o won't be null
			if (o instanceof HLException)
				throw (HLException)o;
			else if (o instanceof IOException)
				throw (IOException)o;
		}
	}


	/**
	  * closes a connection to server; method performs a hard close
	  *
	  * @throws IOException if underlying close throws IOException; shouldn't
	  */
	public void close() throws IOException
	{
		if (socket != null)
		{
			// close connection
			socket.close();

			// reset event getter and writer; the event getter itself, closing after a read
			// failure, is not stopped, so the fields below are still reset and its loop ends
			if (event_getter != null)
			{
				if (event_getter != Thread.currentThread())
					event_getter.stop();
				event_getter = null;
			}
			if (writer != null)
			{
				writer.stop();
				writer = null;
			}

			// clear connection & settings
			socket = null; connected = false;
			hx_trans = 1;
			bytes_read = 0; bytes_sec = 0;
			previous_bytes_read = 0; previous_time_millis = 0;
		}
	}

	public synchronized void addHLEventHandler(HLEventHandler h)
	{
		hle.addElement(h);
	}
	public synchronized void removeHLEventHandler(HLEventHandler h)
	{
		hle.removeElement(h);
	}


	public synchronized void setCryptographer(Cryptographer c)
	{
		cryptographer = c;
	}
	

	public void setCryptoKey(String key)
	{
		cryptoKey = key;
	}
	

	public String encrypt(String t)
	{
		if (cryptographer != null)
			return "CRYPTO:[" + cryptographer.encrypt(cryptoKey, t) + "]";
		else
			return t;
	}


	public String decrypt(String t)
	{
		if (t.startsWith("CRYPTO:["))
		{
			if (cryptographer != null)
				return cryptographer.decrypt(cryptoKey, t.substring(8, t.length()-1));
			else
				return "<encrypted communication>";
		}
		else
			return t;
	}
	

	public synchronized boolean isConnected()
	{
		return connected;
	}

	/** Request to download a file
	  * 
	  * @param path HL path to file; directories are separated by dir_seperator
	  * @param local local file to save file to
	  * @param data_size length of file's data fork
	  * @param rsrc_size length of file's resource fork
	  *
	  * @return Request identifier
	  *
	  *   * Procedure: 
	  *   *			o HDR_FILE_GET: 202, file, dir, (data or raw for file)
	  *
	  */
	public int requestFile(String path, MacBinaryFile local, int data_size, int rsrc_size) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();  // file
		HLProtocol.hx_data_hdr dh3 = hlp.new hx_data_hdr();  // data

		h.type = 202;
		h.trans = hx_trans++;  // no need to synchronize; fast
		h.flag = 0;
		dh.type = 201;
		String file = path.substring(path.lastIndexOf(dir_seperator) + 1);
		dh.data = file.getBytes();
		HLProtocol.debug("file: " + file); /*DEBUG*/
		HLProtocol.debug("path: " + path); /*DEBUG*/
		if (!file.equals(path))  // if we have path then send path
		{
			HLProtocol.hx_data_hdr dh2 = path_to_hldir(path.substring(0, path.lastIndexOf(dir_seperator) + 1), true);

			h.len = h.len2 = 84 + dh2.data.length + dh.data.length;
			h.hc = 3;

			h.write(dos);
			dh.write(dos);
			dh2.write(dos);
		}
		else  // only file
		{
			h.len = h.len2 = 80 + dh.data.length;
			h.hc = 2;

			h.write(dos);
			dh.write(dos);
		}

		dh3.type = 203;
		// reserve space
		dh3.data = new byte[50+4+12+4];

		// get data and raw length and convert to byte arrays
		byte[] ds = HLProtocol.int_to_byte_array(data_size);
		byte[] rs = HLProtocol.int_to_byte_array(rsrc_size);
		HLProtocol.debug(""+ds); /*DEBUG*/
		HLProtocol.debug(""+rs); /*DEBUG*/

		System.arraycopy(ds, 0, dh3.data, 50, 4);
		System.arraycopy(rs, 0, dh3.data, 50+4+12, 4);

		dh3.write(dos);

		createTask(h.trans, h.type);
		createTransfer(h.trans, local);
		writer.write(bos.toByteArray());

		System.out.println("sent HDR_FILE_GET");
		return h.trans;
	}

	/** Request a file list
	  * <br>
	  * Example usage:
	  *
	  * <br>
	  * HLProtocol.hx_filelist_hdr[] files = hlc.getFileList(File.separator);
	  * <br>
	  * for(int i = 0; i < files.length; i++)
	  * <br>
	  * {
	  * <br>
	  * 		// do whatever with files[i]
	  * <br>
	  * }
      *
	  * @param path relative path hotline path; seperator designates top of
	  *		hotline filesystem while "path" referrs to the current path within
	  *		that filesystem;
	  * @return request identifier
	  * @see getFileList
      */
	public int requestFileList(String path) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		int trans;

		HLProtocol.debug("getFileList:");

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.debug("task[" + hx_trans + "]: get file list: " + path);
		trans = hx_trans;
		h.type = 200;
		h.trans = hx_trans++;
		h.flag = 0;

		// path
		HLProtocol.hx_data_hdr dh = path_to_hldir(path, false);

		h.len2 = h.len = 6 + dh.data.length;
		h.hc = 1;
		h.write(dos);
		dh.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		HLProtocol.debug("getFileList.");
		return h.trans;
	}


	/** Request a list of online users
	  *
	  * @return Task Identifier
	  */
	public int requestUserList() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();

		h.type = 300;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len2 = h.len = 2; // this packet has no params!

		h.hc = 0;
		h.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** Request the news
	  *
	  * @return Task Identifier
	  */
	public int requestNews() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();

		h.type = 101;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len2 = h.len = 2; // this packet has no params!

		h.hc = 0;
		h.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}

	/** Request Info about a user
	  *
	  * @param sock User to get info for
	  *
	  * @return Task Identifier
	  */
	public int requestUserInfo(int sock) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();

		h.type = 303;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len2 = h.len = 10;
		h.hc = 1;
		dh.type = 103;
		dh.data = HLProtocol.int_to_byte_array(sock);

		h.write(dos);
		dh.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** Get the File list for a directory
	  *
	  */
	public HLProtocol.hx_filelist_hdr[] getFileList(String path) throws IOException, HLException
	{
		Object o = waitFor(requestFileList(path));
		if (o == null)
			return new HLProtocol.hx_filelist_hdr[0];
		else
			return (HLProtocol.hx_filelist_hdr[])o;
	}


	/** Get the current users
	  *
	  */
	public HLProtocol.hx_userlist_hdr[] getUserList() throws IOException, HLException
	{
		Object o = waitFor(requestUserList());
		if (o == null)
			return new HLProtocol.hx_userlist_hdr[0];
		else
			return (HLProtocol.hx_userlist_hdr[])o;
	}


	/** Get the news
	  *
	  */
	public String getNews() throws IOException, HLException
	{
		Object o = waitFor(requestNews());
		if (o == null)
			return "";
		else
			return (String)o;
	}


	/** Request Info about a user
	  *
	  * @param sock User to get info for
	  *
	  * @return info
	  */
	public String getUserInfo(int sock) throws IOException, HLException
	{
		Object o = waitFor(requestUserInfo(sock));
		if (o == null)
			return "";
		else
			return (String)o;
	}



	/** Send nickname change
	  *
	  */
	public int sendUserChange(String nick, int icon) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();

		HLProtocol.debug("task[" + hx_trans + "]: send user change");
		h.type = 304;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len = h.len2 = 12 + (short)nick.length();
		h.hc = 2;
		dh.type = 104;  // using eparam 104
		dh.data = HLProtocol.char_to_byte_array((char)icon);
		dh2.type = 102;
		dh2.data = nick.getBytes();

		h.write(dos);
		dh.write(dos);
		dh2.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}

	/** Send Chat
	  *
	  */
	public int sendChat(String s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();

		HLProtocol.debug("task[" + hx_trans + "]: send chat");
		s = encrypt(s);
		h.type = 105;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len = h.len2 = 6 + (short)s.length();
		h.hc = 1;
		dh.type = 101;
		dh.data = s.getBytes();

		h.write(dos);
		dh.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** Send Chat Action
	  *
	  */
	public int sendChatAction(String s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();

		HLProtocol.debug("task[" + hx_trans + "]: send chat action");
		s = encrypt(s);
		h.type = 105;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len = h.len2 = 12 + (short)s.length();
		h.hc = 2;
		dh.type = 109;
		dh.data = HLProtocol.short_to_byte_array((short)1);
		dh2.type = 101;
		dh2.data = s.getBytes();

		h.write(dos);
		dh.write(dos);
		dh2.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** Send News Post
	  *
	  */
	public int sendNewsPost(String s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();

		s = encrypt(s);
		h.type = 103;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len = h.len2 = 6 + s.length();
		h.hc = 1;
		dh.type = 101;
		dh.data = s.getBytes();

		h.write(dos);
		dh.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** Public Message
	  *
	  */
	public int sendMessage(int sock, String s) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();

		s = encrypt(s);
		h.type = 108;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len = h.len2 = 14 + s.length();
		h.hc = 2;
		dh.type = 103;
		dh.data = HLProtocol.int_to_byte_array(sock);
		dh2.type = 101;
		dh2.data = s.getBytes();

		h.write(dos);
		dh.write(dos);
		dh2.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}



	/** Kick someone
	  *
	  * @param sock The socket ID of the person to kick
	  */
	public int sendKick(int sock) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();

		HLProtocol.debug("task[" + hx_trans + "]: kick");
		h.type = 110;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len2 = h.len = 10;
		h.hc = 1;
		dh.type = 103;
		dh.data = HLProtocol.int_to_byte_array(sock);

		h.write(dos);
		dh.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** Kickban someone
	  *
	  * @param sock The socket ID of the person to kickban
	  */
	public int sendKickBan(int sock) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
		DataOutputStream dos = new DataOutputStream(bos);

		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();

		h.type = 110;
		h.trans = hx_trans++;  // no need for synchronization
		h.flag = 0;

		h.len2 = h.len = 16;
		h.hc = 2;
		dh.type = 113;
		dh.data = HLProtocol.short_to_byte_array((short)1);
		dh2.type = 103;
		dh2.data = HLProtocol.int_to_byte_array(sock);

		h.write(dos);
		dh.write(dos);
		dh2.write(dos);

		createTask(h.trans, h.type);
		writer.write(bos.toByteArray());
		return h.trans;
	}


	/** wait for the reply to a transaction
	  *
	  * @param id Transaction number on server
	  *
	  * @throws HLException when an exception is thrown on server end and returned to user
	  * @throws IOException when a communications exception is thrown while trying to retreive object
	  *
	  * @return Object which was sent; null if server does not parse object
	  */
	public Object waitFor(int id) throws HLException, IOException
	{
		if (connected)
		{
			Task t = getTask(id);
			CommonDataType cdt = t.getCDT();
			cdt.get();  // block out
			disposeTask(id);
			Object o1 = cdt.retrieve();  // no need to block here; moreover, we need to retrieve
										 // something regardless

			// if there was an exception, o1 won't be null
			if (o1 != null)
			{
				if (o1 instanceof HLException)
					throw (HLException)o1;
				else if (o1 instanceof IOException)
					throw (IOException)o1;
			}

			return o1;
		}
		else
			throw new IOException("not connected.");
	}


	public InetAddress getHost()
	{
		return host;
	}


	public int getPort()
	{
		return port;
	}

	public void run()
	{
		long difference = 0;
		boolean disconnect = false;

		// create a CDT that everybody can use
		CommonDataType cdt = new CommonDataType();
		cdt.setCDTStatus(0);

		while (connected)
		{
		    try
	    	{
				if (input != null)
				{
					HLProtocol.debug("event_getter: reading hx_hdr");
					HLProtocol.hx_hdr h = hlp.new hx_hdr(input);
					if (h.len >= 2)
						h.len -= 2;

					previous_bytes_read = bytes_read;
					bytes_read += h.len;
					
					// read in one complete sweep
					byte[] buf;
					buf = readPayload(input, h.len);
					DataInputStream din = new DataInputStream(new ByteArrayInputStream(buf));
					previous_time_millis = System.currentTimeMillis();
					HLProtocol.debug("event_getter: received hx_hdr; tasks: " + tasks.toString());

					Thread dispatcher = new Thread(new Dispatcher(this, h, din, cdt));
					dispatcher.start();
				}

				// check for time out
				final long now = System.currentTimeMillis();
				difference = now - previous_time_millis;
				if (previous_time_millis != 0 && difference > TIMEOUT)
				{
					HLProtocol.debug("dropping slow server " + host.toString() + "! timeout: " + (difference / ONE_SECOND) + ")");
					throw new HostTimedOutException("dropped slow server; timeout: " + (difference / ONE_SECOND));
				}
				
				HLProtocol.debug("event_getter: yielding");
				Thread.yield();
			}
			catch (HostTimedOutException e)
			{
				HLProtocol.debug("event_getter.run: HostTimedOutException: " + e);
				// inform everybody
				// yucky logic. Force the dispatcher to handle this 8)
				cdt.setCDTStatus(1);
				Thread dispatcher = new Thread(new Dispatcher(this, null, null, cdt));
				dispatcher.start();
				Enumeration k = tasks.keys();
				Task t; Integer i;
				while (k.hasMoreElements())
				{
					i = (Integer)k.nextElement();
					t = getTask(i.intValue());
					cdt = t.getCDT();
					synchronized (cdt)
					{
						cdt.setCDTStatus(1);
						cdt.setCDTError(e.getMessage());
						cdt.putFinal(e);
					}
				}
				disconnect = true;
			}
			catch (IOException e)
			{
				for(int ev = 0; ev < hle.size(); ev++)
					((HLEventHandler)hle.elementAt(ev)).handleDisconnect();
				HLProtocol.debug("IO exception in event getter:" + e);
				// let all the transaction handlers know something's up

				// the dispatcher thread is created here but not started
				cdt.setCDTStatus(1);
				new Thread(new Dispatcher(this, null, null, cdt));

				Enumeration k = tasks.keys();
				Task t; Integer i;
				while (k.hasMoreElements())
				{
					i = (Integer)k.nextElement();
					t = getTask(i.intValue());
					cdt = t.getCDT();
					synchronized (cdt)
					{
						cdt.setCDTStatus(1);
						cdt.setCDTError("read failure: " + e.getMessage());
						cdt.putFinal(e);
					}
				}
				disconnect = true;
			}
			finally  // in any case, clean up and close the connection
			{
				try
				{
					if (connected && disconnect)
						close();
				}
				catch (IOException e) { /* close socket; don't care about exceptions */ }
			}
		}
	}

	protected void finalize()
	{
		try
		{
			close();
		}
		catch(IOException e) {};
	}

	public
	synchronized String toString()
	{
		final long now = System.currentTimeMillis();
		final long difference = now - previous_time_millis;
		
		String s = "";

		if (host != null)
		{
			s += host.toString();
			s += connected ? " [connected]" : " [disconnected]";
			if (connected)
			{
				s += " last transmission: " + (difference / ONE_SECOND); // probably not useful info 
				s += " tasks: " + tasks;
			}
		}
		else s += " no host";

		return s;
	}


	// quick and dirty task functions
	void createTask(int trans, int type)
	{
		CommonDataType cdt = new CommonDataType();  // make the cdt that will be inserted into hashtable
		Task tsk = new Task(type, cdt);
		tasks.put(new Integer(trans), tsk);
	}
	void disposeTask(int trans)
	{
		tasks.remove(new Integer(trans));
	}
	Task getTask(int trans)
	{
		return (Task)tasks.get(new Integer(trans));
	}

	void createTransfer(int trans, Meterable th)
	{
		transfers.put(new Integer(trans), th);
	}
	void disposeTransfer(int trans)
	{
		transfers.remove(new Integer(trans));
	}
	Meterable getTransfer(int trans)
	{
		return (Meterable)transfers.get(new Integer(trans));
	}

	private static byte[] readPayload(DataInputStream in, int len) throws IOException
	{
		if (len < 0)
			throw new IOException("invalid packet length: " + len);
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private HLProtocol.hx_data_hdr path_to_hldir(String path, boolean is_file) throws IOException
	{
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();  // dir
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		// 2 is for hc
		int tot_len = 2;
		short dc = 0;

		// put 2 bytes '00 00' in buffer for number of entries
		// this will be overwritten by correct value.
		dos.writeShort(dc);

		// create directory paths
		String f;
		StringTokenizer st = new StringTokenizer(path, dir_seperator);
		while (st.hasMoreTokens())
		{
			f = st.nextToken();
			HLProtocol.hx_file_hdr fh = hlp.new hx_file_hdr();
			fh.enc = 0;  // usually no encoding
			fh.len = (byte)f.length();
			fh.name = f.getBytes();
			tot_len += 3 + fh.len;
			fh.write(dos);
			dc++;
		}
		// if directory not specified, then add local directory
		if (!is_file)
		{
			// if no directory specified, you still need to send 
			// the current directory
			HLProtocol.hx_file_hdr fh = hlp.new hx_file_hdr();
			fh.enc = 0;  // usually no encoding
			fh.len = 0;
			fh.name = new byte[0];
			tot_len += 3 + fh.len;
			fh.write(dos);
			dc++;
		}

		dos.flush();

		dh.type = 202;
		byte dh_buf[] = bos.toByteArray();
		// write number of entries
		dh_buf[1] = (byte)dc;

		dh.data = dh_buf.clone();

		return dh;
	}
}
