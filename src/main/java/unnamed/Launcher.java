package unnamed;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the client in its own window: java -jar client.jar [host [port [user [password]]]].
 * Without a host the address dialog asks for it; without a user the login dialog asks for the name
 * and password. A port of 0 or none takes the built-in port.
 */
public final class Launcher {
	public static void main(String[] args) throws Exception {
		ConfigLoader.getInstance();
		LaunchConfig config = new LaunchConfig();
		// The arguments are read before any window is shown, so a malformed port ends the start.
		if (args.length > 0) {
			config.host = args[0];
			config.port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		}
		final LoadingDialog loading = new LoadingDialog();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				loading.setShown(true);
			}
		});
		config.loadingDialog = loading;
		if (args.length == 0) {
			ServerAddressDialog address = new ServerAddressDialog();
			if (address.showDialog(new JFrame()) < 0) {
				System.exit(0);
			}
			config.host = address.serverUrl.getHost();
			config.port = address.getPort();
		}
		if (args.length > 2) {
			config.username = args[2];
			config.password = args.length > 3 ? args[3] : "";
		} else {
			config.loginType = LaunchConfig.PROMPT_LOGIN;
		}
		ClientApplet client = new ClientApplet();
		client.applyLaunchConfig(config);
		// The whole session runs inside this call, on this thread.
		client.loadFontsAndRun();
	}
}
