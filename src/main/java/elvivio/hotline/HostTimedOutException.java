package elvivio.hotline;

/** The server sent nothing for longer than the time-out */
public class HostTimedOutException extends HLException
{
	public HostTimedOutException(String msg)
	{
		super(msg);
	}
}
