/*
 * Drives the Video Settings and Customize Control Panel dialogs of the client that RunningClient
 * keeps running, using Swing calls on the event thread. It then checks the device's reports,
 * screen pixels and saved settings that follow. Tests that change shared static state
 * (Config.debugMode, Config.features, the toolbar's visible flags) put it back in finally blocks.
 * The last two tests work on CurveData and on a dialog built directly, with no device reply
 * needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Video Settings, Auto-Sync and Customize Control Panel, against the stand-in device. */
public class VideoSettingsTest extends RunningClient {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a private JButton field of VideoSettingsDialog by reflection, for buttons the dialog
	 * does not otherwise expose.
	 */
	private static JButton button(Object dialog, String field) throws Exception {
		Field f = VideoSettingsDialog.class.getDeclaredField(field);
		f.setAccessible(true);
		return (JButton) f.get(dialog);
	}

	@Test
	public void okSendsTheChosenQualityAndOffsetToTheDevice() throws Exception {
		screen.reports.clear();
		command("Settings");
		VideoSettingsDialog d = (VideoSettingsDialog) dialog("Video Settings");
		report("video stopped");
		SwingUtilities.invokeAndWait(() -> {
			// Slider value 12 is expected to reach the device as quality 60.
			VideoSettingsDialog.getQualitySlider(d).setValue(12);
			try {
				button(d, "leftButton").doClick();
			} catch (Exception e) {
				// The reflective lookup throws checked exceptions that a Runnable cannot declare,
				// so they are wrapped.
				throw new IllegalStateException(e);
			}
		});
		report("picture moved by 1, 0");
		SwingUtilities.invokeAndWait(() -> find(d, JButton.class, "OK").doClick());
		String settings = report("video settings");
		// Both parts must hold: the quality, and, at the very end, the offset from one left press,
		// marked applied once OK is pressed.
		assertTrue(settings, settings.contains("quality 60,") && settings.endsWith("position offset 1, 0 (applied)"));
	}

	@Test
	public void cancelRestoresTheGammaTable() throws Exception {
		// Static, so it is reset in finally even when an assertion fails.
		Config.debugMode = true;
		try {
			command("Settings");
			VideoSettingsDialog d = (VideoSettingsDialog) dialog("Video Settings");
			// a grey tile, 0x808080, darkened by "Preset 3" (gamma 0.6)
			SwingUtilities.invokeAndWait(() -> d.gammaCombo.setSelectedIndex(3));
			assertTrue(near(0x505050, pixel(850, 80)));
			SwingUtilities.invokeAndWait(() -> find(d, JButton.class, "Cancel").doClick());
			assertTrue(near(0x808080, pixel(850, 80)));
		} finally {
			Config.debugMode = false;
		}
	}

	@Test
	public void autoSyncAppliesTheStandInsReply() throws Exception {
		screen.reports.clear();
		// Taken before the command, so the 3000 ms limit below covers the whole round trip from
		// command to the closed wait dialog.
		long start = System.currentTimeMillis();
		command("AUTO_SYNC");
		report("auto-sync for 1024 x 768: answered with offset 16, 16");
		assertTrue(report("picture moved by").endsWith("to offset 16, 16"));
		// The wait dialog must first exist and then no longer be showing; a null dialog does not
		// count as finished.
		waitFor("the end of the wait", () -> VideoSettingsDialog.getWaitDialog() != null && !VideoSettingsDialog.getWaitDialog().isShowing());
		assertTrue("the answer ends the wait", System.currentTimeMillis() - start < 3000);
		// in place, the picture's white frame reaches the right edge
		waitFor("the moved picture", () -> near(0xFFFFFF, pixel(1020, 300)));
	}

	@Test
	public void arrowAfterAutoSyncMovesOnFromTheSyncedPlace() throws Exception {
		screen.reports.clear();
		command("Settings");
		VideoSettingsDialog d = (VideoSettingsDialog) dialog("Video Settings");
		report("video stopped");
		// invokeLater returns at once, so the test thread can go on reading reports while the
		// click runs on the event thread.
		SwingUtilities.invokeLater(button(d, "autoSyncButton")::doClick);
		assertTrue(report("picture moved by").endsWith("to offset 16, 16"));
		waitFor("the end of the wait", () -> VideoSettingsDialog.getWaitDialog() != null && !VideoSettingsDialog.getWaitDialog().isShowing());
		onEdt(button(d, "leftButton")::doClick);
		// one pixel on from the synced place
		String moved = report("picture moved by");
		// 17, 16 rather than 1, 0 shows that the arrow starts from the synced offset 16, 16.
		assertTrue(moved, moved.endsWith("to offset 17, 16"));
		onEdt(() -> find(d, JButton.class, "Cancel").doClick());
	}

	/**
	 * Counts dialogs that are still displayable, so not disposed, yet not visible: hidden ones
	 * that keep their native resources.
	 */
	private static int hiddenDialogs() {
		int n = 0;
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isDisplayable() && !w.isVisible()) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void autoSyncCommandLeavesNoHiddenDialog() throws Exception {
		screen.reports.clear();
		int before = hiddenDialogs();
		command("AUTO_SYNC");
		report("picture moved by");
		// The count must return to its value from before the command, so each dialog the auto-sync
		// made is disposed.
		waitFor("the hidden dialogs released", () -> hiddenDialogs() == before);
	}

