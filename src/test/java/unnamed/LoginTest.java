/*
 * Drives ClientApplet's private login against a StandInDevice. Before each test a fresh device
 * with one account is served on its own thread. A handler is added to the static HANDLERS list to
 * queue every message the device receives; @After removes it so handlers do not accumulate across
 * tests. loggedIn sets the private keyCipher and clientKey fields by reflection and then invokes
 * loginWithCredentials. The session test then sends the FileTransfer handshake and checks that
 * frames written with the client's session codecs reach the device encrypted and intact. The last
 * two tests run init on a daemon thread, once without a launch config and once with one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceSession;
import stubs.FileRequests;
import stubs.MessageHandler;
import stubs.StandInDevice;

/** ClientApplet's own login against the stand-in device (needs a display: ClientApplet is an Applet). */
public class LoginTest {
	private StandInDevice device;
	private final BlockingQueue<DeviceSession.Message> received = new LinkedBlockingQueue<>();
	/**
	 * Filled on the device's thread and polled with a timeout by the tests.
	 */
	private final MessageHandler capture = (session, message) -> received.add(message);

	@Before
	public void startDevice() throws Exception {
		device = new StandInDevice(0, "administrator", "password");
		new Thread(device::serve).start();
		StandInDevice.HANDLERS.add(capture);
	}

	@After
	public void stopDevice() throws Exception {
		StandInDevice.HANDLERS.remove(capture);
		device.close();
	}

	private ClientApplet loggedIn(String user, String password) throws Exception {
		ClientApplet client = new ClientApplet();
		client.connection = new ConnectionHolder(client, "127.0.0.1", device.port());
		LoginCipher keyCipher = new LoginCipher();
		set(client, "keyCipher", keyCipher);
		set(client, "clientKey", new byte[12]);
		// getDeclaredMethod plus setAccessible is needed because loginWithCredentials is not
		// public.
		Method login = ClientApplet.class.getDeclaredMethod("loginWithCredentials", String.class, String.class);
		login.setAccessible(true);
		try {
			// A refused login and a connection closed mid-login (handled below) both come back as
			// null.
			return (Boolean) login.invoke(client, user, password) ? client : null;
		} catch (InvocationTargetException e) {
			// a closed connection during the login ends in ArrayBoundsException, as init sees it
			if (e.getCause() instanceof ArrayBoundsException) {
				return null;
			}
			// Any other failure is rethrown still wrapped, so the test fails with it.
			throw e;
		}
	}

	/**
	 * Looks the field up on ClientApplet.class itself, so it must be declared there rather than
	 * inherited.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field f = ClientApplet.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void rightPasswordGetsSessionKeysThatTheDeviceShares() throws Exception {
		ClientApplet client = loggedIn("administrator", "password");
		assertTrue(client != null);
		FileTransfer transfer = new FileTransfer();
		transfer.link = client.connection;
		transfer.timeZoneInfo = new byte[2];
		transfer.extraInfo = new byte[2];
		// The handshake reads link, timeZoneInfo and extraInfo, so all three are set first; it is
		// sent before the session codecs are installed.
		transfer.sendHandshake();
		EncryptedProtocolSocket socket = client.connection.connection;
		socket.setCodecs(client.packetEncoder, client.sessionCipher);
		for (byte n = 1; n <= 3; n++) {
			byte[] data = { 5, n, 7 };
			socket.writeFrame(data, 0, data.length);
			DeviceSession.Message m = received.poll(5, TimeUnit.SECONDS);
			assertTrue(m.encrypted);
			// The device sees a head of AB 55, then the length 3 as the bytes 3, 0, then the three
			// payload bytes unchanged.
			assertArrayEquals(new byte[] { (byte) 0xAB, 0x55, 3, 0, 5, n, 7 }, Arrays.copyOf(m.data, 7));
		}
		socket.disconnect();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertFalse(loggedIn("administrator", "guess") != null);
	}

	/** Started without a launch config, the client asks who logs in (the thread stays in the modal dialog). */
	@Test
	public void withoutALaunchConfigTheLoginDialogAsks() throws Exception {
		ClientApplet client = new ClientApplet();
		// init blocks in the modal dialog, so it runs on a daemon thread that cannot keep the JVM
		// alive.
		Thread start = new Thread(client::init, "client");
		start.setDaemon(true);
		start.start();
		boolean asked = false;
		// Polls every 50 ms, at most 300 times, which is about 15 seconds.
		for (int i = 0; i < 300 && !asked; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				asked |= w instanceof LoginDialog && w.isShowing();
			}
		}
		assertTrue("the login dialog asks", asked);
	}

	/** A launch config without a loading dialog (the start class shows none) logs in and runs the session. */
	@Test
	public void aLaunchConfigWithoutLoadingDialogLogsIn() throws Exception {
		LaunchConfig config = new LaunchConfig();
		config.host = "127.0.0.1";
		config.port = device.port();
		config.username = "administrator";
		config.password = "password";
		ClientApplet client = new ClientApplet();
		client.applyLaunchConfig(config);
		// The login count is taken before start so that awaitClient waits for a login past it.
		int logins = FileRequests.INSTANCE.logins();
		Thread start = new Thread(client::init, "client");
		start.setDaemon(true);
		start.start();
		// Waits up to 30000 ms for a session that logged in after the mark.
		DeviceSession session = FileRequests.INSTANCE.awaitClient(logins, 30000);
		assertTrue("the device got the session's handshake", session != null);
		// ends the receive loop without the exit that stop() makes in this mode
		client.stopped = true;
		session.close();
	}
}
