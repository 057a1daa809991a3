/*
 * Stores user preferences (tracker host, nick, icon, bookmark and download paths, Load News flag)
 * in serializable form, together with the live machines and interface, which are kept out of the
 * serialized form. Connected machines add and remove themselves through addMachine and
 * removeMachine.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class FancyOptions implements Options, Serializable {
	/**
	 * Transient, so it is not written; readObject rebuilds it empty because deserialization leaves
	 * transient fields null.
	 */
	transient Vector		machines;
	/**
	 * Also transient and not rebuilt, so after reading it stays null until setInterface is called
	 * again.
	 */
	transient Interface		fancyInterface;
	String					tracker;
	String					nick;
	String					bookmarkPath;
	String					downloadPath;
	int						icon;
	boolean					loadNews;
	
	public FancyOptions() {
		machines = new Vector();
		tracker = "hltracker.com";
		nick = "Fancy";
		bookmarkPath = "/sister/hlbookmarks";
		downloadPath = "./downloads";
		loadNews = true;
	}
	
	public boolean isLoadNewsEnabled() { return loadNews; }
	public void setLoadNewsEnabled(boolean enabled) { loadNews = enabled; }
	public String getDownloadPath() { return downloadPath; }
	public String getBookmarkPath() { return bookmarkPath; }
	public String getTracker() { return tracker; }
	public String getNick() { return nick; }
	public int getIcon() { return icon; }
	public Interface getInterface() { return fancyInterface; }
	
	public void setDownloadPath(String s) { downloadPath = s; }
	public void setBookmarkPath(String s) { bookmarkPath = s; }
	public void setTracker(String s) { tracker = s; }
	public void setNick(String newNick) { nick = newNick; }
	public void setIcon(int newIcon) { icon = newIcon; }
	public void setInterface(Interface newInterface) { fancyInterface = newInterface; }

	public void addMachine(Machine m) { machines.addElement(m); }
	/**
	 * Removes only the first equal element; removing a machine that was never added does nothing.
	 */
	public void removeMachine(Machine m) { machines.removeElement(m); }
	public Enumeration getMachines() { return machines.elements(); }
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		machines = new Vector();
	}
}
