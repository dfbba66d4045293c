/*
 * Drives device requests from FileRequests.INSTANCE against the logged-in client and answers the
 * dialogs they raise. A file or folder is picked in a JFileChooser, or a JOptionPane is
 * acknowledged or closed, and the test then checks what the request's future completes with or
 * what lands on disk. Two tests call FileTransfer directly: one reads its frames from a local
 * ServerSocket, the other invokes its private format checks by reflection.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FileRequests;

/** The device's file and session requests, against the whole client logged in to the stand-in (needs a display). */
public class DeviceFileRequestsTest extends RunningClient {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final FileRequests device = FileRequests.INSTANCE;

	/** Waits for a showing dialog that holds a T and answers it on the event thread. */
	private static <T extends Component> T answer(Class<T> type, Consumer<T> answer) throws Exception {
		// found is filled inside the waitFor predicate as a side effect, so after the wait it
		// holds the component from the dialog that made the wait succeed.
		Object[] found = new Object[1];
		waitFor("dialog with a " + type.getSimpleName(), () -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w instanceof JDialog && w.isShowing() && (found[0] = find(((JDialog) w).getContentPane(), type, null)) != null));
		T t = type.cast(found[0]);
		SwingUtilities.invokeAndWait(() -> answer.accept(t));
		return t;
	}

	private static File file(String name, String head, int randomBytes) throws Exception {
		// The head's characters become the first bytes and the rest are filled with (byte)(i *
		// 31), so the content is the same on every run.
		byte[] data = Arrays.copyOf(head.getBytes(), head.length() + randomBytes);
		for (int i = head.length(); i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static Consumer<JFileChooser> choose(File f) {
		return c -> {
			c.setSelectedFile(f);
			c.approveSelection();
		};
	}

	@Test
	public void chosenFileReachesTheDeviceWhole() throws Exception {
		// The file starts with "90" and is 3002 bytes long, and open(1, 0) completes with the
		// bytes the device received.
		File f = file("firmware.bin", "90", 3000);
		CompletableFuture<byte[]> received = device.open(1, 0);
		answer(JFileChooser.class, choose(f));
		assertArrayEquals(Files.readAllBytes(f.toPath()), received.get(10, SECONDS));
	}

	@Test
	public void folderTheDeviceAsksForIsReportedWithItsComputedSize() throws Exception {
		File dir = tmp.newFolder("asked");
		try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big.dat"), "rw")) {
			big.setLength(6000000);
		}
		// The 6,000,000-byte file is sized by length only, and the reported size is read as a
		// big-endian signed number: 6,000,000 × 1.3 = 7,800,000.
		CompletableFuture<byte[]> size = device.open(2, 2);
		answer(JFileChooser.class, choose(dir));
		// 130% of the folder's contents
		assertEquals(7800000, new java.math.BigInteger(size.get(10, SECONDS)).longValue());
	}

	@Test
	public void fileOfTheWrongFormatIsRefused() throws Exception {
		File f = file("config.bin", "CFG1", 10);
		CompletableFuture<byte[]> received = device.open(3, 0);
		answer(JFileChooser.class, choose(f));
		// A file starting with CFG1 is refused with an error dialog that names its path, and the
		// request completes with null.
		JOptionPane error = answer(JOptionPane.class, p -> p.setValue("OK"));
		assertEquals(f + " format error.\n", error.getMessage());
		assertNull(received.get(10, SECONDS));
	}

	@Test
	public void fileTheDeviceSendsIsSavedWithItsContent() throws Exception {
		File f = new File(tmp.getRoot(), "report.txt");
		byte[] content = new byte[2500];
		Arrays.fill(content, (byte) 'r');
		CompletableFuture<byte[]> sent = device.save("report.txt", content);
		answer(JFileChooser.class, choose(f));
		assertNotNull(sent.get(10, SECONDS));
		// The file may still be shorter than the content when the future completes, so the test
		// polls up to 100 × 50 ms for its length.
		for (int i = 0; i < 100 && f.length() < content.length; i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void closingTheReplaceQuestionKeepsTheFileAndTellsTheDevice() throws Exception {
		File f = file("kept.txt", "old content", 0);
		CompletableFuture<byte[]> sent = device.save("kept.txt", "new content".getBytes());
		answer(JFileChooser.class, choose(f));
		// the question's window closed as its title bar's close button does
		answer(JOptionPane.class, p -> {
			Window w = SwingUtilities.getWindowAncestor(p);
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		});
		// Closing the question counts as a refusal: the request completes with null and the file
		// keeps its old content.
		assertNull(sent.get(10, SECONDS));
		assertEquals("old content", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void extraSessionIsOpenedWithItsKeysAndReported() throws Exception {
		assertTrue(device.openSession().get(10, SECONDS));
	}

	@Test
	public void textIsUploadedAsGlyphBitmaps() throws Exception {
		List<byte[]> glyphs = device.text("\u0251").get(10, SECONDS);
		assertEquals(1, glyphs.size());
		byte[] g = glyphs.get(0);
		// The glyph record starts with the character's code as two big-endian bytes, 0x02 0x51,
		// then 13 and 0, and the next 32 bytes must not be all zero.
		assertArrayEquals(new byte[] { 0x02, 0x51, 13, 0 }, Arrays.copyOf(g, 4));
		assertFalse(Arrays.equals(new byte[32], Arrays.copyOfRange(g, 4, 36)));
	}

	/** Reads frames [len lo][0xD0 | len >> 8][len][opcode][id 2](zero)[last][data] of the given sizes. */
	private static byte[] readChunks(DataInputStream in, int opcode, int head, int... sizes) throws Exception {
		// Each frame's length takes 11 bits: b0 holds bits 0 to 7, and b1's low three bits hold
		// bits 8 to 10 under the 0xD0 mark in its top five bits. For 1024 data bytes and a 7-byte
		// head, 1031 = 0x407 gives b0 0x07 and b1 0xD4.
		byte[] all = new byte[0];
		for (int i = 0; i < sizes.length; i++) {
			int b0 = in.read(), b1 = in.read();
			assertEquals(0xD0, b1 & 0xF8);
			byte[] body = new byte[b0 | (b1 & 7) << 8];
			in.readFully(body);
			assertEquals(sizes[i] + head, body.length);
			assertEquals(opcode, body[2] & 0xFF);
			// The byte just before the data is the last-frame flag, 1 only in the final frame.
			assertEquals(i == sizes.length - 1 ? 1 : 0, body[head - 1]);
			all = Arrays.copyOf(all, all.length + sizes[i]);
			System.arraycopy(body, head, all, all.length - sizes[i], sizes[i]);
		}
		return all;
	}

	@Test
	public void fileDataGoesInChunksOfAtMost1024WithTheLastFlagged() throws Exception {
		File f = file("data.bin", "", 2500);
		byte[] data = Files.readAllBytes(f.toPath());
		try (ServerSocket server = new ServerSocket(0)) {
			FileTransfer transfer = new FileTransfer();
			transfer.link = new ConnectionHolder(null, "127.0.0.1", server.getLocalPort());
			DataInputStream in = new DataInputStream(server.accept().getInputStream());
			transfer.sendFileChunks(new byte[] { 0, 9 }, data, data.length);
			// The 2500 bytes split as 1024 + 1024 + 452. sendFileChunks uses opcode 53 with a
			// 7-byte head, and ChunkSender uses opcode 50 with a 6-byte head, both with the id 0,
			// 9.
			assertArrayEquals(data, readChunks(in, 53, 7, 1024, 1024, 452));
			new ChunkSender(transfer, new RandomAccessFile(f, "r"), new byte[] { 0, 9 }).start();
			assertArrayEquals(data, readChunks(in, 50, 6, 1024, 1024, 452));
			transfer.link.close();
		}
	}

	private static boolean check(String name, String head, long length) throws Exception {
		// The file name joins method, head and length so repeated calls get distinct files in the
		// class-wide folder; the private static method is invoked with a null receiver.
		File f = file(name + head + length, head, 0);
		Method m = FileTransfer.class.getDeclaredMethod(name, File.class, RandomAccessFile.class);
		m.setAccessible(true);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(length);
			return (Boolean) m.invoke(null, f, raf);
		}
	}

	@Test
	public void formatChecksWantTheMarkAndAtMost10MiB() throws Exception {
		// 10485760 is 10 MiB, the largest length accepted; one more byte fails, as does a wrong
		// mark.
		assertTrue(check("hasMagic90", "90", 10485760L));
		assertFalse(check("hasMagic90", "90", 10485761L));
		assertFalse(check("hasMagic90", "09", 2));
		assertTrue(check("hasMagicCFG0", "CFG0", 4));
		assertFalse(check("hasMagicCFG0", "CFG9", 4));
	}
}
