/*
 * Stands in for the remote console device (the KVM-over-IP box the client logs in to). It is not the
 * device: it listens on 127.0.0.1, runs the login the client's code defines with the client's own
 * crypto classes (LoginCipher frames, LoginSession's sealed credentials, CounterCipher and
 * PacketCodec session keys), refuses a wrong user/password pair, reads the client's handshake and
 * prints in plain words every message it gets. The same port serves the HTTPS tunnel login
 * (HttpsTunnel) and the direct connection that resumes such a session. Other parts of the device
 * are added as MessageHandlers in their own files in this package and listed in HANDLERS.
 *
 * Start: java -cp target/classes [-Ddevice.port=9509] [-Ddevice.user=administrator]
 *        [-Ddevice.password=password] stubs.StandInDevice [port [user [password]]]
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInDevice {
	/** The parts of the device, asked in turn for each client message; none takes it: it is printed. */
	public static final List<MessageHandler> HANDLERS = new CopyOnWriteArrayList<>();

	static {
		// first: it takes the later pieces of a text upload, which can look like anything
		HANDLERS.add(FileRequests.INSTANCE);
		HANDLERS.add(new InputDevice());
		HANDLERS.add(new VirtualMediaDevice());
		HANDLERS.add(UserBoard.INSTANCE);
		HANDLERS.add(new SoundHandler());
		HANDLERS.add(new ScreenSource());
	}

	final String user;
	final String password;
	/** The device's 1024-bit RSA key: the public half goes out in its hello. */
	final KeyPair key;
	/** Sessions logged in through the tunnel that no direct connection has taken up yet. */
	final List<DeviceSession> tunnelLogins = new ArrayList<>();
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
				Thread t = new Thread(() -> welcome(socket), "session " + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!this.server.isClosed()) {
					System.out.println("device: accept failed: " + e.getMessage());
				}
			}
		}
	}

	/** A TLS hello opens the HTTPS tunnel (the login only); anything else is a direct connection. */
	private void welcome(Socket socket) {
		try {
			InputStream raw = socket.getInputStream();
			int first = raw.read();
			InputStream consumed = new ByteArrayInputStream(new byte[] { (byte) first });
			if (first == 0x16) {
				HttpsTunnel.serve(this, socket, consumed);
			} else if (first >= 0) {
				new DeviceSession(this, socket, new SequenceInputStream(consumed, raw), socket.getOutputStream()).run();
			} else {
				socket.close();
			}
		} catch (IOException e) {
			System.out.println("device: " + e.getMessage());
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
		System.out.println("device: HTTPS tunnel on the same port; clients trust it with -Djavax.net.ssl.trustStore=" + HttpsTunnel.trustStore());
		device.serve();
	}
}
