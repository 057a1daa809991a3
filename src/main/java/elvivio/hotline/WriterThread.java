/*
 * Decouples senders from the socket. write queues a packet and wakes the thread, which takes
 * packets from the front one at a time and writes and flushes each, so queued packets never
 * interleave.
 */
package elvivio.hotline;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends the queued packets to the server, each whole and in order.
 */
public class WriterThread extends Thread
{
	DataOutputStream out;
	Vector queue = new Vector();

	public WriterThread(DataOutputStream out)
	{
		this.out = out;
	}

	public synchronized void write(byte[] packet)
	{
		queue.addElement(packet);
		notify();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				byte[] packet;
				synchronized (this)
				{
					while (queue.isEmpty())
						wait();
					packet = (byte[])queue.remove(0);
				}
				out.write(packet);
				out.flush();
			}
		}
		catch (IOException e)
		{
			// An I/O failure ends the thread, and any packets still queued are never sent.
			HLProtocol.debug("writer: " + e);
		}
		catch (InterruptedException e) {}
	}
}
