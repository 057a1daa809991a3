/**
 * What a window that follows a session (or the whole program) is told.
 */
public interface Interface {
	public void registerChild(Child child);
	public void unregisterChild(Child child);
	public void connectSuccess();
	public void disconnectSuccess();
	public void gotMessage(int sock, String nick, String message);
	public void gotAgreement(String agreement);
	public void tellChat(String text);
	public void error(Object obj);
	public void close();
}
