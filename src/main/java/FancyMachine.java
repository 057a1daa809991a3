/*
 * Holds one server connection's settings and its HLClientConnection, and turns connection events
 * into calls on the attached Interface. connect builds a new connection from the server fields
 * plus the nick and icon from Options, logs in, records itself in Options and reports success; its
 * failure paths report through the interface and tear down. disconnect and handleDisconnect undo
 * that registration, and the other handlers forward task errors, private messages and the
 * agreement text to the interface. setInterface and setOptions must be called before connect,
 * since connect reads both.
 */
import java.awt.Color;
import java.net.UnknownHostException;

import elvivio.hotline.FailedLoginException;
import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLEventAdapter;
import elvivio.hotline.HLProtocol;

public class FancyMachine extends HLEventAdapter implements Machine {
	Interface				fancyInterface;
	Options					fancyOptions = null;
	Color					color;
	String					server;
	String					login;
	String					password;
	int						port;
	HLClientConnection		hlc;
	
	public FancyMachine() {
		super();
		fancyInterface = null; 
		server = "hotline.example";
		login = "guest";
		password = "";
		port = 5500;
		
		createColor();
		HLProtocol.debug("FancyMachine created");
	}

	/**
	 * Picks a random 24-bit RGB color and brightens it while it is both below 0.8 brightness and
	 * below 0.5 saturation, stopping after 100 tries; the result is used as a window and list
	 * background.
	 */
	void createColor() {
		int attempts = 0;
		color = new Color( (int)(Math.random() * 0xFFFFFF) );
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getBlue(), color.getGreen(), null);
		while( hsb[2] < 0.8D && hsb[1] < 0.5D && attempts++ < 100) {
			color = color.brighter();
			hsb = Color.RGBtoHSB(color.getRed(), color.getBlue(), color.getGreen(), null);
		}
	}

	public Color getColor() { return color; }
	public String getServer() { return server; }
	public int getPort() { return port; }
	public String getLogin() { return login; }
	public String getPassword() { return password; }
	public HLClientConnection getHLC() { return hlc; }
	public Interface getInterface() { return fancyInterface; }
	public Options getOptions() { return fancyOptions; }
	public void setServer(String newServer) { server = newServer; }
	public void setPort(int newPort) { port = newPort; }
	public void setLogin(String newLogin) { login = newLogin; }
	public void setPassword(String newPassword) { password = newPassword; }
	public void setInterface(Interface newInterface) { fancyInterface = newInterface; }
	public void setOptions(Options newOptions) { fancyOptions = newOptions; }
	public void setColor(Color newColor) { color = newColor; }

	/**
	 * Synchronized with disconnect, so a teardown cannot interleave with a connection being built.
	 */
	public synchronized void connect() {
		HLProtocol.debug("FancyMachine.connect:");
		
		try {
			HLProtocol.debug("FancyMachine.connect: after disconnect");
			hlc = new HLClientConnection(server, port, login, password, fancyOptions.getNick(), (short)fancyOptions.getIcon() );
			// Added before connect, so the agreement sent right after the login reply reaches
			// this object.
			hlc.addHLEventHandler(this);
			hlc.connect();
			hlc.login();
			if(fancyOptions != null)
				fancyOptions.addMachine(this);
			fancyInterface.connectSuccess();
		} catch ( FailedLoginException e ) {
			// The server's text has reached handleTaskError already; disconnect closes the
			// refused connection, so nothing of it reports later, and then the window.
			disconnect();
		} catch ( UnknownHostException e ) {
			// An unknown host is reported by name, and the interface is closed rather than
			// disconnected.
			fancyInterface.error("Could not locate the server " + server);
			fancyInterface.close();
		} catch( Exception e ) {
			e.printStackTrace();
			fancyInterface.error(e.getMessage());
			disconnect();
		}
		HLProtocol.debug("FancyMachine.connect.");
	}

	public synchronized void disconnect() {
		try {
			if(hlc != null) {
				// Removed first, so the close is not reported back as a dropped connection.
				hlc.removeHLEventHandler(this);
				hlc.close();
				hlc = null;
				// The interface and options are told only when a connection existed; with hlc null
				// the call does nothing.
				fancyInterface.disconnectSuccess();
				if(fancyOptions != null) fancyOptions.removeMachine(this); 
			}
		} catch( Exception e ) {
			e.printStackTrace();
			fancyInterface.error(e);
		}
	}
	
	/**
	 * Unlike disconnect, this leaves hlc set and does not close it; it only informs the interface
	 * and removes this machine from the options.
	 */
	public void handleDisconnect() {
		fancyInterface.error("The connection with the server has unexpectedly closed.");
		fancyInterface.disconnectSuccess();
		fancyOptions.removeMachine(this);
	}
	
	public void handleTaskError(int id, String err) {
		fancyInterface.error(err);
	}

	public void handleMessage(int sock, String nick, String message) {
		fancyInterface.gotMessage(sock, nick, message);
	}

	public void handleAgreement(String agreement) {
		fancyInterface.gotAgreement(agreement);
	}
	
	/**
	 * Renders as server:port [login/password]; the defaults give hotline.example:5500 [guest/].
	 */
	public String toString() {
		return getServer() + ":" + getPort() + " [" + getLogin() + "/" + getPassword() + "]";
	}
}
