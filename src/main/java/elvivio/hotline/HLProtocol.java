package elvivio.hotline;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Hotline wire structures and the byte conversions they use.
 * All numbers are big-endian. The structures are inner classes, made as hlp.new hx_hdr().
 */
public class HLProtocol
{
	/** debug output is printed only while this is on */
	public static boolean debugging = false;

	public static void debug(String s)
	{
		if (debugging)
			System.out.println(s);
	}

	public static byte[] int_to_byte_array(int i)
	{
		return new byte[] { (byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i };
	}

	public static byte[] short_to_byte_array(short s)
	{
		return new byte[] { (byte)(s >> 8), (byte)s };
	}

	public static byte[] char_to_byte_array(char c)
	{
		return short_to_byte_array((short)c);
	}

	/** unsigned big-endian value of 1 to 4 bytes */
	public static int byte_array_to_int(byte[] b)
	{
		int i = 0;
		for (int j = 0; j < b.length; j++)
			i = (i << 8) | (b[j] & 0xff);
		return i;
	}

	/** transaction header: 22 bytes; len counts hc and the params */
	public class hx_hdr
	{
		public int type, trans, flag, len, len2;
		public short hc;

		public hx_hdr() {}

		public hx_hdr(DataInputStream in) throws IOException
		{
			type = in.readInt();
			trans = in.readInt();
			flag = in.readInt();
			len = in.readInt();
			len2 = in.readInt();
			hc = in.readShort();
		}

		public void write(DataOutputStream out) throws IOException
		{
			out.writeInt(type);
			out.writeInt(trans);
			out.writeInt(flag);
			out.writeInt(len);
			out.writeInt(len2);
			out.writeShort(hc);
		}
	}

	/** a param: type 2, length 2, data */
	public class hx_data_hdr
	{
		public short type;
		public byte[] data;

		public hx_data_hdr() {}

		public hx_data_hdr(DataInputStream in) throws IOException
		{
			type = in.readShort();
			data = new byte[in.readUnsignedShort()];
			in.readFully(data);
		}

		public void write(DataOutputStream out) throws IOException
		{
			out.writeShort(type);
			out.writeShort(data.length);
			out.write(data);
		}
	}

	/** a param holding a 2-byte number */
	public class hx_short_hdr
	{
		public short type, len;
		public char num;

		public void write(DataOutputStream out) throws IOException
		{
			out.writeShort(type);
			out.writeShort(len);
			out.writeChar(num);
		}
	}

	/** one level of a path param: encoding 2, length 1, name */
	public class hx_file_hdr
	{
		public short enc;
		public byte len;
		public byte[] name;

		public void write(DataOutputStream out) throws IOException
		{
			out.writeShort(enc);
			out.writeByte(len);
			out.write(name);
		}
	}

	/** one entry of a file list, read from its 200 param */
	public class hx_filelist_hdr
	{
		public byte[] ftype = new byte[4], fcreator = new byte[4];
		public int fsize;
		public byte[] fname;

		public hx_filelist_hdr(hx_data_hdr dh) throws IOException
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(dh.data));
			in.readFully(ftype);
			in.readFully(fcreator);
			fsize = in.readInt();
			in.skipBytes(4 + 2);  // reserved, name script
			fname = new byte[in.readUnsignedShort()];
			in.readFully(fname);
		}
	}

	/** one entry of a user list, read from its 300 param */
	public class hx_userlist_hdr
	{
		public short sock, icon, color;
		public byte[] nick;

		public hx_userlist_hdr(hx_data_hdr dh) throws IOException
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(dh.data));
			sock = in.readShort();
			icon = in.readShort();
			color = in.readShort();
			nick = new byte[in.readUnsignedShort()];
			in.readFully(nick);
		}
	}

	/** file transfer header, sent on the transfer port */
	public class hx_xf_hdr
	{
		public int magic, ref, type, len;

		public void write(DataOutputStream out) throws IOException
		{
			out.writeInt(magic);
			out.writeInt(ref);
			out.writeInt(type);
			out.writeInt(len);
			out.flush();
		}
	}

	/** one server listed by a tracker */
	public class hx_trkr_data
	{
		public byte[] address = new byte[4];
		public short port, nusers;
		public byte[] name, desc;

		public String getAddress()
		{
			return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
		}
	}
}
