package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ScreenSource;
import stubs.VideoEncoder;

/** The remote screen: what the stand-in device sends, through the client's receive loop into the view. */
public class ScreenTest extends RunningClient {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The stand-in's picture again (a test before may have left another screen), down to its last tile. */
	private static void picture() throws Exception {
		screen.show("picture");
		waitFor("the picture", () -> client.screen.remoteWidth == ScreenSource.WIDTH && near(ScreenSource.COLOURS[2], pixel(200, 200))
				&& near(ScreenSource.COLOURS[4], pixel(1000, 740)));
	}

	/** Sends a screen message from the device: [type][body]. */
	private static void send(int type, byte... body) throws Exception {
		byte[] m = new byte[body.length + 1];
		m[0] = (byte) type;
		System.arraycopy(body, 0, m, 1, body.length);
		session.sendFrame(ByteWriter.KIND_SCREEN, m, m.length);
	}

	private static void size(int w, int h) throws Exception {
		send(ByteWriter.SCREEN_SIZE, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h);
	}

	/** One whole video payload in a single SCREEN_VIDEO piece, marked last. */
	private static void video(byte[] frame) throws Exception {
		byte[] body = new byte[frame.length + 1];
		body[0] = 1;
		System.arraycopy(frame, 0, body, 1, frame.length);
		send(ByteWriter.SCREEN_VIDEO, body);
	}

