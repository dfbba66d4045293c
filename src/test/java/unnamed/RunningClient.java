package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.InputDevice;
import stubs.StandInDevice;

/**
 * Test support (not a test): the stand-in device on a free port and the client started on it by
 * Launcher, once for the test classes that need them; events go to the client's own components on
 * the event thread, as AWT would deliver them.
 */
final class RunningClient {
	static StandInDevice device;
	static InputDevice input;
	static ClientApplet client;
	static RemoteViewPanel view;

	static synchronized void start() throws Exception {
		if (client != null && ClientApplet.getInstance() == client) {
			return;
		}
		ShortcutSettings.settingsFile = File.createTempFile("macros", ".ser");
		ShortcutSettings.settingsFile.delete();
		ShortcutSettings.settingsFile.deleteOnExit();
		device = new StandInDevice(0, "administrator", "password");
		Thread serve = new Thread(device::serve);
		serve.setDaemon(true);
		serve.start();
		input = (InputDevice) StandInDevice.HANDLERS.stream().filter(InputDevice.class::isInstance).findFirst().get();
		int mark = input.said.size();
		String[] args = { "127.0.0.1", String.valueOf(device.port()), "administrator", "password" };
		Thread session = new Thread(() -> {
			try {
				Launcher.main(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "client");
		session.setDaemon(true);
		session.start();
		waitFor(() -> input.said.subList(mark, input.said.size()).contains("mouse sync mode reported: 1") && WindowGridPanel.getInstance() != null
				&& WindowGridPanel.getInstance().controlView != null && WindowGridPanel.getInstance().controlView.isShowing());
		client = ClientApplet.getInstance();
		view = WindowGridPanel.getInstance().controlView;
		onEdt(() -> client.mainFrame.getFrame().toFront());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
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
		waitFor(() -> {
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
	static AbstractButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Waits for a showing dialog with this title. */
	static Dialog dialog(String title) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					found[0] = (Dialog) w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static <T extends Component> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Clicks a button whose action opens a modal dialog, then picks this file in the chooser it shows. */
	static void chooseFile(AbstractButton opener, String title, File file) throws Exception {
		SwingUtilities.invokeLater(opener::doClick);
		JFileChooser chooser = find(dialog(title), JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** The message of the option pane shown with this title, which is then closed. */
	static String message(String title) throws Exception {
		JOptionPane pane = find(dialog(title), JOptionPane.class);
		String text = String.valueOf(pane.getMessage());
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
		return text;
	}
}
