/* Stand-in (not the device's own code), part of stubs.StandInDevice: the stand-in device's requests for files, extra sessions and text. */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ByteWriter;

/**
 * The stand-in device's file and session requests. The device asks with frames of kind
 * ByteWriter.KIND_FILE ([inner length BE16][opcode][...], opcodes ByteWriter.FILE_*, SESSION_OPEN,
 * TEXT, COMMAND_CODE); the client answers with FileTransfer's frames, and this prints what came.
 * Commands, on the stand-in's standard input (DeviceConsole):
 * <ul>
 * <li>open [type [mode]]: the client chooses a file (type 1 must start "90", type 3 "CFG0"; type 2
 * mounts it: mode 1, the default, an image, mode 2 a folder); its answer (176) gives size and
 * name, then its data is asked with FILE_READ and comes in opcode-53 chunks (181 when there is
 * none). Printed: size and first bytes.</li>
 * <li>stream: the last opened file again, as ChunkSender's opcode-50 blocks.</li>
 * <li>save [name]: offers a small text file; once the client's save chooser is answered (177,
 * status 0) it goes in FILE_WRITE pieces.</li>
 * <li>session: listens on another port of this address and asks the client to open an extra
 * session there with keys of its own; the client connects, sends [length LE16][session key][key]
 * and reports it (opcode 38, flag 1).</li>
 * <li>text [chars]: asks for glyph bitmaps of their 16-bit codes (opcode 44: [code BE16][13][0]
 * [16 x 16 bits][32 x 32 bits] each) and draws the 16 x 16 ones. The client draws U+02xx and the
 * chars its extended font lists, and skips the rest.</li>
 * <li>command [code]: a command code, answered with the same opcode.</li>
 * </ul>
 */
public final class FileRequests implements MessageHandler {
	public static final FileRequests INSTANCE = new FileRequests();

	/** FileTransfer's answers. */
	private static final int OPENED = 176, SAVE_STATUS = 177, CHUNK = 53, BLOCK = 50, NO_FILE = 181;
	private static final int PIECE = 1000;

	/** One file on its way, in either direction, by object id. */
	private static final class Transfer {
		final CompletableFuture<byte[]> done = new CompletableFuture<>();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int type;
		int pieces;
		String name;
		byte[] content;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();
	/** Extra sessions asked for, by the hex form of their key: done when the client reports it. */
	private final Map<String, CompletableFuture<Boolean>> sessions = new ConcurrentHashMap<>();
	private volatile DeviceSession client;
	private int logins;
	private int nextObject = 1;
	private int lastOpened = -1;
	private String lastName;
	/** An opcode-44 message being put together from its pieces, and its whole length. */
	private ByteArrayOutputStream glyphs;
	private int glyphLength;
	private CompletableFuture<List<byte[]>> glyphsDone;

	private FileRequests() {
		DeviceConsole.on("open", a -> {
			String[] w = a.isEmpty() ? new String[0] : a.split("\\s+");
			int type = w.length > 0 ? Integer.parseInt(w[0]) : 1;
			open(type, w.length > 1 ? Integer.parseInt(w[1]) : type == 2 ? 1 : 0);
		});
		DeviceConsole.on("stream", a -> stream());
		DeviceConsole.on("save", a -> save(a.isEmpty() ? "device-report.txt" : a, report()));
		DeviceConsole.on("session", a -> openSession());
		DeviceConsole.on("text", a -> text(a.isEmpty() ? "\u0251\u025b\u0254" : a));
		DeviceConsole.on("command", a -> command(a.isEmpty() ? 1 : Integer.parseInt(a)));
	}

	public synchronized void started(DeviceSession session) {
		this.client = session;
		this.logins++;
		notifyAll();
	}

	/** How many clients have logged in so far. */
	public synchronized int logins() {
		return this.logins;
	}

