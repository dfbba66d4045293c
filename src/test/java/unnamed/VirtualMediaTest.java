/*
 * Mounts media through VirtualMediaDialog.mountDevices on a logged-in ClientApplet and checks what
 * VirtualMediaDevice reports reading. startDeviceAndLogIn leaves only that handler in
 * StandInDevice.HANDLERS, starts the device and logs in through private members by reflection. It
 * then sends the handshake and starts the receive loop. stop puts the saved handlers back and
 * closes both ends. reportWith consumes report lines in order, so a test's checks must follow the
 * order in which the device reports. The last two tests expect a message dialog and a false
 * result, which refusedMount collects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MessageHandler;
import stubs.StandInDevice;
import stubs.VirtualMediaDevice;

/** The Virtual Media dialog's Mount against the stand-in device, which reads the media it is given. */
public class VirtualMediaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDevice device;
	private ClientApplet client;

	/** The stand-in's virtual media part alone: the other parts' messages need the client's window. */
	private final VirtualMediaDevice media = new VirtualMediaDevice();
	/**
	 * Copied when the instance is made, before a test changes the shared list, so stop can restore
	 * it.
	 */
	private final List<MessageHandler> otherParts = new ArrayList<>(StandInDevice.HANDLERS);

	private VirtualMediaDevice startDeviceAndLogIn() throws Exception {
		// The list is static and shared, so it is replaced for this test and restored in stop.
		StandInDevice.HANDLERS.clear();
		StandInDevice.HANDLERS.add(media);
		device = new StandInDevice(0, "administrator", "password");
		new Thread(device::serve).start();
		client = new ClientApplet();
		client.connection = new ConnectionHolder(client, "127.0.0.1", device.port());
		set("keyCipher", new LoginCipher());
		set("clientKey", new byte[12]);
		// loginWithCredentials is private, so it is called by reflection; keyCipher and clientKey,
		// set just above, must be in place first.
		Method login = ClientApplet.class.getDeclaredMethod("loginWithCredentials", String.class, String.class);
		login.setAccessible(true);
		assertTrue((Boolean) login.invoke(client, "administrator", "password"));
		client.fileTransfer = new FileTransfer();
		client.fileTransfer.link = client.connection;
		client.fileTransfer.timeZoneInfo = new byte[2];
		client.fileTransfer.extraInfo = new byte[2];
		// DeviceSession reads the handshake before it calls any handler's started, so the
		// handshake is sent before the receive loop starts.
		client.fileTransfer.sendHandshake();
		client.connection.connection.setCodecs(client.packetEncoder, client.sessionCipher);
		client.receiveLoop = new ByteWriter();
		new Thread(client.receiveLoop::run).start();
		// as after a real login, the device's USB settings (and session id) come before any mount
		for (int i = 0; i < 100 && client.receiveLoop.config.vendorId == 0; i++)
			Thread.sleep(50);
		return media;
	}

	private void set(String name, Object value) throws Exception {
		Field f = ClientApplet.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(client, value);
	}

	@After
	public void stop() throws Exception {
		StandInDevice.HANDLERS.clear();
		StandInDevice.HANDLERS.addAll(otherParts);
		// client is null when a test never logged in, as in overlappingWritablePathsAreRefused,
		// and then there is nothing to close.
		if (client != null) {
			client.stopped = true;
			client.connection.connection.disconnect();
			device.close();
		}
	}

	/**
	 * In these tests deviceType 0 is used for image files and 1 for folders; write sets both
	 * writeMode and writable.
	 */
	private static ItemInfo row(int deviceType, String path, boolean write) {
		ItemInfo row = new ItemInfo();
		row.deviceType = deviceType;
		row.label = path;
		row.writeMode = write ? 1 : 0;
		row.writable = write;
		return row;
	}

	private static String reportWith(VirtualMediaDevice media, String part) throws InterruptedException {
		// Waits up to 15 s for each line and drops lines that do not match, so a later call cannot
		// find them.
		for (String line; (line = media.reports.poll(15, TimeUnit.SECONDS)) != null;) {
			if (line.contains(part)) {
				return line;
			}
		}
		throw new AssertionError("the stand-in never reported " + part);
	}

	@Test
	public void mountedIsoShowsItsLabelToTheDevice() throws Exception {
		byte[] iso = new byte[18 * 2048];
		// ISO 9660 layout: sector 16 holds the primary volume descriptor (type 1) and sector 17
		// the terminator (type 255), each with "CD001" and version 1 from byte 1.
		iso[16 * 2048] = 1;
		iso[17 * 2048] = (byte) 0xFF;
		for (int at : new int[] { 16 * 2048, 17 * 2048 })
			System.arraycopy("CD001\1".getBytes("US-ASCII"), 0, iso, at + 1, 6);
		// The volume identifier takes 32 bytes at offset 40, padded with spaces.
		System.arraycopy(String.format("%-32s", "TEST_DISC").getBytes("US-ASCII"), 0, iso, 16 * 2048 + 40, 32);
		File image = tmp.newFile("test.iso");
		Files.write(image.toPath(), iso);
		VirtualMediaDevice media = startDeviceAndLogIn();
		VirtualMediaDialog dialog = new VirtualMediaDialog(null);
		dialog.entries.add(row(0, image.getPath(), false));
		assertTrue(VirtualMediaDialog.mountDevices(dialog));
		// 18 sectors of 2048 bytes, read-only because write is false; this is reported before the
		// label.
		assertTrue(reportWith(media, "blocks of").endsWith(": 18 blocks of 2048 bytes, read-only"));
		assertTrue(reportWith(media, "label").endsWith("label \"TEST_DISC\""));
	}

	@Test
	public void mountedFolderShowsItsFilesToTheDevice() throws Exception {
		File dir = tmp.newFolder("share");
		Files.write(new File(dir, "notes.txt").toPath(), "first line\nsecond line\n".getBytes("US-ASCII"));
		Files.write(new File(dir, "Shopping list.txt").toPath(), "milk\n".getBytes("US-ASCII"));
		VirtualMediaDevice media = startDeviceAndLogIn();
		VirtualMediaDialog dialog = new VirtualMediaDialog(null);
		dialog.entries.add(row(1, dir.getPath(), false));
		assertTrue(VirtualMediaDialog.mountDevices(dialog));
		String names = reportWith(media, "root directory");
		// 23 and 5 are the byte counts of the two texts.
		assertTrue(names, names.contains("notes.txt (23 bytes)") && names.contains("Shopping list.txt (5 bytes)"));
		String content = reportWith(media, "begins");
		// Either file may be read first, so either content line is accepted.
		assertTrue(content, content.endsWith("begins \"first line\\nsecond line\\n\"") || content.endsWith("Shopping list.txt begins \"milk\\n\""));
	}

	@Test
	public void fileTheDeviceChangedInAWritableFolderIsWrittenBackWhenTheSessionEnds() throws Exception {
		File dir = tmp.newFolder("rw");
		File notes = new File(dir, "notes.txt");
		// 2500 lines of 16 bytes make 40000 bytes: two 32 KiB clusters, the second only partly
		// used.
		byte[] text = "a line of notes\n".repeat(2500).getBytes("US-ASCII"), expected = text.clone();
		Files.write(notes.toPath(), text);
		VirtualMediaDevice media = startDeviceAndLogIn();
		VirtualMediaDialog dialog = new VirtualMediaDialog(null);
		dialog.entries.add(row(1, dir.getPath(), true));
		assertTrue(VirtualMediaDialog.mountDevices(dialog));
		reportWith(media, "changed file notes.txt");
		// The file is checked only after eject, since the changes are written back when the
		// session ends.
		media.eject();
		// the stand-in wrote the first of the file's two 32 KiB clusters; the second stays
		System.arraycopy("stand-in device changed this file; ".repeat(1000).getBytes("US-ASCII"), 0, expected, 0, 32768);
		// Polls for up to 10 s (100 × 100 ms), since the write-back may finish after eject
		// returns.
		for (int tries = 0; tries < 100 && !Arrays.equals(expected, Files.readAllBytes(notes.toPath())); tries++)
			Thread.sleep(100);
		assertArrayEquals(expected, Files.readAllBytes(notes.toPath()));
	}

	@Test
	public void overlappingWritablePathsAreRefused() throws Exception {
		File dir = tmp.newFolder("share");
		VirtualMediaDialog dialog = new VirtualMediaDialog(null);
		dialog.entries.add(row(1, dir.getPath(), true));
		dialog.entries.add(row(1, new File(dir, "inner").getPath(), true));
		// Read before the mount, so the test can check that the refusal takes no id.
		int nextId = ByteWriter.nextId;
		// No device is started here, so the refusal must come without one.
		assertEquals("Path duplicate! ", refusedMount(dialog));
		assertEquals(nextId, ByteWriter.nextId);
	}

	@Test
	public void mediumThatCannotBeOpenedIsReportedAndTheDialogStays() throws Exception {
		// The file is never created, so opening it fails.
		File gone = new File(tmp.getRoot(), "moved away.iso");
		startDeviceAndLogIn();
		VirtualMediaDialog dialog = new VirtualMediaDialog(null);
		dialog.entries.add(row(0, gone.getPath(), false));
		assertEquals("Mount failed! ", refusedMount(dialog));
	}

	/** Mounts the dialog's rows on a thread of its own; the message it shows, closed, and Mount returned false. */
	private static Object refusedMount(VirtualMediaDialog dialog) throws Exception {
		// Starts as true, so a mount that never returns false fails the check.
		boolean[] mounted = { true };
		Thread mount = new Thread(() -> mounted[0] = VirtualMediaDialog.mountDevices(dialog));
		mount.start();
		JOptionPane message = null;
		// Looks for up to 10 s for a showing JDialog whose first content component is a
		// JOptionPane.
		for (int tries = 0; message == null && tries < 100; tries++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					message = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		}
		final JOptionPane shown = message;
		// Closed on the event thread; the mount thread then has 5 s to return.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown).dispose());
		mount.join(5000);
		assertFalse(mounted[0]);
		return shown.getMessage();
	}
}