	@Test
	public void customizeRowsMatchTheToolbarWithAFeatureOff() throws Exception {
		// Copied so that finally can put back the visible flags that the dialog's OK overwrites.
		boolean[] visible = client.screen.frameStore.buttonVisible.clone();
		// a build without Macro List: the toolbar has no slot for it
		Config.features[16] = false;
		try {
			// Rebuilds the toolbar with the feature off, so the check below sees the reduced
			// toolbar.
			onEdt(() -> client.mainFrame.floatingToolbar.updateToolbar(1));
			assertNull(find(client.mainFrame.floatingToolbar, JButton.class, "Configuration"));
			command("Configuration");
			JDialog d = dialog("Customize Control Panel");
			SwingUtilities.invokeAndWait(() -> {
				JList list = find(d, JList.class, null);
				// Selects the last row; the space key press below toggles it.
				list.setSelectedIndex(list.getModel().getSize() - 1);
				list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
				// A real folder, since OK refuses a path that is not a directory (see
				// invalidDirectoryIsRefused).
				find(d, JTextField.class, null).setText(tmp.getRoot().getPath());
				find(d, JButton.class, "OK").doClick();
			});
			// the last row, Customize Control Panel, shows the toolbar's button for it
			waitFor("the Customize button", () -> find(client.mainFrame.floatingToolbar, JButton.class, "Configuration") != null);
		} finally {
			Config.features[16] = true;
			System.arraycopy(visible, 0, client.screen.frameStore.buttonVisible, 0, visible.length);
			// Rebuilt after restoring, so later tests see the usual toolbar.
			onEdt(() -> client.mainFrame.floatingToolbar.updateToolbar(1));
		}
	}

	@Test
	public void customizedToolbarAndSnapshotSettingSurviveASaveAndReload() throws Exception {
		// Snapshot starts hidden, so its appearance after OK proves the change took effect.
		assertNull(find(client.mainFrame.floatingToolbar, JButton.class, "Snapshot"));
		command("Configuration");
		JDialog d = dialog("Customize Control Panel");
		SwingUtilities.invokeAndWait(() -> {
			JList list = find(d, JList.class, null);
			// Row 5 is the one whose flag is read back below as buttonVisible[5].
			list.setSelectedIndex(5);
			list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
			find(d, JTextField.class, null).setText(tmp.getRoot().getPath());
			find(d, JRadioButton.class, "JPEG").doClick();
			find(d, JButton.class, "OK").doClick();
		});
		waitFor("the new toolbar", () -> find(client.mainFrame.floatingToolbar, JButton.class, "Snapshot") != null);
		client.refreshPanels();
		// A new decoder's frameStore must hold row 5, the folder and the format; the JPEG choice
		// is stored as "JPG".
		DeviceSettings saved = new RfbFrameDecoder(client).frameStore;
		assertTrue(saved.buttonVisible[5]);
		assertEquals(tmp.getRoot().getPath(), saved.snapshotDir);
		assertEquals("JPG", saved.snapshotFormat);
	}

	@Test
	public void invalidDirectoryIsRefused() throws Exception {
		String before = client.screen.frameStore.snapshotDir;
		command("Configuration");
		JDialog d = dialog("Customize Control Panel");
		SwingUtilities.invokeAndWait(() -> find(d, JTextField.class, null).setText(tmp.getRoot().getPath() + "/none"));
		// Queued rather than waited for, so the test thread stays free to find and close the Error
		// dialog that the click opens.
		SwingUtilities.invokeLater(() -> find(d, JButton.class, "OK").doClick());
		JDialog error = dialog("Error");
		assertEquals("Invalid directory", find(error, JOptionPane.class, null).getMessage());
		SwingUtilities.invokeAndWait(() -> {
			error.dispose();
		});
		// After the error the settings dialog must still be open, and Cancel must leave
		// snapshotDir as it was.
		assertTrue(d.isShowing());
		SwingUtilities.invokeAndWait(() -> find(d, JButton.class, "Cancel").doClick());
		assertEquals(before, client.screen.frameStore.snapshotDir);
	}

	@Test
	public void curveIsInterpolatedThroughTheControlPoints() {
		int[][] points = CurveData.identityPoints();
		points[1] = new int[] { 128, 64 };
		points[2] = new int[] { 255, 255 };
		CurveData curves = new CurveData();
		curves.setCurve(0, points);
		char[] table = curves.getCurve(0);
		// The values lie on straight lines between control points: 64 is halfway to (128, 64),
		// giving 32; from (128, 64) to (255, 255), 192 gives 64 + 64 × 191 / 127 = 160.25, kept as
		// 160.
		assertEquals(32, table[64]);
		assertEquals(64, table[128]);
		assertEquals(160, table[192]);
		assertEquals(255, table[255]);
	}

	@Test
	public void networkPresetSetsQualityToleranceAndGrayscale() throws Exception {
		VideoSettingsDialog[] d = new VideoSettingsDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			// Built directly on the event thread, with fresh DeviceSettings and a frame of its
			// own, so no running dialog is involved.
			d[0] = new VideoSettingsDialog(new JFrame(), true, 0, 0, new DeviceSettings(), client);
			d[0].initComponents(false);
			d[0].networkCombo.setSelectedIndex(0);
		});
		assertEquals(20, d[0].quality);
		assertEquals(32, d[0].tolerance);
		assertTrue(d[0].grayscale);
		// Index 5 must leave the quality and the grayscale setting from index 0 unchanged.
		SwingUtilities.invokeAndWait(() -> d[0].networkCombo.setSelectedIndex(5));
		assertEquals(20, d[0].quality);
		assertTrue(d[0].grayscale);
		SwingUtilities.invokeAndWait(d[0]::dispose);
	}
}
