/*
 * Tests the running client's input paths against the device through RunningClient's shared
 * helpers. Each input test notes how many lines input.said holds, acts on the view, the toolbar or
 * the on-screen keyboard, and passes that mark to expect with the lines it wants next. Tests that
 * change shared state (zoom, sync mode, a hotkey, calibration) put it back in finally blocks or at
 * their end. main runs a second client in its own JVM for the KVM test, and the last tests call
 * KeyboardLayoutMapper, SortedIntMap and ScaleHelper directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningClient.click;
import static unnamed.RunningClient.client;
import static unnamed.RunningClient.dispatch;
import static unnamed.RunningClient.expect;
import static unnamed.RunningClient.find;
import static unnamed.RunningClient.input;
import static unnamed.RunningClient.onEdt;
import static unnamed.RunningClient.type;
import static unnamed.RunningClient.view;
import static unnamed.RunningClient.waitFor;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys, mouse, lock LEDs, on-screen keyboard, sync mode, hotkeys and another user's KVM against the stand-in device; the sorted int map. */
public class KeyboardTest {
	@BeforeClass
	public static void startClient() throws Exception {
		// One client serves every test in the class, so the tests share its state.
		RunningClient.start();
	}

	private static void command(String name) throws Exception {
		// Runs a toolbar command by its action name, as its button would, on the event thread.
		CursorWindow toolbar = client.mainFrame.floatingToolbar;
		onEdt(() -> toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, name)));
	}

	@Test
	public void typedKeyReachesTheDeviceAsThatKey() throws Exception {
		int mark = input.said.size();
		type(view, KeyEvent.VK_A);
		expect(mark, "key press 1C (A)", "key release 1C (A)");
	}

	@Test
	public void clickReachesTheDeviceAtTheScaledRemotePoint() throws Exception {
		command("Zoom50");
		try {
			client.inputHandler.calibrated = false;
			// the first release in the view tells where the remote pointer is
			dispatch(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, 50, 40, 1, false, MouseEvent.BUTTON1));
			int mark = input.said.size();
			dispatch(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 100, 80, 0, false));
			click(view, 100, 80);
			// At Zoom50 the view point (100, 80) reaches the device doubled, as (200, 160).
			expect(mark, "mouse to (200, 160)", "mouse left button down at (200, 160)", "mouse left button up at (200, 160)");
		} finally {
			// Back to 100% so later tests see unscaled points.
			command("Zoom100");
		}
	}

	@Test
	public void ctrlAltDelFromTheToolbar() throws Exception {
		int mark = input.said.size();
		command("CADCmd");
		// Ctrl, Alt and Delete go down in that order and come up in reverse.
		expect(mark, "key press 14 (Left Ctrl)", "key press 11 (Left Alt)", "key press E0 71 (Delete)", "key release E0 71 (Delete)",
				"key release 11 (Left Alt)", "key release 14 (Left Ctrl)");
	}

	@Test
	public void toolbarStaysUpWhileThePointerIsOnAnyOfItsButtons() throws Exception {
		AutoHidePanel hider = AutoHidePanel.getInstance();
		onEdt(hider::show);
		// the pointer leaves the toolbar for the view, then comes back onto Exit
		dispatch(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 5, view.getHeight() - 5, 0, false));
		dispatch(new MouseEvent(find(client.mainFrame.floatingToolbar, JButton.class, "Exit"), MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
		// Two and a half seconds with the pointer on a button must leave the toolbar shown.
		Thread.sleep(2500);
		assertTrue(hider.isShown());
	}

	@Test
	public void onScreenKeyReachesTheDevice() throws Exception {
		command("SoftkeyCmd");
		int mark = input.said.size();
		// The point (60, 120) in the keyboard panel lands on its A key; onShow(false) is called
		// afterwards so later tests run without the keyboard.
		click(OnScreenKeyboard.getInstance().panel, 60, 120);
		expect(mark, "key press 1C (A)", "key release 1C (A)");
		onEdt(() -> OnScreenKeyboard.getInstance().onShow(false));
	}

	@Test
	public void lockLedFollowsTheDevice() throws Exception {
		KeyLockPanel leds = client.mainFrame.floatingToolbar.lockLeds;
		boolean caps = leds.capsLock;
		int mark = input.said.size();
		// Component 1 of the LED panel is the Caps Lock one; clicking it sends the key, and the
		// test then waits for the LED to flip from the device's reported state.
		dispatch(new MouseEvent(leds.getComponent(1), MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		expect(mark, "key press 58 (Caps Lock)", "key release 58 (Caps Lock)");
		waitFor("Caps Lock LED change", () -> leds.capsLock != caps);
	}

	@Test
	public void syncModeGoesToTheDeviceWhoseReportTheToolbarShows() throws Exception {
		// mouseSyncMode is private, so reflection reads it.
		Field mode = CursorWindow.class.getDeclaredField("mouseSyncMode");
		mode.setAccessible(true);
		// the toolbar starts at 0: the 1 is the device's report
		assertEquals(1, mode.getInt(client.mainFrame.floatingToolbar));
		int mark = input.said.size();
		command("ManualMS");
		expect(mark, "mouse sync mode 2 (Manual)", "mouse sync mode reported: 2");
		// Setting Automatic again restores the mode the other tests expect.
		command("AutomaticMS");
	}

	@Test
	public void hotkeyRunsItsAction() throws Exception {
		// Hotkey 3 is turned on for this test. Typing F8, F7, F6 runs it, which clears calibrated,
		// and none of those three keys reach the device while the following A does.
		Channel adjustMouse = (Channel) ShortcutSettings.getInstance().getLocalHotkeys().get(3);
		onEdt(() -> adjustMouse.setLevel(1, true));
		try {
			client.inputHandler.calibrated = true;
			int mark = input.said.size();
			type(view, KeyEvent.VK_F8, KeyEvent.VK_F7, KeyEvent.VK_F6, KeyEvent.VK_A);
			List<String> said = expect(mark, "key press 1C (A)");
			assertFalse(client.inputHandler.calibrated);
			assertFalse(said.toString(), said.toString().matches(".*\\((F8|F7|F6)\\).*"));
		} finally {
			onEdt(() -> adjustMouse.setLevel(0, true));
		}
	}

	@Test
	public void anotherUsersKvmKeepsOurKeysFromTheDeviceUntilReleased() throws Exception {
		// The other client runs this class's main in a separate JVM with the same user.home and
		// logs in as administrator; its output is discarded.
		Process holder = TalkTest.client("-Duser.home=" + System.getProperty("user.home"), "unnamed.KeyboardTest", "127.0.0.1",
				String.valueOf(RunningClient.device.port()), "administrator", "password").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			MessageOSD board = client.mainFrame.messageOsd;
			waitFor("the other user's KVM", () -> "No Access".equals(board.kvmButton.getToolTipText()));
			int mark = input.said.size();
			type(view, KeyEvent.VK_A);
			expect(mark, "key press 1C (A) dropped: user 2 (administrator) holds KVM", "key release 1C (A) dropped: user 2 (administrator) holds KVM");
			// A newline on its input makes the other client release KVM.
			holder.getOutputStream().write('\n');
			holder.getOutputStream().flush();
			waitFor("the release", board.kvmButton::isEnabled);
			// the pointer comes back into the view from elsewhere
			onEdt(KeyboardFocusManager.getCurrentKeyboardFocusManager()::clearGlobalFocusOwner);
			dispatch(new MouseEvent(view, MouseEvent.MOUSE_ENTERED, 0, 0, 10, 10, 0, false));
			// Entering the view while nothing holds the focus gives the view the focus back, after
			// which keys reach the device again.
			waitFor("the view's focus", view::isFocusOwner);
			mark = input.said.size();
			type(view, KeyEvent.VK_A);
			expect(mark, "key press 1C (A)", "key release 1C (A)");
		} finally {
			holder.destroy();
		}
	}

	/** Another user's client, in a JVM of its own: its board occupies KVM, and releases it at a line on its input. */
	public static void main(String[] args) throws Exception {
		RunningClient.launch(args);
		// Waits until the board knows its user and offers the KVM button.
		waitFor("the board", () -> ClientApplet.getInstance() != null && ClientApplet.getInstance().mainFrame != null
				&& ClientApplet.getInstance().mainFrame.messageOsd != null && ClientApplet.getInstance().mainFrame.messageOsd.getCurrentUser() != null
				&& ClientApplet.getInstance().mainFrame.messageOsd.kvmButton.isEnabled());
		MessageOSD board = ClientApplet.getInstance().mainFrame.messageOsd;
		// The click takes KVM; the button being selected and enabled again marks it held.
		SwingUtilities.invokeAndWait(board.kvmButton::doClick);
		waitFor("the KVM", () -> board.kvmButton.isEnabled() && board.kvmButton.isSelected());
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		SwingUtilities.invokeAndWait(board.kvmButton::doClick);
		// Blocks again after the release so the process keeps running until the parent destroys
		// it.
		System.in.read();
	}

	@Test
	public void substituteAltKeyGoesAsAlt() throws Exception {
		int mark = input.said.size();
		// F12 reaches the device as Left Alt.
		type(view, KeyEvent.VK_F12);
		expect(mark, "key press 11 (Left Alt)", "key release 11 (Left Alt)");
	}

	@Test
	public void japaneseAndBritishKeysAreRemapped() {
		KeyEvent halfWidth = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_HALF_WIDTH, KeyEvent.CHAR_UNDEFINED);
		// 1: the press goes as a release and the release as a press
		assertEquals(1, KeyboardLayoutMapper.remapKey(halfWidth, Locale.JAPAN));
		// remapKey changes the event's key code in place. Half-width becomes back quote under
		// Japan, # becomes backslash under the UK with result 0, and a numpad End becomes Numpad
		// 1.
		assertEquals(KeyEvent.VK_BACK_QUOTE, halfWidth.getKeyCode());
		KeyEvent hash = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMBER_SIGN, '#');
		assertEquals(0, KeyboardLayoutMapper.remapKey(hash, Locale.UK));
		assertEquals(KeyEvent.VK_BACK_SLASH, hash.getKeyCode());
		KeyEvent end = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_NUMPAD);
		KeyboardLayoutMapper.remapKey(end, Locale.US);
		assertEquals(KeyEvent.VK_NUMPAD1, end.getKeyCode());
	}

	@Test
	public void insertBelowKeepsEachValueWithItsKey() {
		SortedIntMap map = new SortedIntMap();
		map.put(30, 3);
		map.put(40, 4);
		// Inserting key 10 below 30 and 40 moves their entries up, and each must keep its value.
		map.insert(10);
		assertEquals(3, map.valueAt(map.indexOfKey(30)));
		assertEquals(4, map.valueAt(map.indexOfKey(40)));
	}

	@Test
	public void putAfterInsertGrewTheMap() {
		SortedIntMap map = new SortedIntMap();
		for (int key = 1; key <= 11; key++) {
			// Eleven inserts fill the map before the put of key 12, which must still store and
			// find its value.
			map.insert(key);
		}
		map.put(12, 7);
		assertEquals(7, map.valueAt(map.indexOfKey(12)));
	}

	@Test
	public void zoomLevelsScaleViewPoints() {
		try {
			// Level 4 maps 100 to 400, level 2 maps 75 to 100, and level 5 leaves 100 as it is.
			ScaleHelper.setZoomLevel(4);
			assertEquals(400, ScaleHelper.toScaledX(100));
			ScaleHelper.setZoomLevel(2);
			assertEquals(100, ScaleHelper.toScaledY(75));
			ScaleHelper.setZoomLevel(5);
			assertEquals(100, ScaleHelper.toScaledX(100));
		} finally {
			// The zoom level is static, so it goes back to the session's level.
			ScaleHelper.setZoomLevel(client.screen.frameStore.zoomLevel);
		}
	}
}
