package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.TimeUnit;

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
		System.setProperty("javax.net.ssl.trustStore", HttpsTunnel.trustStore().toString());
		ProductConfig.useTunnel = true;
	}

	@After
	public void leaveTunnel() {
		ProductConfig.useTunnel = false;
	}

	@Test
	public void tunnelLoginGoesOnOverTheDirectConnection() throws Exception {
		login("administrator", "password");
		DeviceSession session = started.poll(30, TimeUnit.SECONDS);
		assertFalse(session.socket instanceof SSLSocket);
		assertEquals("administrator", session.user);
		SwingUtilities.invokeAndWait(ClientApplet.getInstance()::stop);
	}

	@Test
	public void wrongPasswordThroughTheTunnelIsRefused() throws Exception {
		login("administrator", "guess");
		assertEquals("Cannot connect to server.127.0.0.1:" + device.port(), statusAfterFailure());
	}
}
