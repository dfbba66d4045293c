/* Stand-in (not the device's own code), part of stubs.StandInDevice: the remote computer's screen, in the stand-in device: the picture and text it sends. */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.ByteWriter;

/**
 * The stand-in device's screen: the remote computer's picture, which it draws itself, and its
 * text console. Messages go out as ByteWriter.KIND_SCREEN frames.
 * <ul>
 * <li>After the handshake: SCREEN_SIZE 1024 x 768, then the whole picture (SCREEN_VIDEO, coded by
 * VideoEncoder): 128-px tiles of eight colours inside a white 16-px frame, a dark box in the middle.
 * The picture sits W/64, H/48 px too far right and down (black strips at the left and top) until
 * an auto-sync moves it in place.</li>
 * <li>Then, every second while video runs, a partial update: the macroblocks of a 32 x 16 px patch
 * at the dark box's top left, which turns yellow and back.</li>
 * <li>On the console command "screen text": the text console (SCREEN_TEXT rows, the word SYS in
 * reverse, the cursor after the last prompt); "screen picture" goes back to the picture.</li>
 * <li>Client messages (short frames [opcode][...]): SCREEN_STOP stops video; SCREEN_LUT and
 * SCREEN_SETTINGS are printed in words, and the settings restart video with a whole picture, grey
 * when grayscale is on; with the offsets marked changed they place the picture (counted from the
 * last auto-sync's position); SCREEN_OFFSET moves it from where it was when video stopped and
 * sends it once; SCREEN_SYNC_REQUEST [w LE16][h LE16] is answered with SCREEN_SYNC [w][h][w / 64]
 * [h / 48] (BE16 each), the offsets that put the picture in place, and the SCREEN_OFFSET the
 * client sends on it moves the picture there (and its later moves count on from that one); a
 * keep-alive (channel 0) is answered with one.</li>
 * </ul>
 */
public final class ScreenSource implements MessageHandler {
	public static final int WIDTH = 1024;
	public static final int HEIGHT = 768;
	/** The tile colours of the picture. */
	public static final int[] COLOURS = { 0xC00000, 0x00A000, 0x0000C0, 0xE0E000, 0x00C0C0, 0xC000C0, 0x808080, 0xE0E0E0 };
	public static final String[] TEXT = { "Stand-in device text console", "", "Memory test: 640K OK", "Boot device: virtual CD", "",
			"C:\\>dir", "STAND-IN SYS      1024", "C:\\>" };

	/** One client's screen. */
	static final class Screen {
		final DeviceSession session;
		/** How far the picture is moved left and up (the device's capture offset). */
		int x;
		int y;
		/** What SCREEN_OFFSET counts from: the position when video last stopped or restarted, moved by an auto-sync. */
		int anchorX;
		int anchorY;
		/** Where the client's offset 0 is: the start, then the last auto-sync's position. */
		int originX;
		int originY;
		/** An auto-sync answer is out: the next SCREEN_OFFSET applies it. */
		int[] sync;
		boolean stopped;
		boolean grayscale;
		boolean text;
		boolean marker;
		byte[] lut = new byte[256];

		Screen(DeviceSession session) {
			this.session = session;
		}
	}

	private final Map<DeviceSession, Screen> screens = new ConcurrentHashMap<>();
	/** Everything it prints, for tests. */
	public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

	public ScreenSource() {
		DeviceConsole.on("screen", this::show);
	}

