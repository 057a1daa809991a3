import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a stand-in of stubs/ as a process of the running JDK's java, and waits for its port. */
public class StandIn {
	Process process;

	public StandIn(String stub, int port, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add(new File(System.getProperty("basedir", ".."), "stubs/" + stub + ".java").getPath());
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).inheritIO().start();
		for(int i = 0; ; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch(Exception e) {
				if(i > 300 || !process.isAlive()) throw new IllegalStateException(stub + " did not start");
				Thread.sleep(100);
			}
		}
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}

	/** Writes the given files (name, content, name, content, ...) under a new temporary folder. */
	public static File folder(String... namesAndContents) throws Exception {
		File dir = Files.createTempDirectory("fancy").toFile();
		for(int i = 0; i < namesAndContents.length; i += 2) {
			File f = new File(dir, namesAndContents[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), namesAndContents[i + 1].getBytes());
		}
		return dir;
	}
}
