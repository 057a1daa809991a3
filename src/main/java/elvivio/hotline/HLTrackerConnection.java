/*
 * Opens a socket to a tracker in the constructor, and getServerList then reads the tracker's
 * server list. getServerList sends the HTRK magic and version 1, reads past the reply header, and
 * parses one record per listed server. close releases the socket.
 */
package elvivio.hotline;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Connection to a Hotline tracker (port 5498), which lists servers.
 */
public class HLTrackerConnection
{
	Socket socket;
	HLProtocol hlp = new HLProtocol();

	public HLTrackerConnection(String host) throws IOException
	{
		socket = new Socket(host, 5498);
	}

	public HLProtocol.hx_trkr_data[] getServerList() throws IOException
	{
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out.writeBytes("HTRK");
		out.writeShort(1);
		out.flush();
		in.readFully(new byte[6]);  // the same magic back
		in.skipBytes(4);  // message type, data size
		// The count is an unsigned 16-bit value, so the array holds at most 65535 servers.
		HLProtocol.hx_trkr_data[] servers = new HLProtocol.hx_trkr_data[in.readUnsignedShort()];
		in.skipBytes(2);  // the count again
		for (int i = 0; i < servers.length; i++)
		{
			HLProtocol.hx_trkr_data s = hlp.new hx_trkr_data();
			in.readFully(s.address);
			s.port = in.readShort();
			s.nusers = in.readShort();
			in.skipBytes(2);
			// The name and the description each have a one-byte length, so each is at most 255
			// bytes. Both are kept as raw bytes.
			s.name = new byte[in.readUnsignedByte()];
			in.readFully(s.name);
			s.desc = new byte[in.readUnsignedByte()];
			in.readFully(s.desc);
			servers[i] = s;
		}
		return servers;
	}

	public void close()
	{
		try
		{
			// Errors are ignored, so close can be called after the socket has already failed.
			socket.close();
		}
		catch (IOException e) {}
	}
}
