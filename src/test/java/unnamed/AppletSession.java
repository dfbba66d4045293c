package unnamed;

import java.awt.KeyboardFocusManager;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import stubs.DeviceSession;
import stubs.MessageHandler;
import stubs.StandInBrowser;
import stubs.StandInDevice;

/** The login page applet in the stand-in browser, against the stand-in device (needs a display). */
abstract class AppletSession {
	StandInDevice device;
	StandInBrowser browser;
	LoginPanel form;
	/** Device sessions whose handshake has arrived. */
	final BlockingQueue<DeviceSession> started = new LinkedBlockingQueue<>();
	private final MessageHandler capture = new MessageHandler() {
		public void started(DeviceSession session) {
			started.add(session);
		}

		public boolean handle(DeviceSession session, DeviceSession.Message message) {
			return false;
		}
	};

	@Before
	public void openPage() throws Exception {
		// a session installs its own focus manager for the whole JVM: a new page starts without it
		KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
		device = new StandInDevice(0, "administrator", "password");
		new Thread(device::serve).start();
		StandInDevice.HANDLERS.add(capture);
		browser = new StandInBrowser(Map.of("port", String.valueOf(device.port())));
		LogoutApplet applet = new LogoutApplet();
		browser.open(applet);
		Field logo = LogoutApplet.class.getDeclaredField("loginPanel");
		logo.setAccessible(true);
		form = ((LogoPanel) logo.get(applet)).form;
	}

	@After
	public void closePage() throws Exception {
		StandInDevice.HANDLERS.remove(capture);
		device.close();
		SwingUtilities.invokeAndWait(browser.window::dispose);
	}

	/** Types user and password into the form and presses Login. */
	void login(String user, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			form.usernameField.setText(user);
			form.passwordField.setText(password);
			form.loginButton.doClick();
		});
	}

	/** The form's status line once the login has ended and the form is enabled again. */
	String statusAfterFailure() throws Exception {
		for (int i = 0; i < 300 && (form.statusPanel.text.matches("Enter.*|.*\\.\\.\\.") || !form.loginButton.isEnabled()); i++) {
			Thread.sleep(100);
		}
		return form.statusPanel.text;
	}
}
