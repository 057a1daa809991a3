// A stand-in for a Hotline server, written for this project's runs and tests.
// Serves chat, messages, news, users and file downloads from a folder.
// Run: java stubs/HotlineServer.java --files DIR [--port 5500] [--agreement FILE] [--news FILE] [--account login:password]...

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class HotlineServer
{
	static File root;
	static String agreement;
	static String news = "";
	static Map<String, String> accounts = new HashMap<>();
	static Set<String> banned = ConcurrentHashMap.newKeySet();
	static List<User> users = new CopyOnWriteArrayList<>();
	static Map<Integer, File> transfers = new ConcurrentHashMap<>();
	static AtomicInteger nextRef = new AtomicInteger(1);
	static int nextSock = 1;

	public static void main(String[] args) throws IOException
	{
		int port = 5500;
		for (int i = 0; i < args.length - 1; i += 2)
		{
			String v = args[i + 1];
			switch (args[i])
			{
				case "--files": root = new File(v); break;
				case "--port": port = Integer.parseInt(v); break;
				case "--agreement": agreement = readText(new File(v)); break;
				case "--news": news = readText(new File(v)); break;
				case "--account": accounts.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1)); break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (root == null || !root.isDirectory())
		{
			System.err.println("usage: java HotlineServer.java --files DIR [--port 5500] [--agreement FILE] [--news FILE] [--account login:password]...");
			System.exit(2);
		}
		ServerSocket main = new ServerSocket(port);
		// The transfer port is fixed at 5501 here, whatever --port says, while Hotline servers
		// take file transfers on the main port plus one.
		ServerSocket xfer = new ServerSocket(5501);
		new Thread(() -> {
			while (true)
			{
				try
				{
					Socket s = xfer.accept();
					new Thread(() -> sendFile(s)).start();
				}
				catch (IOException e) { System.err.println("transfer accept: " + e); }
			}
		}).start();
		System.out.println("listening on " + port + " (file transfers on 5501)");
		while (true)
		{
			User u = new User(main.accept(), nextSock++);
			new Thread(u).start();
		}
	}

	static String readText(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String text(byte[] b)
	{
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** unsigned big-endian number of 1 to 4 bytes */
	static int num(byte[] b)
	{
		int n = 0;
		for (int i = 0; b != null && i < b.length; i++)
			n = (n << 8) | (b[i] & 0xff);
		return n;
	}

	/** the params of a transaction being built */
	static class Params
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int count;

		Params add(int type, byte[] data)
		{
			buf.writeBytes(new byte[] { (byte)(type >> 8), (byte)type, (byte)(data.length >> 8), (byte)data.length });
			buf.writeBytes(data);
			count++;
			return this;
		}

		Params add(int type, String s) { return add(type, bytes(s)); }
		Params add2(int type, int n) { return add(type, new byte[] { (byte)(n >> 8), (byte)n }); }
		Params add4(int type, int n) { return add(type, new byte[] { (byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n }); }
	}

	static void broadcast(int type, Params p, User except)
	{
		for (User u : users)
			if (u != except)
				u.send(type, 0, 0, p);
	}

	static User find(int sock)
	{
		for (User u : users)
			if (u.sock == sock)
				return u;
		return null;
	}

	/** a path param: count 2, then per level 2 zero bytes, length 1, name; null if it does not exist */
	static File resolve(byte[] path) throws IOException
	{
		File f = root;
		if (path == null)
			return f;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(path));
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++)
		{
			in.skipBytes(2);
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			if (name.length > 0)
				f = new File(f, text(name));
		}
		return f.exists() ? f : null;
	}

	static File[] list(File dir)
	{
		File[] files = dir.listFiles(f -> !f.getName().startsWith("."));
		Arrays.sort(files, Comparator.comparing(File::getName));
		return files;
	}

	/** type and creator codes of a file */
	static String[] codes(File f)
	{
		if (f.isDirectory())
			return new String[] { "fldr", "\0\0\0\0" };
		if (f.getName().toLowerCase().endsWith(".txt"))
			return new String[] { "TEXT", "ttxt" };
		return new String[] { "BINA", "????" };
	}

	/** on the transfer port: read the 16 byte header and send the flattened file of its ref */
	static void sendFile(Socket s)
	{
		try (s)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readInt();  // "HTXF"
			File f = transfers.remove(in.readInt());
			in.readInt();
			in.readInt();
			if (f == null)
				return;
			String[] codes = codes(f);
			byte[] name = bytes(f.getName());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeBytes("FILP");
			out.writeShort(1);
			out.write(new byte[16]);
			out.writeShort(2);
			out.writeBytes("INFO");
			out.write(new byte[8]);
			out.writeInt(74 + name.length);
			out.writeBytes("AMAC");
			out.writeBytes(codes[0]);
			out.writeBytes(codes[1]);
			// Dates go out as zeros in this stub, where Hotline servers send the file's creation
			// and modification dates.
			out.write(new byte[8 + 32 + 16 + 2]);  // flags, platform flags, reserved, dates, name script
			out.writeShort(name.length);
			out.write(name);
			out.writeShort(0);  // no comment
			out.writeBytes("DATA");
			out.write(new byte[8]);
			out.writeInt((int)f.length());
			Files.copy(f.toPath(), out);
			out.writeBytes("MACR");
			out.write(new byte[8]);
			out.writeInt(0);
			out.flush();
		}
		catch (IOException e) { System.err.println("transfer: " + e); }
	}

	static class User implements Runnable
	{
		Socket socket;
		DataOutputStream out;
		int sock, icon;
		String nick = "unnamed", login = "guest";
		boolean loggedIn;

		User(Socket s, int sock) throws IOException
		{
			socket = s;
			this.sock = sock;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		synchronized void send(int type, int trans, int flag, Params p)
		{
			try
			{
				out.writeInt(type);
				out.writeInt(trans);
				out.writeInt(flag);
				out.writeInt(2 + p.buf.size());
				out.writeInt(2 + p.buf.size());
				out.writeShort(p.count);
				p.buf.writeTo(out);
				out.flush();
			}
			catch (IOException e)
			{
				try { socket.close(); } catch (IOException e2) {}
			}
		}

		void reply(int trans, Params p) { send(0x10000, trans, 0, p); }
		void error(int trans, String msg) { send(0x10000, trans, 1, new Params().add(100, msg)); }

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				in.readFully(new byte[12]);  // "TRTPHOTL" 00 01 00 02
				out.writeBytes("TRTP");
				out.writeInt(0);
				out.flush();
				while (true)
				{
					int type = in.readInt(), trans = in.readInt();
					in.readInt();  // flag
					byte[] body = new byte[in.readInt()];  // len: hc and the params
					in.readInt();  // len2
					in.readFully(body);
					DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
					int hc = b.readUnsignedShort();
					Map<Integer, byte[]> p = new HashMap<>();
					for (int i = 0; i < hc; i++)
					{
						int ptype = b.readUnsignedShort();
						byte[] data = new byte[b.readUnsignedShort()];
						b.readFully(data);
						p.put(ptype, data);
					}
					handle(type, trans, p);
				}
			}
			catch (IOException e) {}
			finally
			{
				try { socket.close(); } catch (IOException e) {}
				if (users.remove(this))
					broadcast(302, new Params().add2(103, sock), this);
			}
		}

		void handle(int type, int trans, Map<Integer, byte[]> p) throws IOException
		{
			// This stub handles transactions before any login and without privilege checks, so any
			// client may kick or ban; Hotline servers require a login and check the sender's
			// access rights.
			switch (type)
			{
				case 107:  // login
				{
					String l = decode(p.get(105)), pw = decode(p.get(106));
					if (p.containsKey(102))
						nick = text(p.get(102));
					icon = num(p.get(104));
					if (banned.contains(nick))
						error(trans, "You are banned.");
					else if (!pw.equals(accounts.get(l)) && !((l.isEmpty() || l.equals("guest")) && pw.isEmpty()))
						error(trans, "Incorrect login.");
					else
					{
						login = l.isEmpty() ? "guest" : l;
						reply(trans, new Params());
						if (agreement != null)
							send(109, 0, 0, new Params().add(101, agreement));
						if (!loggedIn)
							users.add(this);
						loggedIn = true;
					}
					break;
				}
				case 101:  // news
					reply(trans, new Params().add(101, news));
					break;
				case 103:  // post
				{
					String post = text(p.get(101));
					synchronized (HotlineServer.class)
					{
						news = "From " + nick + "\r" + post + "\r\r" + news;
					}
					reply(trans, new Params());
					broadcast(102, new Params().add(101, post), null);
					break;
				}
				case 105:  // chat
				{
					String pad = nick.length() < 13 ? " ".repeat(13 - nick.length()) : "";
					String sep = num(p.get(109)) == 1 ? " *  " : ":  ";
					reply(trans, new Params());
					broadcast(106, new Params().add(101, "\r" + pad + nick + sep + text(p.get(101))), null);
					break;
				}
				case 108:  // private message
				{
					User to = find(num(p.get(103)));
					reply(trans, new Params());
					if (to != null)
						to.send(104, 0, 0, new Params().add(101, p.get(101)).add(102, nick).add2(103, sock));
					break;
				}
				case 110:  // kick, with 113 a ban
				{
					User u = find(num(p.get(103)));
					reply(trans, new Params());
					if (u != null)
					{
						if (num(p.get(113)) != 0)
							banned.add(u.nick);
						u.socket.close();
					}
					break;
				}
				case 200:  // file list
				{
					File dir = resolve(p.get(202));
					if (dir == null || !dir.isDirectory())
					{
						error(trans, "No such folder.");
						break;
					}
					Params r = new Params();
					for (File f : list(dir))
					{
						String[] codes = codes(f);
						byte[] name = bytes(f.getName());
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						DataOutputStream d = new DataOutputStream(b);
						d.writeBytes(codes[0]);
						d.writeBytes(codes[1]);
						d.writeInt(f.isDirectory() ? list(f).length : (int)f.length());
						d.writeInt(0);
						d.writeShort(0);
						d.writeShort(name.length);
						d.write(name);
						r.add(200, b.toByteArray());
					}
					reply(trans, r);
					break;
				}
				case 202:  // file get
				{
					File dir = resolve(p.get(202));
					File f = dir == null || p.get(201) == null ? null : new File(dir, text(p.get(201)));
					if (f == null || !f.isFile())
					{
						error(trans, "No such file.");
						break;
					}
					int ref = nextRef.getAndIncrement();
					transfers.put(ref, f);
					reply(trans, new Params().add4(107, ref).add4(108, (int)f.length()));
					break;
				}
				case 300:  // user list
				{
					Params r = new Params();
					for (User u : users)
					{
						byte[] n = bytes(u.nick);
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						DataOutputStream d = new DataOutputStream(b);
						d.writeShort(u.sock);
						d.writeShort(u.icon);
						// User flags are always 0 here, so no user is marked as admin or idle the
						// way Hotline servers mark them.
						d.writeShort(0);
						d.writeShort(n.length);
						d.write(n);
						r.add(300, b.toByteArray());
					}
					reply(trans, r);
					break;
				}
				case 303:  // user info
				{
					User u = find(num(p.get(103)));
					if (u == null)
						error(trans, "No such user.");
					else
						reply(trans, new Params().add(101, "nick: " + u.nick + "\rlogin: " + u.login
							+ "\raddress: " + u.socket.getInetAddress().getHostAddress()));
					break;
				}
				case 304:  // user change
				{
					if (p.containsKey(104))
						icon = num(p.get(104));
					if (p.containsKey(102))
						nick = text(p.get(102));
					reply(trans, new Params());
					broadcast(301, new Params().add2(103, sock).add2(104, icon).add2(112, 0).add(102, nick), null);
					break;
				}
				default:
					reply(trans, new Params());
			}
		}

		/** login and password bytes are sent as 255-b */
		static String decode(byte[] b)
		{
			if (b == null)
				return "";
			byte[] d = new byte[b.length];
			for (int i = 0; i < b.length; i++)
				d[i] = (byte)(255 - b[i]);
			return text(d);
		}
	}
}
