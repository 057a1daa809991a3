package elvivio.utils;

/**
 * Hands one value from the thread that receives it to the thread that waits for it,
 * with a status (0 waiting, 1 error, 2 done) and an error text.
 */
public class CommonDataType
{
	Object data;
	boolean stored = false;
	int status = 0;
	String error;

	/** stores a value and wakes get() */
	public synchronized void put(Object o)
	{
		data = o;
		stored = true;
		notifyAll();
	}

	/** stores the last value, as when the connection fails */
	public void putFinal(Object o)
	{
		put(o);
	}

	/** blocks until a value was stored, and returns it */
	public synchronized Object get()
	{
		while (!stored)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e) {}
		}
		return data;
	}

	/** the stored value, without blocking */
	public synchronized Object retrieve()
	{
		return data;
	}

	public synchronized int getCDTStatus() { return status; }
	public synchronized void setCDTStatus(int s) { status = s; }
	public synchronized String getCDTError() { return error; }
	public synchronized void setCDTError(String e) { error = e; }
}
