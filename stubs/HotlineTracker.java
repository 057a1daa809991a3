// A stand-in for a Hotline tracker, written for this project's runs and tests.
// Lists the servers of SERVERS_FILE (re-read on every connection), one per line:
// address, port, users, name, description, tab-separated.
// Run: java stubs/HotlineTracker.java SERVERS_FILE [--port 5498]

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

/**
 * Serves each tracker client on its own thread: skips the client's six greeting bytes without
 * checking them, then sends one batch listing the non-blank lines of the servers file, which is
 * re-read for each connection.
 */
public class HotlineTracker
{
	public static void main(String[] args) throws IOException
	{
		Path file = Paths.get(args[0]);
		int port = args.length > 2 && args[1].equals("--port") ? Integer.parseInt(args[2]) : 5498;
		ServerSocket server = new ServerSocket(port);
		System.out.println("listening on " + port);
		while (true)
		{
			Socket s = server.accept();
			new Thread(() -> serve(s, file)).start();
		}
	}

	static void serve(Socket s, Path file)
	{
		try (s)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			in.readFully(new byte[6]);  // "HTRK" 00 01
			out.writeBytes("HTRK");
			out.writeShort(1);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream entries = new DataOutputStream(buf);
			int count = 0;
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			{
				if (line.isBlank())
					continue;
				String[] f = line.split("\t", 5);
				entries.write(InetAddress.getByName(f[0]).getAddress(), 0, 4);
				entries.writeShort(Integer.parseInt(f[1].trim()));
				entries.writeShort(Integer.parseInt(f[2].trim()));
				entries.writeShort(0);
				for (int i = 3; i < 5; i++)
				{
					byte[] b = (i < f.length ? f[i] : "").getBytes(StandardCharsets.UTF_8);
					entries.writeByte(Math.min(b.length, 255));
					entries.write(b, 0, Math.min(b.length, 255));
				}
				count++;
			}
			out.writeShort(1);
			out.writeShort(Math.min(buf.size() + 4, 65535));
			out.writeShort(count);
			out.writeShort(count);
			buf.writeTo(out);
			out.flush();
		}
		catch (IOException | RuntimeException e) { System.err.println("tracker: " + e); }
	}
}
