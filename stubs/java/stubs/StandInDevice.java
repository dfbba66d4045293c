/*
 * Stands in for the remote console device (the KVM-over-IP box the client logs in to). It is not the
 * device: it listens on 127.0.0.1, runs the login the client's code defines with the client's own
 * crypto classes (BlockCipher2 frames, LoginSession's sealed credentials, CounterCipher and
 * Compressor session keys), refuses a wrong user/password pair, reads the client's handshake and
 * prints in plain words every message it gets. Other parts of the device are added as
 * MessageHandlers in their own files in this package and listed in HANDLERS.
 *
 * Start: java -cp target/classes [-Ddevice.port=9509] [-Ddevice.user=administrator]
 *        [-Ddevice.password=password] stubs.StandInDevice [port [user [password]]]
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class StandInDevice {
	/** The parts of the device, asked in turn for each client message; none takes it: it is printed. */
	public static final List<MessageHandler> HANDLERS = new ArrayList<>();

	final String user;
	final String password;
	/** The device's 1024-bit RSA key: the public half goes out in its hello. */
	final KeyPair key;
	private final ServerSocket server;

	public StandInDevice(int port, String user, String password) throws IOException, NoSuchAlgorithmException {
		this.user = user;
		this.password = password;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		this.key = generator.generateKeyPair();
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return this.server.getLocalPort();
	}

	/** Accepts clients until the listening socket is closed, one thread each. */
	public void serve() {
		while (!this.server.isClosed()) {
			try {
				Socket socket = this.server.accept();
				Thread t = new Thread(() -> new DeviceSession(this, socket).run(), "session " + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!this.server.isClosed()) {
					System.out.println("device: accept failed: " + e.getMessage());
				}
			}
		}
	}

	public void close() throws IOException {
		this.server.close();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("device.port", "9509"));
		String user = args.length > 1 ? args[1] : System.getProperty("device.user", "administrator");
		String password = args.length > 2 ? args[2] : System.getProperty("device.password", "password");
		StandInDevice device = new StandInDevice(port, user, password);
		System.out.println("device: listening on 127.0.0.1:" + device.port() + ", user " + user);
		device.serve();
	}
}