	private static int[] tiles(int w, int h, int... colours) {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++) {
			p[i] = colours[(i % w / 16 + i / w / 16) % colours.length];
		}
		return p;
	}

	@Test
	public void standInPictureIsShownInTheView() throws Exception {
		picture();
		// at offset 0 the picture sits 16 px right and down: black, then the white frame, then the tiles
		assertTrue(near(0x000000, pixel(8, 8)));
		assertTrue(near(0xFFFFFF, pixel(24, 300)));
		assertTrue(near(ScreenSource.COLOURS[0], pixel(100, 100)));
		assertTrue(near(ScreenSource.COLOURS[1], pixel(200, 100)));
		assertTrue(near(0x202020, pixel(500, 420)));
	}

	@Test
	public void textConsoleGoesIntoTheTextBuffer() throws Exception {
		screen.show("text");
		waitFor("the text screen", () -> client.screen.remoteWidth == 640);
		Field lines = TerminalScreen.class.getDeclaredField("lines");
		lines.setAccessible(true);
		waitFor("the last row", () -> {
			String[] rows = (String[]) get(lines);
			return rows[7] != null && rows[7].startsWith("C:\\>");
		});
		String[] rows = (String[]) get(lines);
		assertEquals(ScreenSource.TEXT[0], rows[0].trim());
		// "SYS" in row 6, columns 9-11, comes in reverse: a white cell
		assertTrue(near(0xFFFFFF, pixel(9 * 8 + 2, 6 * 20 + 18)));
	}

	@Test
	public void textScrollsByWholeRowsWithoutACursor() throws Exception {
		screen.show("text");
		Field lines = TerminalScreen.class.getDeclaredField("lines");
		lines.setAccessible(true);
		waitFor("the last row", () -> {
			String[] rows = (String[]) get(lines);
			return rows[7] != null && rows[7].startsWith("C:\\>");
		});
		// the cursor off (a row past the screen), one row up and one down, then a row to wait for
		send(ByteWriter.SCREEN_TEXT, new byte[] { 0x7E, 0, 0, 99 });
		send(ByteWriter.SCREEN_TEXT, new byte[] { 0x7E, 1, 1 });
		send(ByteWriter.SCREEN_TEXT, new byte[] { 0x7E, 2, 1 });
		send(ByteWriter.SCREEN_TEXT, new byte[] { 0, 23, 'o', 'k', 0, 0 });
		waitFor("the row after the scrolls", () -> ((String[]) get(lines))[23].startsWith("ok"));
		// the reverse "SYS" of row 6 is back in row 6 (y 120-139), whole, and row 5 is dark again
		assertTrue(near(0xFFFFFF, pixel(9 * 8 + 2, 6 * 20 + 18)));
		assertTrue(near(0x000000, pixel(9 * 8 + 2, 5 * 20 + 18)));
		picture();
	}

	private static Object get(Field f) {
		try {
			return f.get(TerminalScreen.getInstance());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void snapshotWritesTheViewToAFile() throws Exception {
		picture();
		client.screen.frameStore.snapshotDir = tmp.getRoot().getPath();
		client.screen.frameStore.snapshotFormat = "PNG";
		SwingUtilities.invokeAndWait(() -> client.mainFrame.floatingToolbar.actionPerformed(new java.awt.event.ActionEvent(this, 0, "Snapshot")));
		File[] files = tmp.getRoot().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".PNG"));
		BufferedImage shot = ImageIO.read(files[0]);
		assertEquals(ScreenSource.WIDTH, shot.getWidth());
		assertEquals(ScreenSource.HEIGHT, shot.getHeight());
		for (int[] p : new int[][] { { 100, 100 }, { 200, 200 }, { 24, 300 }, { 900, 700 } }) {
			assertEquals(pixel(p[0], p[1]), shot.getRGB(p[0], p[1]) & 0xFFFFFF);
		}
	}

	@Test
	public void partialUpdateChangesOnlyTheMacroblockAtItsPosition() throws Exception {
		size(64, 32);
		video(VideoEncoder.encodeAll(tiles(64, 32, 0x808080), 64, 32));
		video(VideoEncoder.encode(tiles(64, 32, 0xFFFF00), 64, 32, new int[][] { { 2, 1 } }));
		waitFor("the update", () -> near(0xFFFF00, pixel(40, 20)));
		assertTrue(near(0x808080, pixel(24, 20)));
		assertTrue(near(0x808080, pixel(40, 8)));
	}

	@Test
	public void frameWithAnotherDivisorIsDecodedWithItsTables() throws Exception {
		size(32, 16);
		video(VideoEncoder.encodeAll(tiles(32, 16, 0x808080), 32, 16));
		waitFor("the grey frame", () -> near(0x808080, pixel(8, 8)));
		// the same luma quality index, divisor 8 instead of 16
		video(VideoEncoder.encodeAll(tiles(32, 16, 0xC00000), 32, 16, 8));
		waitFor("the red frame", () -> near(0xC00000, pixel(8, 8)));
	}

	/** Bits ('0' and '1', spaces ignored) as bytes, first bit highest, and the two words the decoder reads ahead. */
	private static byte[] bits(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[(s.length() + 7) / 8 + 8];
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '1') {
				b[i / 8] |= 0x80 >> i % 8;
			}
		}
		return b;
	}

	@Test
	public void macroblockColoursInOutputModes4And5() {
		// Y0-Y3 at DC 0 (code 00, end of block 1010), then mode 4's Cb and Cr at DC 0, each after a
		// byte boundary, or mode 5's four Cb blocks, the first at DC 16 (11110 10000), and four Cr at DC 0
		String y = "001010 001010 001010 001010 ";
		String[] chroma = { "0000 0000 0000", "11110 10000 00 0000 0000 0000 0000 0000 0000 0000" };
		// mid-grey; mode 5: Cb 162 and Cr 128 on Y 128
		int[] expected = { 0x808080, 0x8275C7 };
		for (int mode = 4; mode <= 5; mode++) {
			LayerManager sink = new LayerManager(true);
			sink.getFrame(0).setBufferBounds(0, 0, 32, 16);
			JpegDecoder decoder = new JpegDecoder();
			decoder.sink = sink;
			decoder.setMode(mode);
			decoder.setQuality(50);
			decoder.decodeImage(0, 0, bits(y + chroma[mode - 4]), 0);
			BufferedImage image = (BufferedImage) sink.getFrame(0).getImage();
			assertTrue("mode " + mode, near(expected[mode - 4], image.getRGB(0, 0) & 0xFFFFFF));
			assertTrue("mode " + mode, near(expected[mode - 4], image.getRGB(15, 7) & 0xFFFFFF));
		}
	}

	@Test
	public void curveSetBeforeTheBufferFiltersAndKeepsTheRawPixels() {
		LookupImagePanel panel = new LookupImagePanel(0);
		char[] half = new char[256];
		for (int i = 0; i < half.length; i++) {
			half[i] = (char) (i / 2);
		}
		panel.setLookup(half);
		panel.setBufferBounds(0, 0, 16, 16);
		int[] grey = new int[256];
		Arrays.fill(grey, 0x808080);
		panel.writePixels(0, 0, 16, 16, grey);
		int[] read = new int[256];
		panel.readPixels(0, 0, 16, 16, read);
		assertEquals(0x808080, read[0] & 0xFFFFFF);
		assertEquals(0x404040, ((BufferedImage) panel.getImage()).getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	public void twoByteStringOfOddLengthIsMeasuredWithoutTheOddByte() {
		// FE FF: two bytes a character; 01 00 is a wide character (30 px in the large font)
		assertEquals(30, new PixelFontRenderer().measureString("\u00fe\u00ff\u0001\u0000\u0001", 2, false));
	}

	@Test
	public void zoomMenuOffersFixedOneToOne() throws Exception {
		Field f = CursorWindow.class.getDeclaredField("zoomMenu");
		f.setAccessible(true);
		JMenu zoom = (JMenu) f.get(client.mainFrame.floatingToolbar);
		JMenuItem fix = find(zoom.getPopupMenu(), JMenuItem.class, "Fix 1:1");
		assertNotNull(fix);
		onEdt(fix::doClick);
		assertEquals(5, client.screen.frameStore.zoomLevel);
		onEdt(find(zoom.getPopupMenu(), JMenuItem.class, "100%")::doClick);
		assertEquals(1, client.screen.frameStore.zoomLevel);
	}

	@Test
	public void widthNotAMultipleOf16DecodesTheLastColumn() throws Exception {
		size(40, 24);
		video(VideoEncoder.encodeAll(tiles(40, 24, 0x0000FF, 0xFFFFFF, 0xFF0000), 40, 24));
		waitFor("the last column", () -> near(0xFF0000, pixel(39, 0)));
		assertTrue(near(0x0000FF, pixel(39, 23)));
	}
}
