/*
 * Exercises the Macro dialog of one client that RunningClient starts for the whole class against
 * its device. Before each test the toolbar's Macro action opens the dialog, the test finds its
 * table and the ShortcutSettings vector shown as the user list, and switches to User Macros. Tests
 * click buttons on the event thread and then check the shared Vector, an exported .mcr file, or
 * new lines in input.said from a mark taken beforehand. The client and its settings persist
 * between tests, so oneMacro replaces the user list with one known macro. main is the second
 * process that the recording test launches with the same user.home, where the saved F10 hotkey
 * must play the macro.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.RunningClient.chooseFile;
import static unnamed.RunningClient.client;
import static unnamed.RunningClient.device;
import static unnamed.RunningClient.dialog;
import static unnamed.RunningClient.expect;
import static unnamed.RunningClient.find;
import static unnamed.RunningClient.input;
import static unnamed.RunningClient.message;
import static unnamed.RunningClient.onEdt;
import static unnamed.RunningClient.showingButton;
import static unnamed.RunningClient.type;
import static unnamed.RunningClient.view;
import static unnamed.RunningClient.waitFor;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Macro dialog: record, play, hotkeys, .mcr files and the device's system macros. */
public class MacroTest {
	/**
	 * The Macros dialog opened before each test.
	 */
	private Dialog macros;
	/**
	 * The first JTable in the Macros dialog; the tests select rows in it and send typed keys to
	 * it.
	 */
	private JTable table;
	/**
	 * The live vector behind the user list; tests read and edit it directly.
	 */
	private Vector userMacros;

	@BeforeClass
	public static void startClient() throws Exception {
		RunningClient.start();
	}

