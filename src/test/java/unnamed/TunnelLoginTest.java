/*
 * Runs the client's login with ProductConfig.useTunnel set, against the device that AppletSession
 * provides, and checks where the session goes next. The @Before and @After pair sets and clears
 * that static flag and points the JVM trust store at HttpsTunnel's store, so every test here takes
 * the tunnel path. The first two tests go through login(). The others drive HttpsTunnelClient and
 * EncryptedProtocolSocket directly against local sockets: host name checking, reading a body that
 * arrives in pieces, and replaying bytes left over from the tunnel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceSession;
import stubs.HttpsTunnel;

/** The login through the HTTPS tunnel, then the session on the direct connection. */
public class TunnelLoginTest extends AppletSession {
	@Before
	public void chooseTunnel() throws Exception {
		// The default SSL setup reads this system property, so the tunnel's TLS handshake trusts
		// the certificate in HttpsTunnel's trust store.
		System.setProperty("javax.net.ssl.trustStore", HttpsTunnel.trustStore().toString());
		ProductConfig.useTunnel = true;
	}

	@After
	public void leaveTunnel() {
		// The flag is static, so it is cleared after each test to keep the tunnel path out of
		// other tests.
		ProductConfig.useTunnel = false;
	}

	@Test
	public void tunnelLoginGoesOnOverTheDirectConnection() throws Exception {
		login("administrator", "password");
		// Waits at most 30 s for the session; it must not run on an SSLSocket, which shows the
		// login moved off the tunnel onto a plain connection.
		DeviceSession session = started.poll(30, TimeUnit.SECONDS);
		assertFalse(session.socket instanceof SSLSocket);
		assertEquals("administrator", session.user);
		// Waits until stop has run on the event dispatch thread before the test ends.
		SwingUtilities.invokeAndWait(ClientApplet.getInstance()::stop);
	}

	@Test
	public void wrongPasswordThroughTheTunnelIsRefused() throws Exception {
		login("administrator", "guess");
		// The refusal must come back as the connection failure text, with the address and the
		// device's port appended.
		assertEquals("Cannot connect to server.127.0.0.1:" + device.port(), statusAfterFailure());
	}

	/** The stand-in's certificate names 127.0.0.1 alone: trusted, it is still refused for another host name. */
	@Test
	public void aCertificateForAnotherHostIsRefused() throws Exception {
		assertTrue(new HttpsTunnelClient().connect("localhost", device.port()) < 0);
	}

	/** A reply whose body reaches the client in two pieces is read whole. */
	@Test
	public void aReplyBodyInTwoPiecesIsReadWhole() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(HttpsTunnel.trustStore().resolveSibling("device.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 picks a free port, and the loopback bind with backlog 1 keeps the server to this
		// one local client.
		try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					// Content-Length says 8 but only the 5 bytes of "first" go now; the other 3
					// follow 300 ms later, so a single read would stop short.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nfirst".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("two".getBytes());
					out.flush();
					// Blocks until the client closes, so the body's end is never signalled by the
					// server closing the connection.
					s.getInputStream().read();
				} catch (Exception e) {
					// the client has gone
				}
			});
			answer.start();
			HttpsTunnelClient client = new HttpsTunnelClient();
			assertEquals(0, client.connect("127.0.0.1", server.getLocalPort()));
			byte[] body = new byte[100];
			// The 100-byte buffer is larger than the body; the count must be exactly the 8 that
			// Content-Length gives, 5 + 3.
			assertEquals(8, client.read(body, body.length));
			assertEquals("firsttwo", new String(body, 0, 8));
			client.disconnect();
		}
	}

	/** Bytes the tunnel read past the login reply, handed to the direct connection, come before the connection's own. */
	@Test
	public void bytesLeftFromTheTunnelComeBeforeTheConnectionsOwn() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			EncryptedProtocolSocket socket = new EncryptedProtocolSocket();
			socket.connect("127.0.0.1", server.getLocalPort(), true);
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write(new byte[] { 3, 4 });
				// Offset 1 and length 2 of {9, 1, 2} hand over only 1, 2, and these must come out
				// before the 3, 4 the peer already sent.
				socket.setInputData(new byte[] { 9, 1, 2 }, 1, 2);
				byte[] read = new byte[4];
				socket.readBytes(read, 4);
				assertArrayEquals(new byte[] { 1, 2, 3, 4 }, read);
			}
			socket.disconnect();
		}
	}
}
