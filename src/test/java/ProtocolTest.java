/*
 * Checks HLProtocol's headers and list entries byte by byte, and one chat event passing through
 * HLEventReceiver to a handler. It also checks the unsigned byte conversions and the blocking
 * hand-over of CommonDataType. Headers are written to a byte buffer and read back in the same
 * order through in().
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLEventReceiver;
import elvivio.hotline.HLProtocol;
import elvivio.utils.CommonDataType;

public class ProtocolTest {
	/**
	 * The header types are inner classes, so each one is created through this instance.
	 */
	HLProtocol hlp = new HLProtocol();

	DataInputStream in(ByteArrayOutputStream bos) {
		return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	@Test
	public void headerAndParamsReadBackAsWritten() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		h.type = 0x10000;  h.trans = 7;  h.flag = 1;  h.len = h.len2 = 300;  h.hc = 2;
		h.write(dos);
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		dh.type = 101;  dh.data = "news".getBytes();
		dh.write(dos);
		HLProtocol.hx_short_hdr sh = hlp.new hx_short_hdr();
		sh.type = 104;  sh.len = 2;  sh.num = (char)40000;
		sh.write(dos);
		HLProtocol.hx_file_hdr fh = hlp.new hx_file_hdr();
		fh.len = 3;  fh.name = "dir".getBytes();
		fh.write(dos);
		// 22 for the header (five ints and the param count), 8 for param 101 (type, length,
		// "news"), 6 for the short param (type, length, value) and 6 for the path level (two zero
		// bytes, length 3, "dir").
		assertEquals(22 + 8 + 6 + 6, bos.size());

		DataInputStream in = in(bos);
		HLProtocol.hx_hdr r = hlp.new hx_hdr(in);
		assertEquals(0x10000, r.type);  assertEquals(7, r.trans);  assertEquals(1, r.flag);
		assertEquals(300, r.len);  assertEquals(300, r.len2);  assertEquals(2, r.hc);
		HLProtocol.hx_data_hdr rd = hlp.new hx_data_hdr(in);
		assertEquals(101, rd.type);  assertEquals("news", new String(rd.data));
		HLProtocol.hx_data_hdr rs = hlp.new hx_data_hdr(in);
		// 40000 does not fit a signed short, so this checks that the two bytes read back unsigned.
		assertEquals(104, rs.type);  assertEquals(40000, HLProtocol.byte_array_to_int(rs.data));
		assertEquals(0, in.readShort());  assertEquals(3, in.readByte());
	}

	@Test
	public void listEntriesParseToTheirFields() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// A file-list entry: type, creator, size, six zero bytes, name length and name; 70000
		// needs more than 16 bits, so the size must be read as 4 bytes.
		dos.writeBytes("TEXTttxt");  dos.writeInt(70000);  dos.writeInt(0);  dos.writeShort(0);
		dos.writeShort(9);  dos.writeBytes("notes.txt");
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		dh.data = bos.toByteArray();
		HLProtocol.hx_filelist_hdr file = hlp.new hx_filelist_hdr(dh);
		assertEquals("TEXT", new String(file.ftype));  assertEquals("ttxt", new String(file.fcreator));
		assertEquals(70000, file.fsize);  assertEquals("notes.txt", new String(file.fname));

		bos.reset();
		dos.writeShort(3);  dos.writeShort(128);  dos.writeShort(1);  dos.writeShort(5);  dos.writeBytes("alice");
		dh.data = bos.toByteArray();
		HLProtocol.hx_userlist_hdr user = hlp.new hx_userlist_hdr(dh);
		assertEquals(3, user.sock);  assertEquals(128, user.icon);  assertEquals(1, user.color);
		assertEquals("alice", new String(user.nick));
	}

	@Test
	public void aChatLineOfSixteenCharactersIsKeptWhole() throws Exception {
		HLClientConnection c = new HLClientConnection("localhost");
		Events events = new Events();
		c.addHLEventHandler(events);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		// Exactly 16 characters; hc = 1 below tells recvChat that one param follows.
		dh.type = 101;  dh.data = "sixteen chars ok".getBytes();
		dh.write(new DataOutputStream(bos));
		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		h.hc = 1;
		new HLEventReceiver(c).recvChat(h, in(bos));
		assertEquals("[chat sixteen chars ok]", events.lines.toString());
	}

	@Test
	public void bytesToIntIsUnsignedBigEndian() {
		assertEquals(0xfffe, HLProtocol.byte_array_to_int(new byte[] { (byte)0xff, (byte)0xfe }));
		assertEquals(0x01020304, HLProtocol.byte_array_to_int(HLProtocol.int_to_byte_array(0x01020304)));
		assertEquals(5500, HLProtocol.byte_array_to_int(HLProtocol.short_to_byte_array((short)5500)));
	}

	@Test(timeout = 5000)
	public void getBlocksUntilPutAndRetrieveKeepsTheValue() throws Exception {
		final CommonDataType cdt = new CommonDataType();
		final Object[] got = new Object[1];
		Thread waiter = new Thread() {
			public void run() { got[0] = cdt.get(); }
		};
		waiter.start();
		// The pause gives the waiter time to block; it is still alive only if get waits for put.
		Thread.sleep(200);
		assertTrue(waiter.isAlive());
		cdt.put("reply");
		waiter.join();
		assertEquals("reply", got[0]);
		// get leaves the value in place, so retrieve still returns it.
		assertEquals("reply", cdt.retrieve());
	}
}