	/** The console command: "text" shows the text console to every client, anything else the picture. */
	public void show(String what) {
		for (Screen s : this.screens.values()) {
			synchronized (s) {
				try {
					if (what.equals("text")) {
						sendText(s);
					} else {
						s.text = false;
						sendPicture(s);
					}
				} catch (IOException e) {
					say(s, "screen: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void started(DeviceSession session) throws IOException {
		Screen s = new Screen(session);
		this.screens.put(session, s);
		sendPicture(s);
		Thread t = new Thread(() -> {
			try {
				while (!session.socket.isClosed()) {
					Thread.sleep(1000);
					synchronized (s) {
						if (!s.stopped && !s.text) {
							s.marker = !s.marker;
							sendVideo(s, VideoEncoder.encode(picture(s), WIDTH, HEIGHT, markerBlocks(s)));
						}
					}
				}
			} catch (IOException | InterruptedException e) {
			}
		}, "screen updates");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void ended(DeviceSession session) {
		this.screens.remove(session);
	}

	@Override
	public boolean handle(DeviceSession session, DeviceSession.Message m) throws IOException {
		byte[] d = m.data;
		Screen s = this.screens.get(session);
		if (s == null) {
			return false;
		}
		if (m.kind == ByteWriter.KIND_CHANNEL && d.length == 4 && d[0] == 0 && d[1] == 0 && d[2] == 0 && d[3] == 0) {
			say(s, "keep-alive; answered");
			session.sendFrame(ByteWriter.KIND_CHANNEL, new byte[4], 4);
			return true;
		}
		if (m.kind != ByteWriter.KIND_SCREEN) {
			return false;
		}
		int off = 0, n = d.length;
		if (m.encrypted && d.length >= 4 && (d[0] & 0xFF) == 0xAB && d[1] == 0x55) {
			off = 4;
			n = Math.min(d.length - 4, d[2] & 0xFF | (d[3] & 0xFF) << 8);
		}
		if (n < 1) {
			return false;
		}
		int op = d[off] & 0xFF;
		synchronized (s) {
			if (op == ByteWriter.SCREEN_STOP) {
				s.stopped = true;
				s.sync = null;
				s.anchorX = s.x;
				s.anchorY = s.y;
				say(s, "video stopped");
			} else if (op == ByteWriter.SCREEN_LUT && n >= 130) {
				System.arraycopy(d, off + 2, s.lut, (d[off + 1] & 1) * 128, 128);
				if ((d[off + 1] & 1) == 1) {
					StringBuilder t = new StringBuilder("gamma lookup:");
					for (int i : new int[] { 0, 64, 128, 192, 255 }) {
						t.append(' ').append(i).append(" -> ").append(s.lut[i] & 0xFF);
					}
					say(s, t.toString());
				}
			} else if (op == ByteWriter.SCREEN_SETTINGS && n >= 13) {
				settings(s, d, off + 1);
			} else if (op == ByteWriter.SCREEN_OFFSET && n >= 5) {
				int dx = (short) ((d[off + 1] & 0xFF) << 8 | d[off + 2] & 0xFF);
				int dy = (short) ((d[off + 3] & 0xFF) << 8 | d[off + 4] & 0xFF);
				if (s.sync != null) {
					// the client took the auto-sync answer and counts from here; its next moves go on
					// from the move it sent with it
					s.originX = s.x = s.sync[0];
					s.originY = s.y = s.sync[1];
					s.anchorX = s.x - dx;
					s.anchorY = s.y - dy;
					s.sync = null;
				} else {
					s.x = s.anchorX + dx;
					s.y = s.anchorY + dy;
				}
				say(s, "picture moved by " + dx + ", " + dy + " to offset " + s.x + ", " + s.y);
				if (!s.text) {
					sendVideo(s, VideoEncoder.encodeAll(picture(s), WIDTH, HEIGHT));
				}
			} else if (op == ByteWriter.SCREEN_SYNC_REQUEST && n >= 5) {
				int w = d[off + 1] & 0xFF | (d[off + 2] & 0xFF) << 8;
				int h = d[off + 3] & 0xFF | (d[off + 4] & 0xFF) << 8;
				byte[] b = { ByteWriter.SCREEN_SYNC, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h, (byte) (w / 64 >> 8), (byte) (w / 64), (byte) (h / 48 >> 8), (byte) (h / 48) };
				s.sync = new int[] { w / 64, h / 48 };
				say(s, "auto-sync for " + w + " x " + h + ": answered with offset " + w / 64 + ", " + h / 48);
				session.sendFrame(ByteWriter.KIND_SCREEN, b, b.length);
			} else {
				return false;
			}
		}
		return true;
	}

	/** SCREEN_SETTINGS: printed, then video restarts with the picture (or the text screen). */
	private void settings(Screen s, byte[] d, int p) throws IOException {
		int offsetX = (short) ((d[p + 7] & 0xFF) << 8 | d[p + 8] & 0xFF);
		int offsetY = (short) ((d[p + 9] & 0xFF) << 8 | d[p + 10] & 0xFF);
		boolean moved = d[p + 11] != 0;
		say(s, String.format("video settings: quality %d, detect tolerance %d, sensitivity %d, motion detection %s, grayscale %s, refresh %s every %d s, position offset %d, %d%s",
				d[p] & 0xFF, d[p + 1] & 0xFF, d[p + 2] & 0xFF, d[p + 3] != 0 ? "on" : "off", d[p + 4] != 0 ? "on" : "off",
				d[p + 5] != 0 ? "on" : "off", d[p + 6] & 0xFF, offsetX, offsetY, moved ? " (applied)" : " (unchanged)"));
		s.grayscale = d[p + 4] != 0;
		if (moved) {
			s.x = s.originX + offsetX;
			s.y = s.originY + offsetY;
		}
		s.sync = null;
		s.anchorX = s.x;
		s.anchorY = s.y;
		s.stopped = false;
		if (s.text) {
			sendText(s);
		} else {
			sendPicture(s);
		}
	}

	/** The picture as the device captures it: moved by the offset, grey when asked. */
	static int[] picture(Screen s) {
		int[] p = new int[WIDTH * HEIGHT];
		int marginX = WIDTH / 64, marginY = HEIGHT / 48;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int px = x + s.x - marginX, py = y + s.y - marginY;
				int c;
				if (px < 0 || py < 0 || px >= WIDTH || py >= HEIGHT) {
					c = 0;
				} else if (px < 16 || py < 16 || px >= WIDTH - 16 || py >= HEIGHT - 16) {
					c = 0xFFFFFF;
				} else if (px >= 400 && px < 624 && py >= 304 && py < 464) {
					c = s.marker && px < 432 && py < 320 ? 0xFFFF00 : 0x202020;
				} else {
					c = COLOURS[(px / 128 + py / 128) % COLOURS.length];
				}
				if (s.grayscale) {
					int g = ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
					c = g << 16 | g << 8 | g;
				}
				p[y * WIDTH + x] = c;
			}
		}
		return p;
	}

	/** The macroblocks the marker (32 x 16 px at the dark box's top left) lies in. */
	private static int[][] markerBlocks(Screen s) {
		int x0 = 400 - s.x + WIDTH / 64, y0 = 304 - s.y + HEIGHT / 48;
		java.util.List<int[]> blocks = new java.util.ArrayList<>();
		for (int my = y0 >> 4; my <= (y0 + 15) >> 4; my++) {
			for (int mx = x0 >> 4; mx <= (x0 + 31) >> 4; mx++) {
				if (mx >= 0 && my >= 0 && mx < WIDTH / 16 && my < HEIGHT / 16) {
					blocks.add(new int[] { mx, my });
				}
			}
		}
		return blocks.toArray(new int[0][]);
	}

	private static void sendPicture(Screen s) throws IOException {
		byte[] size = { ByteWriter.SCREEN_SIZE, (byte) (WIDTH >> 8), (byte) WIDTH, (byte) (HEIGHT >> 8), (byte) HEIGHT };
		s.session.sendFrame(ByteWriter.KIND_SCREEN, size, size.length);
		sendVideo(s, VideoEncoder.encodeAll(picture(s), WIDTH, HEIGHT));
	}

	/** One JpegDecoder payload in SCREEN_VIDEO pieces of up to 4000 bytes, the last one marked. */
	private static void sendVideo(Screen s, byte[] frame) throws IOException {
		for (int off = 0; off < frame.length;) {
			int n = Math.min(4000, frame.length - off);
			byte[] b = new byte[n + 2];
			b[0] = ByteWriter.SCREEN_VIDEO;
			b[1] = (byte) (off + n == frame.length ? 1 : 0);
			System.arraycopy(frame, off, b, 2, n);
			s.session.sendFrame(ByteWriter.KIND_SCREEN, b, b.length);
			off += n;
		}
	}

	/** The text console: each row [0][row][text][attributes] (0x80 reverse), then the cursor. */
	private void sendText(Screen s) throws IOException {
		s.text = true;
		for (int r = 0; r < 24; r++) {
			byte[] t = (r < TEXT.length ? TEXT[r] : "").getBytes(StandardCharsets.ISO_8859_1);
			byte[] b = new byte[3 + 2 * t.length];
			b[0] = ByteWriter.SCREEN_TEXT;
			b[2] = (byte) r;
			System.arraycopy(t, 0, b, 3, t.length);
			if (r == 6) {
				for (int i = 9; i < 12; i++) {
					b[3 + t.length + i] = (byte) 0x80;
				}
			}
			s.session.sendFrame(ByteWriter.KIND_SCREEN, b, b.length);
		}
		byte[] cursor = { ByteWriter.SCREEN_TEXT, 0x7E, 0x00, 4, 7 };
		s.session.sendFrame(ByteWriter.KIND_SCREEN, cursor, cursor.length);
		say(s, "showing the text console");
	}

	private void say(Screen s, String text) {
		s.session.say(text);
		this.reports.add(text);
	}
}
