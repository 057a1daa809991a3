/*
 * The settings that the options window edits and saves, the program-wide Interface used to report
 * errors, and the open sessions, which the options window walks to send nick and icon changes.
 */
import java.util.Enumeration;

/**
 * The user's settings, and the sessions that are open.
 */
public interface Options {
	public boolean isLoadNewsEnabled();
	public void setLoadNewsEnabled(boolean enabled);
	public String getDownloadPath();
	public String getBookmarkPath();
	public String getTracker();
	public String getNick();
	public int getIcon();
	public Interface getInterface();

	public void setDownloadPath(String s);
	public void setBookmarkPath(String s);
	public void setTracker(String s);
	public void setNick(String newNick);
	public void setIcon(int newIcon);
	public void setInterface(Interface newInterface);

	public void addMachine(Machine m);
	public void removeMachine(Machine m);
	public Enumeration getMachines();
}
