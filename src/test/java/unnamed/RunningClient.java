package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.DeviceSession;
import stubs.FileRequests;
import stubs.InputDevice;
import stubs.ScreenSource;
import stubs.StandInDevice;

/**
 * Test support (not a test): the stand-in device on a free port and the whole client started on it as
 * the Launcher starts it, logged in and showing the stand-in's picture (needs a display). A test class
 * extends it (logged out after its tests) or calls start() itself; events go to the client's own
 * components on the event thread, as AWT would deliver them.
 */
abstract class RunningClient {
	static StandInDevice device;
	static InputDevice input;
	static ScreenSource screen;
	static DeviceSession session;
	static ClientApplet client;
	static RemoteViewPanel view;

	@BeforeClass
	public static void start() throws Exception {
		// the client's settings files go to a home of this test class's own, in the build folder
		System.setProperty("user.home", Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "home").toString());
		device = new StandInDevice(0, "administrator", "password");
		Thread serve = new Thread(device::serve);
		serve.setDaemon(true);
		serve.start();
		input = (InputDevice) StandInDevice.HANDLERS.stream().filter(InputDevice.class::isInstance).findFirst().get();
		screen = (ScreenSource) StandInDevice.HANDLERS.stream().filter(ScreenSource.class::isInstance).findFirst().get();
		int mark = input.said.size(), logins = FileRequests.INSTANCE.logins();
		launch("127.0.0.1", String.valueOf(device.port()), "administrator", "password");
		session = FileRequests.INSTANCE.awaitClient(logins, 30000);
		assertNotNull(session);
		client = ClientApplet.getInstance();
		waitFor("the stand-in's picture", () -> input.said.subList(mark, input.said.size()).contains("mouse sync mode reported: 1")
				&& WindowGridPanel.getInstance() != null && WindowGridPanel.getInstance().controlView != null && WindowGridPanel.getInstance().controlView.isShowing()
				&& client.screen != null && client.screen.remoteWidth == ScreenSource.WIDTH && near(ScreenSource.COLOURS[2], pixel(200, 200)));
		view = WindowGridPanel.getInstance().controlView;
		onEdt(() -> client.mainFrame.getFrame().toFront());
	}

	/** The client as the Launcher starts it, on a thread of its own. */
	static void launch(String... args) {
		Thread launcher = new Thread(() -> {
			try {
				Launcher.main(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "client");
		launcher.setDaemon(true);
		launcher.start();
	}

	@AfterClass
	public static void logOut() throws Exception {
		client.stopped = true;
		session.close();
		device.close();
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("no " + what + " " + (client == null || client.screen == null ? "" : client.screen.remoteWidth + " " + Integer.toHexString(pixel(200, 200))), done.getAsBoolean());
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void dispatch(AWTEvent e) throws Exception {
		onEdt(() -> ((Component) e.getSource()).dispatchEvent(e));
	}

	/** A press and a release of each key, typed into the component. */
	static void type(Component c, int... keyCodes) throws Exception {
		for (int code : keyCodes) {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
				dispatch(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
			}
		}
	}

	/** A press and a release of the left button at (x, y) of the component. */
	static void click(Component c, int x, int y) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			dispatch(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** What the stand-in has printed since mark, waiting until it holds all these lines in this order. */
	static List<String> expect(int mark, String... lines) throws InterruptedException {
		List<String> since = new ArrayList<>();
		waitFor("device lines " + Arrays.toString(lines), () -> {
			since.clear();
			since.addAll(input.said.subList(mark, input.said.size()));
			int i = 0;
			for (String line : since) {
				if (i < lines.length && line.equals(lines[i])) {
					i++;
				}
			}
			return i == lines.length;
		});
		return since;
	}

	/** The showing button with this text under the root. */
	static AbstractButton showingButton(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = showingButton((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** The showing dialog with this title (a modal one opened from the event thread). */
	static JDialog dialog(String title) throws InterruptedException {
		JDialog[] found = new JDialog[1];
		waitFor("dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found[0] = (JDialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The first component of this type in c whose text or action command is text, or any when text is null. */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (!(c instanceof AbstractButton)) {
			return null;
		}
		AbstractButton b = (AbstractButton) c;
		return b.getText().trim().isEmpty() ? b.getActionCommand() : b.getText().trim();
	}

	/** Clicks a button whose action opens a modal dialog, then picks this file in the chooser it shows. */
	static void chooseFile(AbstractButton opener, String title, File file) throws Exception {
		SwingUtilities.invokeLater(opener::doClick);
		JFileChooser chooser = find(dialog(title), JFileChooser.class, null);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** The message of the option pane shown with this title, which is then closed. */
	static String message(String title) throws Exception {
		JOptionPane pane = find(dialog(title), JOptionPane.class, null);
		String text = String.valueOf(pane.getMessage());
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
		return text;
	}

	/** A pixel of the view's picture (remote coordinates). */
	static int pixel(int x, int y) {
		BufferedImage image = (BufferedImage) client.mainFrame.contentPanel.canvas.controlView.display.getFrame(0).getImage();
		return x < image.getWidth() && y < image.getHeight() ? image.getRGB(x, y) & 0xFFFFFF : -1;
	}

	/** Colours equal within the video coding's error. */
	static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (actual < 0 || Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 6) {
				return false;
			}
		}
		return true;
	}

	/** The next device report that contains part (the stand-in's screen prints them). */
	static String report(String part) throws InterruptedException {
		for (String line; (line = screen.reports.poll(10, TimeUnit.SECONDS)) != null;) {
			if (line.contains(part)) {
				return line;
			}
		}
		throw new AssertionError("the stand-in never reported " + part);
	}

	/** Runs a toolbar command as its button does. */
	static void command(String name) {
		SwingUtilities.invokeLater(() -> client.mainFrame.floatingToolbar.actionPerformed(new java.awt.event.ActionEvent(client.mainFrame.floatingToolbar, 0, name)));
	}
}
