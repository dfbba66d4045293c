/* Stand-in (not the device's own code), part of stubs.StandInDevice: the stand-in device's command line (its standard input). */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * The stand-in device's command line: its standard input, a line at a time; the first word names a
 * command that a part of the device added with on(), the rest of the line is handed to it. It reads
 * only when the stand-in is the program started (java ... stubs.StandInDevice), not inside tests.
 */
public final class DeviceConsole {
	private static final Map<String, Consumer<String>> COMMANDS = new TreeMap<>();
	private static Thread reader;

	private DeviceConsole() {
	}

	public static synchronized void on(String word, Consumer<String> command) {
		COMMANDS.put(word, command);
		String started = System.getProperty("sun.java.command", "");
		if (reader == null && started.startsWith(StandInDevice.class.getName())) {
			reader = new Thread(DeviceConsole::read, "device console");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private static void read() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+", 2);
				Consumer<String> command;
				synchronized (DeviceConsole.class) {
					command = COMMANDS.get(words[0]);
				}
				if (command == null) {
					if (!words[0].isEmpty()) {
						System.out.println("device: commands: " + String.join(", ", COMMANDS.keySet()));
					}
					continue;
				}
				try {
					command.accept(words.length > 1 ? words[1] : "");
				} catch (RuntimeException e) {
					System.out.println("device: " + words[0] + ": " + e.getMessage());
				}
			}
		} catch (IOException e) {
			System.out.println("device: console: " + e.getMessage());
		}
	}
}
