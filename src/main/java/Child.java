/**
 * A window that belongs to a session and is closed with it.
 */
public interface Child {
	public void close();
}
