package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.DeviceSession;
import stubs.MessageHandler;
import stubs.ScreenSource;
import stubs.StandInDevice;

/** The whole client, started as the Launcher starts it, logged in to the stand-in device (needs a display). */
abstract class StandInClient {
	static StandInDevice device;
	static ClientApplet client;
	static DeviceSession session;
	static ScreenSource screen;
	private static final BlockingQueue<DeviceSession> started = new LinkedBlockingQueue<>();
	private static final MessageHandler capture = new MessageHandler() {
		public void started(DeviceSession s) {
			started.add(s);
		}

		public boolean handle(DeviceSession s, DeviceSession.Message m) {
			return false;
		}
	};

	@BeforeClass
	public static void logIn() throws Exception {
		FrameBuffer.STORE[0] = new File(File.createTempFile("settings", null).getPath() + ".none");
		FrameBuffer.STORE[0].deleteOnExit();
		device = new StandInDevice(0, "administrator", "password");
		new Thread(device::serve).start();
		StandInDevice.HANDLERS.add(capture);
		for (MessageHandler h : StandInDevice.HANDLERS) {
			if (h instanceof ScreenSource) {
				screen = (ScreenSource) h;
			}
		}
		String[] args = { "127.0.0.1", String.valueOf(device.port()), "administrator", "password" };
		new Thread(() -> {
			try {
				Launcher.main(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		session = started.poll(30, TimeUnit.SECONDS);
		assertNotNull(session);
		client = ClientApplet.getInstance();
		waitFor("the stand-in's picture", () -> client.uiPanel != null && client.uiPanel.bitDepth == ScreenSource.WIDTH && near(ScreenSource.COLOURS[2], pixel(200, 200)));
	}

	@AfterClass
	public static void logOut() throws Exception {
		StandInDevice.HANDLERS.remove(capture);
		client.stopped = true;
		session.close();
		device.close();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("no " + what + " " + (client == null || client.uiPanel == null ? "" : client.uiPanel.bitDepth + " " + Integer.toHexString(pixel(200, 200))), done.getAsBoolean());
	}

	/** A pixel of the view's picture (remote coordinates). */
	static int pixel(int x, int y) {
		BufferedImage image = (BufferedImage) client.mainFrame.toolbar.canvas.controlView.display.getFrame(0).getImage();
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
		if (!(c instanceof javax.swing.AbstractButton)) {
			return null;
		}
		javax.swing.AbstractButton b = (javax.swing.AbstractButton) c;
		return b.getText().trim().isEmpty() ? b.getActionCommand() : b.getText().trim();
	}

	/** Runs a toolbar command as its button does. */
	static void command(String name) {
		SwingUtilities.invokeLater(() -> client.mainFrame.statusBar.actionPerformed(new java.awt.event.ActionEvent(client.mainFrame.statusBar, 0, name)));
	}
}
