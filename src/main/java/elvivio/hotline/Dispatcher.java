package elvivio.hotline;

import java.io.DataInputStream;

import elvivio.utils.CommonDataType;

/**
 * Hands one received transaction to the HLEventReceiver of its connection.
 * Without a header (a dropped or timed out server) every handler is told of the disconnect.
 */
public class Dispatcher implements Runnable
{
	HLClientConnection hlc;
	HLProtocol.hx_hdr h;
	DataInputStream in;

	public Dispatcher(HLClientConnection hlc, HLProtocol.hx_hdr h, DataInputStream in, CommonDataType cdt)
	{
		this.hlc = hlc;
		this.h = h;
		this.in = in;
	}

	public void run()
	{
		if (h == null)
		{
			for (int ev = 0; ev < hlc.hle.size(); ev++)
				((HLEventHandler)hlc.hle.elementAt(ev)).handleDisconnect();
			return;
		}
		switch (h.type)
		{
			case 0x10000:
				hlc.hlr.recvTask(h, in);
			break;
			case 106:
				hlc.hlr.recvChat(h, in);
			break;
			case 104:
				hlc.hlr.recvMessage(h, in);
			break;
			case 301:
				hlc.hlr.recvUserChange(h, in);
			break;
			case 302:
				hlc.hlr.recvUserLeave(h, in);
			break;
			case 102:
				hlc.hlr.recvNewsPost(h, in);
			break;
			case 109:
				hlc.hlr.recvAgreement(h, in);
			break;
			default:
				HLProtocol.debug("dispatcher: ignoring transaction " + h.type);
		}
	}
}
