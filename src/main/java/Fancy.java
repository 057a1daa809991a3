import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * The start. Reads the options saved by an earlier run and opens the main button bar.
 * Closing the bar quits.
 */
public class Fancy {
	public static final String OPTIONS_FILE = "fancy.options";

	public static void main(String[] args) {
		FancyInterface fancy = new FancyInterface(loadOptions());
		fancy.f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	/** The options saved in the working folder, or the defaults when there are none to read. */
	static Options loadOptions() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(OPTIONS_FILE));
			Options opt = (Options)in.readObject();
			in.close();
			return opt;
		} catch(Exception e) {
			return new FancyOptions();
		}
	}
}
