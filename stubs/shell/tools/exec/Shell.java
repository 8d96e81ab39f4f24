package shell.tools.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for the shell helper the app calls: runs a command line through sh and waits for it. */
public class Shell {
	public static class ShellExecutor {
		/** Returns the command's output (stdout and stderr), or null if it could not run. */
		public static String run(String command) {
			try {
				Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = process.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				process.waitFor();
				return out.toString();
			} catch (IOException e) {
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
