package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The login page applet: log in from the form, run the session, log out. */
public class LoginPageTest extends AppletSession {
	@Test
	public void rightPasswordRunsTheSessionAndEndingItAsksForTheLogoutPage() throws Exception {
		login("administrator", "password");
		assertNotNull("the device got the session's handshake", started.poll(30, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(ClientApplet.getInstance()::stop);
		assertEquals("http://127.0.0.1/Logout.htm _self", browser.opened.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void wrongPasswordShowsTheFailureOnTheForm() throws Exception {
		login("administrator", "guess");
		assertEquals("Login failed.", statusAfterFailure());
	}

	@Test
	public void resetAfterAFailedLoginShowsTheFormAgain() throws Exception {
		login("administrator", "guess");
		statusAfterFailure();
		SwingUtilities.invokeAndWait(LogoutApplet.getInstance()::resetLogin);
		assertTrue(form.loginButton.isShowing());
		assertEquals("Enter username and password", form.statusPanel.text);
	}

	/** The session finds the jar it runs from (it prints the path when it starts): a Unix path keeps its root. */
	@Test
	public void aJarPathKeepsItsRoot() throws Exception {
		String jar = new ClientApplet().resolveResourcePath("/org/junit/Test.class");
		assertTrue(jar, new File(jar).isFile());
	}
}