	/** Waits up to timeoutMs for more than `after` logins; returns the client that logged in last. */
	public synchronized DeviceSession awaitClient(int after, long timeoutMs) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeoutMs; this.logins <= after && System.currentTimeMillis() < end;) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return this.logins > after ? this.client : null;
	}

	/** Asks the client to open a file of this type: done with its data (type 2: its size, BE64), or null when refused. */
	public synchronized CompletableFuture<byte[]> open(int type, int mode) {
		int id = this.nextObject++;
		Transfer t = new Transfer();
		t.type = type;
		this.transfers.put(id, t);
		say("asking the client to open a file of type " + type + " for object " + id);
		send(ByteWriter.FILE_OPEN, id, (byte) type, (byte) mode);
		return t.done;
	}

	/** Asks for the last opened file again, streamed by ChunkSender. */
	public synchronized CompletableFuture<byte[]> stream() {
		if (this.lastOpened < 0) {
			throw new IllegalStateException("no file was opened yet");
		}
		Transfer t = new Transfer();
		t.name = this.lastName;
		this.transfers.put(this.lastOpened, t);
		send(ByteWriter.FILE_STREAM, this.lastOpened);
		return t.done;
	}

	/** Offers a file to save: done with what was sent, or null when the client declined. */
	public synchronized CompletableFuture<byte[]> save(String name, byte[] content) {
		int id = this.nextObject++;
		Transfer t = new Transfer();
		t.name = name;
		t.content = content;
		this.transfers.put(id, t);
		say("offering \"" + name + "\" (" + content.length + " bytes) to save, object " + id);
		send(ByteWriter.FILE_SAVE, id, name.getBytes(StandardCharsets.ISO_8859_1));
		return t.done;
	}

	/**
	 * Asks for an extra session to a new port of this address: done with true when the client came
	 * with the keys given out and reported the session open.
	 */
	public CompletableFuture<Boolean> openSession() {
		try {
			DeviceSession s = current();
			ServerSocket listener = new ServerSocket(0, 1, s.socket.getLocalAddress());
			byte[] key = bytes(32), seed = bytes(20), codecKey = bytes(16), sessionKey = bytes(32);
			CompletableFuture<Boolean> reported = new CompletableFuture<>(), keysCame = new CompletableFuture<>();
			this.sessions.put(DeviceSession.hex(key), reported);
			Thread t = new Thread(() -> serveExtra(listener, sessionKey, key, keysCame), "extra session");
			t.setDaemon(true);
			t.start();
			byte[] args = new byte[6 + 32 + 20 + 16 + 32];
			System.arraycopy(s.socket.getLocalAddress().getAddress(), 0, args, 0, 4);
			args[4] = (byte) (listener.getLocalPort() >> 8);
			args[5] = (byte) listener.getLocalPort();
			int p = 6;
			for (byte[] b : new byte[][] { key, seed, codecKey, sessionKey }) {
				System.arraycopy(b, 0, args, p, b.length);
				p += b.length;
			}
			say("asking the client for an extra session to " + listener.getLocalSocketAddress() + ", key " + hex8(key));
			send(ByteWriter.SESSION_OPEN, -1, args);
			return reported.thenCompose(open -> open ? keysCame : CompletableFuture.completedFuture(false));
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** Asks for the glyphs of these chars: done with the entries the client sent. */
	public synchronized CompletableFuture<List<byte[]>> text(String chars) {
		byte[] codes = new byte[chars.length() * 2];
		for (int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
			codes[2 * i] = (byte) (c >> 8);
			codes[2 * i + 1] = (byte) c;
		}
		this.glyphsDone = new CompletableFuture<>();
		say("asking the client for the glyphs of \"" + chars + "\": " + DeviceSession.hex(codes) + " (it skips chars it has none for)");
		send(ByteWriter.TEXT, -1, codes);
		return this.glyphsDone;
	}

	public void command(int code) {
		say("sending command code " + code);
		send(ByteWriter.COMMAND_CODE, -1, (byte) 0, (byte) code);
	}

	public synchronized boolean handle(DeviceSession s, DeviceSession.Message m) throws IOException {
		byte[] d = m.data;
		if (m.kind != ByteWriter.KIND_FILE) {
			return false;
		}
		if (this.glyphs != null) {
			gotGlyphs(d);
			return true;
		}
		if (d.length < 5) {
			return false;
		}
		int id = (d[3] & 0xFF) << 8 | d[4] & 0xFF;
		switch (d[2] & 0xFF) {
		case OPENED:
			opened(id, d);
			return true;
		case SAVE_STATUS:
			saveStatus(id, d[5]);
			return true;
		case CHUNK:
			gotPiece(id, d, 7, d[6] != 0, "opcode-53 chunks");
			return true;
		case BLOCK:
			gotPiece(id, d, 6, d[5] != 0, "opcode-50 blocks");
			return true;
		case NO_FILE:
			say("the client has no file to send for object " + id + " (181)");
			finish(id, null);
			return true;
		case ByteWriter.SESSION_OPEN:
			reported(Arrays.copyOfRange(d, 3, 35), d[35]);
			return true;
		case ByteWriter.TEXT:
			this.glyphs = new ByteArrayOutputStream();
			this.glyphLength = ((d[0] & 0xFF) << 8 | d[1] & 0xFF) + 2;
			gotGlyphs(d);
			return true;
		case ByteWriter.COMMAND_CODE:
			say("the client answered command code " + (d[4] & 0xFF));
			return true;
		default:
			return false;
		}
	}

	private void opened(int id, byte[] d) {
		Transfer t = this.transfers.get(id);
		if (d[5] != 0) {
			say("the client refused to open a file for object " + id + " (176, status " + d[5] + ")");
			finish(id, null);
			return;
		}
		long size = 0;
		for (int i = 12; i < 20; i++) {
			size = size << 8 | d[i] & 0xFF;
		}
		String name = new String(d, 20, d.length - 20);
		say("the client opened \"" + name + "\" for object " + id + ": " + size + " bytes (176)");
		if (t == null) {
			return;
		}
		t.name = name;
		this.lastOpened = id;
		this.lastName = name;
		if (t.type == 2) {
			finish(id, Arrays.copyOfRange(d, 12, 20));
		} else {
			send(ByteWriter.FILE_READ, id);
		}
	}

	private void gotPiece(int id, byte[] d, int start, boolean last, String how) {
		Transfer t = this.transfers.get(id);
		if (t == null) {
			say("data for object " + id + " that nobody asked for");
			return;
		}
		t.data.write(d, start, d.length - start);
		t.pieces++;
		if (last) {
			byte[] data = t.data.toByteArray();
			say("received \"" + t.name + "\" (object " + id + "): " + data.length + " bytes in " + t.pieces + " " + how
					+ ", first bytes " + DeviceSession.hex(Arrays.copyOf(data, Math.min(16, data.length))));
			finish(id, data);
		}
	}

	private void saveStatus(int id, int status) {
		Transfer t = this.transfers.get(id);
		if (status != 0 || t == null) {
			say("the client did not save object " + id + " (177, status " + status + ")");
			finish(id, null);
			return;
		}
		say("the client is ready to save \"" + t.name + "\" (177, status 0)");
		for (int off = 0; off < t.content.length || off == 0; off += PIECE) {
			int n = Math.min(PIECE, t.content.length - off);
			byte[] args = new byte[1 + n];
			args[0] = (byte) (off + n == t.content.length ? 1 : 0);
			System.arraycopy(t.content, off, args, 1, n);
			send(ByteWriter.FILE_WRITE, id, args);
			t.pieces++;
		}
		say("sent \"" + t.name + "\": " + t.content.length + " bytes in " + t.pieces + " pieces");
		finish(id, t.content);
	}

	private void gotGlyphs(byte[] d) {
		this.glyphs.write(d, 0, d.length);
		if (this.glyphs.size() < this.glyphLength) {
			return;
		}
		byte[] all = this.glyphs.toByteArray();
		this.glyphs = null;
		List<byte[]> entries = new ArrayList<>();
		StringBuilder rows = new StringBuilder();
		for (int p = 3; p + 164 <= all.length; p += 164) {
			entries.add(Arrays.copyOfRange(all, p, p + 164));
		}
		say("received " + entries.size() + " glyphs (44, " + all.length + " bytes):");
		for (int y = -1; y < 16; y++) {
			for (byte[] g : entries) {
				if (y < 0) {
					rows.append(String.format("%02X%02X %d %d         ", g[0], g[1], g[2], g[3]));
					continue;
				}
				for (int x = 0; x < 16; x++) {
					rows.append((g[4 + 2 * y + x / 8] >> 7 - x % 8 & 1) != 0 ? '#' : '.');
				}
				rows.append("  ");
			}
			rows.append('\n');
		}
		System.out.print(rows);
		this.glyphsDone.complete(entries);
	}

	private void reported(byte[] key, int flag) {
		CompletableFuture<Boolean> asked = this.sessions.get(DeviceSession.hex(key));
		say("the client reports the extra session with key " + hex8(key) + (flag == 1 ? " opened" : " closed") + " (38, flag " + flag + ")");
		if (asked != null) {
			asked.complete(flag == 1);
		}
	}

	/** The extra session's end: one connection, whose first bytes must be the keys given out. */
	private void serveExtra(ServerSocket listener, byte[] sessionKey, byte[] key, CompletableFuture<Boolean> keysCame) {
		try (ServerSocket l = listener; Socket s = l.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			byte[] keys = new byte[n];
			in.readFully(keys);
			byte[] expected = Arrays.copyOf(sessionKey, sessionKey.length + key.length);
			System.arraycopy(key, 0, expected, sessionKey.length, key.length);
			keysCame.complete(Arrays.equals(keys, expected));
			say("extra session connected from port " + s.getPort() + ": " + n + " bytes of keys, "
					+ (Arrays.equals(keys, expected) ? "the session key and key given out" : "NOT the keys given out"));
			InputStream rest = s.getInputStream();
			long more = 0;
			for (int b; (b = rest.read(new byte[4096])) >= 0;) {
				more += b;
			}
			say("extra session " + hex8(key) + " closed by the client after " + more + " more bytes");
		} catch (IOException e) {
			keysCame.complete(false);
			say("extra session: " + e.getMessage());
		}
	}

	private void finish(int id, byte[] result) {
		Transfer t = this.transfers.remove(id);
		if (t != null) {
			t.done.complete(result);
		}
	}

	private DeviceSession current() {
		DeviceSession s = this.client;
		if (s == null || s.socket.isClosed()) {
			throw new IllegalStateException("no client is logged in");
		}
		return s;
	}

	/** Sends [inner length][opcode][object id BE16, when not negative][args] to the client. */
	private void send(int opcode, int id, byte... args) {
		int head = id < 0 ? 3 : 5;
		byte[] body = new byte[head + args.length];
		body[0] = (byte) (body.length - 2 >> 8);
		body[1] = (byte) (body.length - 2);
		body[2] = (byte) opcode;
		if (id >= 0) {
			body[3] = (byte) (id >> 8);
			body[4] = (byte) id;
		}
		System.arraycopy(args, 0, body, head, args.length);
		try {
			current().sendFrame(ByteWriter.KIND_FILE, body, body.length);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		this.random.nextBytes(b);
		return b;
	}

	private static byte[] report() {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= 40; i++) {
			s.append(String.format("line %02d of the stand-in device's report%n", i));
		}
		return s.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static String hex8(byte[] key) {
		return DeviceSession.hex(Arrays.copyOf(key, 4)).replace(" ", "") + "...";
	}

	private void say(String text) {
		DeviceSession s = this.client;
		System.out.println("device [" + (s == null ? "-" : s.socket.getPort()) + "]: " + text);
	}
}
