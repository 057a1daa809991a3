/*
 * Callbacks through which a long operation reports its start, progress, finish and any failure.
 */
package elvivio.utils;

/**
 * Long Operation Status Monitor
 */
public interface Meterable {
	public void start(String name, int size);
	public void progress(int amount);
	public void stop();
	public void error(Throwable e);
}
