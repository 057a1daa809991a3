package elvivio.hotline;

/** A Hotline protocol error */
public class HLException extends Exception
{
	public HLException(String msg)
	{
		super(msg);
	}
}
