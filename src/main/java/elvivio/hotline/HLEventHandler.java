/*
 * The callbacks a connection makes: events the server sends on its own, such as chat, messages,
 * user changes, news posts and the agreement, and request results, which carry an id.
 */
package elvivio.hotline;

/**
 * Receives the events and task results of a HLClientConnection.
 * Register with HLClientConnection.addHLEventHandler.
 */
public interface HLEventHandler
{
	public void handleChat(String msg);
	public void handleMessage(int sock, String nick, String msg);
	public void handleFileList(int id, HLProtocol.hx_filelist_hdr[] files);
	public void handleUserList(int id, HLProtocol.hx_userlist_hdr[] users);
	public void handleNews(int id, String news);
	public void handleTaskComplete(int id);
	public void handleTaskError(int id, String error);
	public void handleUserInfo(int id, String info);
	public void handleUserChange(int sock, String nick, int icon, int color);
	public void handleUserLeave(int sock);
	public void handleNewsPost(String post);
	public void handleAgreement(String agreement);
	/**
	 * Dispatcher calls this once on each registered handler, in registration order, when it runs
	 * without a header.
	 */
	public void handleDisconnect();
}
