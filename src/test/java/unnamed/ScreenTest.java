package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Before;
import org.junit.Test;

import stubs.VideoEncoder;

/** Screen messages through the receive loop's dispatch into the view (needs a display). */
public class ScreenTest {
	private ByteWriter loop;
	private LayerManager display;

	@Before
	public void setUp() throws Exception {
		FrameBuffer.STORE[0] = File.createTempFile("settings", null);
		ClientApplet client = new ClientApplet();
		WindowGridPanel grid = new WindowGridPanel(client);
		grid.initialize();
		grid.setSize(1200, 900);
		loop = new ByteWriter();
		loop.decoder = new RfbFrameDecoder(client);
		display = grid.controlView.display;
	}

	private void screen(int type, byte[] body) {
		byte[] message = new byte[body.length + 1];
		message[0] = (byte) type;
		System.arraycopy(body, 0, message, 1, body.length);
		loop.dispatch(ByteWriter.KIND_SCREEN, message, message.length);
	}

	private void size(int w, int h) {
		screen(ByteWriter.SCREEN_SIZE, new byte[] { (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h });
	}

	/** Sends a frame in two pieces, the second marked last. */
	private void video(byte[] frame) {
		int half = frame.length / 2;
		byte[] first = new byte[half + 1];
		System.arraycopy(frame, 0, first, 1, half);
		byte[] second = new byte[frame.length - half + 1];
		second[0] = 1;
		System.arraycopy(frame, half, second, 1, frame.length - half);
		screen(ByteWriter.SCREEN_VIDEO, first);
		screen(ByteWriter.SCREEN_VIDEO, second);
	}

	private static int[] picture(int w, int h, int... colours) {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++) {
			p[i] = colours[(i % w / 16 + i / w / 16) % colours.length];
		}
		return p;
	}

	private int pixel(int x, int y) {
		return ((BufferedImage) display.getFrame(0).getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	private static void assertColour(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual) + " for " + Integer.toHexString(expected),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 6);
		}
	}

	@Test
	public void videoFrameReachesTheViewPixels() {
		size(64, 32);
		video(VideoEncoder.encodeAll(picture(64, 32, 0xFF0000, 0x00FF00, 0x0000FF), 64, 32));
		assertColour(0xFF0000, pixel(5, 5));
		assertColour(0x00FF00, pixel(21, 5));
		assertColour(0x0000FF, pixel(37, 5));
		assertColour(0x00FF00, pixel(5, 20));
	}

	@Test
	public void partialUpdateChangesOnlyTheMacroblockAtItsPosition() {
		size(64, 32);
		video(VideoEncoder.encodeAll(picture(64, 32, 0x808080), 64, 32));
		video(VideoEncoder.encode(picture(64, 32, 0xFFFF00), 64, 32, new int[][] { { 2, 1 } }));
		assertColour(0xFFFF00, pixel(40, 20));
		assertColour(0x808080, pixel(24, 20));
		assertColour(0x808080, pixel(40, 8));
	}

	@Test
	public void widthNotAMultipleOf16DecodesTheLastColumn() {
		size(40, 24);
		byte[] frame = VideoEncoder.encodeAll(picture(40, 24, 0x0000FF, 0xFFFFFF, 0xFF0000), 40, 24);
		assertEquals(6, loop.decoder.decodeFrame(frame, frame.length));
		assertColour(0xFF0000, pixel(39, 0));
		assertColour(0x0000FF, pixel(39, 23));
	}

	@Test
	public void textScreenRowIsDrawnIntoTheView() throws Exception {
		byte[] text = "HELLO".getBytes("ISO-8859-1");
		byte[] row = new byte[2 + 2 * text.length];
		row[1] = 2;
		System.arraycopy(text, 0, row, 2, text.length);
		screen(ByteWriter.SCREEN_TEXT, row);
		assertEquals(640, display.getFrame(0).getWidth());
		int lit = 0;
		for (int y = 40; y < 60; y++) {
			for (int x = 0; x < 40; x++) {
				lit += pixel(x, y) != 0 ? 1 : 0;
			}
		}
		assertTrue(lit > 0);
		assertEquals(0, pixel(60, 50));
	}
}