	@Before
	public void openMacros() throws Exception {
		CursorWindow toolbar = client.mainFrame.floatingToolbar;
		onEdt(() -> toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, "Macro")));
		macros = dialog("Macros");
		table = find(macros, JTable.class, null);
		userMacros = ShortcutSettings.getInstance().getRemoteHotkeys();
		press("User Macros");
	}

	private void press(String text) throws Exception {
		// showingButton finds a visible button by its text, and the click runs on the event
		// thread.
		onEdt(showingButton(macros, text)::doClick);
	}

	/**
	 * Builds one macro step. describe prints y, height and x, here the key code, the type value
	 * and the delay, and width gets the standard key location.
	 */
	private static Placement key(int keyCode, int type, int delay) {
		Placement p = new Placement();
		p.y = keyCode;
		p.width = KeyEvent.KEY_LOCATION_STANDARD;
		p.height = type;
		p.x = delay;
		return p;
	}

	/** The user list holds just this macro: B typed with its timing, hotkey F9, played with time control. */
	private Channel oneMacro() throws Exception {
		// pending holds the steps that play, messages holds the hotkey sequence.
		Channel macro = new Channel("Type B");
		macro.mode = 1;
		macro.pending.add(key(KeyEvent.VK_B, 32769, 40));
		macro.pending.add(key(KeyEvent.VK_B, 32770, 90));
		macro.messages.add(key(KeyEvent.VK_F9, 32769, 0));
		macro.messages.add(key(KeyEvent.VK_F9, 32770, 0));
		// The list is replaced and the window refreshed on the event thread so the table shows
		// only this macro.
		onEdt(() -> {
			userMacros.clear();
			userMacros.add(macro);
			client.mainFrame.floatingToolbar.macroWindow.refresh();
		});
		return macro;
	}

	/**
	 * Builds a comparable summary, e.g. "Type B mode 1 hotkey F9: 66/32769/40 66/32770/90" for
	 * oneMacro.
	 */
	private static String describe(Channel m) {
		StringBuilder s = new StringBuilder(m.name + " mode " + m.mode + " hotkey " + ShortcutSettings.describeSequence(m.messages) + ":");
		for (Object o : m.pending) {
			Placement p = (Placement) o;
			s.append(' ').append(p.y).append('/').append(p.height).append('/').append(p.x);
		}
		return s.toString();
	}

	private File export() throws Exception {
		File file = File.createTempFile("macros", ".mcr");
		// createTempFile leaves an empty file, and Export into an existing file asks for
		// confirmation, so it is removed first.
		file.delete();
		file.deleteOnExit();
		chooseFile(showingButton(macros, "Export"), "Saving Macro", file);
		// A length above 12 shows the write has begun; the extra pause lets it finish before the
		// file is read.
		waitFor("exported file", () -> file.length() > 12);
		Thread.sleep(200);
		return file;
	}

	@Test
	public void recordedMacroPlaysToTheDeviceAndIsKept() throws Exception {
		// the settings an Exit writes, from before this macro
		onEdt(client::refreshPanels);
		// With no row selected, Record adds a new macro, taken below as the vector's last element.
		onEdt(table::clearSelection);
		press("Record");
		Dialog bar = dialog("MacroKey");
		// Marks input.said so that expect only considers lines after it.
		int mark = input.said.size();
		type(view, KeyEvent.VK_X, KeyEvent.VK_Y);
		onEdt(showingButton(bar, "Done")::doClick);
		Channel recorded = (Channel) userMacros.lastElement();
		// Typing X and Y gives four steps, a press and a release for each key.
		assertEquals(4, recorded.pending.size());
		int row = userMacros.size() - 1;
		onEdt(() -> table.setRowSelectionInterval(row, row));
		press("Play");
		// nothing went to the device while recording
		assertEquals("key press 22 (X)", expect(mark, "key press 22 (X)", "key release 22 (X)", "key press 35 (Y)", "key release 35 (Y)").get(0));
		press("Set Hotkey");
		type(table, KeyEvent.VK_F10);
		// Save stores the F10 hotkey in the settings that the next run reads from the shared home.
		press("Save");
		// the next run, with the same home, ended without Exit: F10 plays the macro
		mark = input.said.size();
		// Runs this class's main in another JVM with the same user.home, host, port and account.
		Process next = TalkTest.client("-Duser.home=" + System.getProperty("user.home"), "unnamed.MacroTest", "127.0.0.1", String.valueOf(device.port()),
				"administrator", "password").start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
			// Echoes the child's output until it reports "typed F10" or its stream ends.
			for (String line = ""; line != null && !line.equals("typed F10"); line = out.readLine()) {
				System.out.println(line);
			}
			// The same four key lines must reach the device again, this time played by the hotkey.
			expect(mark, "key press 22 (X)", "key release 22 (X)", "key press 35 (Y)", "key release 35 (Y)");
		} finally {
			// destroy in finally so the child never outlives the test.
			next.destroy();
		}
	}

	/** The next run: the client as Launcher starts it; once it shows the picture, F10 is typed in its view. */
	public static void main(String[] args) throws Exception {
		// Starts the client from the host, port and account arguments.
		RunningClient.launch(args);
		try {
			waitFor("the view", () -> WindowGridPanel.getInstance() != null && WindowGridPanel.getInstance().controlView != null
					&& WindowGridPanel.getInstance().controlView.isShowing());
			Thread.sleep(1000);
			type(WindowGridPanel.getInstance().controlView, KeyEvent.VK_F10);
			System.out.println("typed F10");
			// Gives the macro time to play; the parent test destroys this process once it has seen
			// the keys, and exit in finally ends it even if waiting fails.
			Thread.sleep(30000);
		} finally {
			System.exit(0);
		}
	}

	@Test
	public void exportThenImportGivesTheSameMacros() throws Exception {
		// Captured before export so the imported copy can be compared field by field.
		String before = describe(oneMacro());
		File file = export();
		// Cleared so the imported macro is the only entry afterwards.
		onEdt(userMacros::clear);
		chooseFile(showingButton(macros, "Import"), "Importing Macros", file);
		Dialog choose = dialog("Import Macro");
		onEdt(showingButton(choose, "Add")::doClick);
		assertEquals(1, userMacros.size());
		assertEquals(before, describe((Channel) userMacros.get(0)));
	}

	@Test
	public void exportToANameWithoutTheExtensionAsksBeforeReplacingItsFile() throws Exception {
		oneMacro();
		File file = File.createTempFile("macros", ".mcr");
		file.deleteOnExit();
		Files.write(file.toPath(), "kept".getBytes());
		String path = file.getPath();
		// Drops the last four characters, ".mcr", so Export adds the extension again and meets the
		// existing file; the file must keep "kept".
		chooseFile(showingButton(macros, "Export"), "Saving Macro", new File(path.substring(0, path.length() - 4)));
		assertTrue(message("Confirm").startsWith(path + " already exits."));
		assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void corruptedMacroFileIsRefused() throws Exception {
		oneMacro();
		File file = export();
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Changes one content byte without updating the checksum stored in the last four bytes, so
		// import must refuse it and leave the single macro.
		bytes[bytes.length - 9]++;
		Files.write(file.toPath(), bytes);
		chooseFile(showingButton(macros, "Import"), "Importing Macros", file);
		assertEquals("File format error", message("error"));
		assertEquals(1, userMacros.size());
	}

	@Test
	public void checksumCountsEachByteUnsigned() throws Exception {
		oneMacro();
		File file = export();
		byte[] bytes = Files.readAllBytes(file.toPath());
		// the name "Type B" is UTF-16 after a 2-byte mark and the ints version, magic, count, mode, length
		bytes[20 + 2 + 1] = (byte) 0xD4;
		// Adds 0xD4 - 'T' = 212 - 84 = 128 to the trailing checksum. Summed as a signed byte, 0xD4
		// would count as -44 and the file would be refused, so a successful import shows each byte
		// counts unsigned.
		ByteBuffer.wrap(bytes).putInt(bytes.length - 4, ByteBuffer.wrap(bytes).getInt(bytes.length - 4) + 0xD4 - 'T');
		Files.write(file.toPath(), bytes);
		onEdt(userMacros::clear);
		chooseFile(showingButton(macros, "Import"), "Importing Macros", file);
		onEdt(showingButton(dialog("Import Macro"), "Add")::doClick);
		assertEquals("\u00d4ype B", ((Channel) userMacros.get(0)).name);
	}

	@Test
	public void conflictingHotkeyIsRefused() throws Exception {
		Channel macro = oneMacro();
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		press("Set Hotkey");
		type(table, KeyEvent.VK_F2);
		// invokeLater leaves the test thread free to read the error message that the click shows.
		javax.swing.SwingUtilities.invokeLater(showingButton(macros, "Save")::doClick);
		assertTrue(message("Error").endsWith("F2 conflict with others"));
		// The conflicting capture clears the hotkey; Cancel must then bring F9 back.
		waitFor("cleared hotkey", macro.messages::isEmpty);
		press("Cancel");
		assertEquals("F9", ShortcutSettings.describeSequence(macro.messages));
	}

	@Test
	public void switchingToTheHotkeysEndsAHotkeyCapture() throws Exception {
		Channel macro = oneMacro();
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		press("Set Hotkey");
		press("Hotkeys");
		// F11 typed after switching lists must not become this macro's hotkey.
		type(table, KeyEvent.VK_F11);
		assertEquals("F9", ShortcutSettings.describeSequence(macro.messages));
	}

	@Test
	public void hotkeyListHidesClearWhenNoCaptureRuns() throws Exception {
		press("Hotkeys");
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		press("Set Hotkey");
		type(table, KeyEvent.VK_F9);
		press("Cancel");
		// showingButton returns null when no such button is visible.
		assertNull(showingButton(macros, "Clear"));
	}

	@Test
	public void cancelInTheEditorShownDuringRecordingKeepsTheMacro() throws Exception {
		Channel macro = oneMacro();
		String before = describe(macro);
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		press("Record");
		Dialog bar = dialog("MacroKey");
		type(view, KeyEvent.VK_X);
		// Show opens the editor mid-recording; its Cancel must leave the selected macro as it was.
		onEdt(showingButton(bar, "Show")::doClick);
		press("Cancel");
		assertEquals(before, describe((Channel) userMacros.get(0)));
	}

	@Test
	public void moveKeepsEachReleaseAfterItsPress() throws Exception {
		Channel macro = oneMacro();
		// Steps are now B, B, C, C at indexes 0 to 3, each key with its two type values.
		macro.pending.add(key(KeyEvent.VK_C, 32769, 0));
		macro.pending.add(key(KeyEvent.VK_C, 32770, 0));
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		press("Edit");
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		// Moving row 1, B's second step, above its own first step is refused, so index 0 keeps
		// 32769.
		press("Move Up");
		assertEquals(32769, ((Placement) macro.pending.get(0)).height);
		onEdt(() -> table.setRowSelectionInterval(2, 2));
		// Row 2, C's first step, can move up past B's second step, so C lands at index 1.
		press("Move Up");
		assertEquals(KeyEvent.VK_C, ((Placement) macro.pending.get(1)).y);
		press("Save");
	}

	@Test
	public void systemMacrosGoToTheDeviceAndComeBack() throws Exception {
		press("System Macros");
		Vector system = ShortcutSettings.getInstance().getPresetHotkeys();
		// The system list is the device's copy, so the test waits until it is empty.
		waitFor("empty list of system macros", system::isEmpty);
		onEdt(table::clearSelection);
		press("Record");
		Dialog bar = dialog("MacroKey");
		type(view, KeyEvent.VK_Z);
		onEdt(showingButton(bar, "Done")::doClick);
		// Recording on the empty system list puts the new macro first.
		String name = ((Channel) system.get(0)).name;
		int mark = input.said.size();
		// Leaving the system list sends it to the device, which reports the macro as a "kept" line
		// with its two Z steps.
		press("User Macros");
		waitFor("system macro kept by the device", () -> input.said.subList(mark, input.said.size()).stream()
				.anyMatch(l -> l.startsWith("system macro \"" + name + "\" kept, the last") && l.endsWith(": Z down, Z up")));
		press("System Macros");
		waitFor("system macro back from the device", () -> system.size() == 1 && ((Channel) system.get(0)).name.equals(name) && ((Channel) system.get(0)).pending.size() == 2);
		ServerLink link = client.connection.link;
		// At least one of the first two session-id bytes must be non-zero.
		assertTrue(link.sessionId[0] != 0 || link.sessionId[1] != 0);
		press("Hotkeys");
	}

	@Test
	public void longSystemMacroGoesToTheDeviceWhole() throws Exception {
		press("System Macros");
		onEdt(table::clearSelection);
		press("Record");
		Dialog bar = dialog("MacroKey");
		// 160 keys cycling from A to Z, each typed as a press and a release.
		for (int i = 0; i < 160; i++) {
			type(view, KeyEvent.VK_A + i % 26);
		}
		onEdt(showingButton(bar, "Done")::doClick);
		Vector system = ShortcutSettings.getInstance().getPresetHotkeys();
		String name = ((Channel) system.lastElement()).name;
		int mark = input.said.size();
		press("User Macros");
		waitFor("long system macro kept by the device", () -> input.said.subList(mark, input.said.size()).stream()
				.anyMatch(l -> l.startsWith("system macro \"" + name + "\" kept, the last") && l.length() - l.replace(" up", "").length() == 160 * 3));
	}
}
