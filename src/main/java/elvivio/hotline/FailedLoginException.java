package elvivio.hotline;

/** The server refused the login; the message is the server's text */
public class FailedLoginException extends HLException
{
	public FailedLoginException(String msg)
	{
		super(msg);
	}
}
