/*
 * One server session as the windows use it: a target and login that are set before connect, the
 * Interface that receives its callbacks, the shared Options, the HLClientConnection used for
 * requests, and a color for its windows.
 */
import java.awt.Color;

import elvivio.hotline.HLClientConnection;

/**
 * One server session.
 */
public interface Machine {
	public Color getColor();
	public String getServer();
	public int getPort();
	public String getLogin();
	public String getPassword();
	public HLClientConnection getHLC();
	public Interface getInterface();
	public Options getOptions();
	public void setServer(String newServer);
	public void setPort(int newPort);
	public void setLogin(String newLogin);
	public void setPassword(String newPassword);
	public void setInterface(Interface newInterface);
	public void setOptions(Options newOptions);
	public void setColor(Color newColor);

	public void connect();
	public void disconnect();
}
