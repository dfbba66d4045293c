/* Stand-in (not the device's own code), part of stubs.StandInDevice: the stand-in device's keyboard, mouse and system macros: it prints what the client sends. */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import unnamed.ByteWriter;

/**
 * The stand-in device's keyboard, mouse and system macros. It prints in plain words what the
 * client sends and answers as the device would:
 * <ul>
 * <li>key frames (kind ByteWriter.KIND_KEYS, [AA 55 n-lo n-hi scan codes]): PS/2 scan code set 2,
 * each key printed as press or release with its name. A press of Num, Caps or Scroll Lock toggles
 * that lock and the new lock state goes to the client (channel ByteWriter.CH_LOCK_STATE).</li>
 * <li>short frames ([AB 55 n-lo n-hi payload] when encrypted): INPUT_MOUSE [buttons][dx][dy][wheel]
 * moves a pointer kept on a 1024 x 768 screen; INPUT_SYNC_MODE [mode] sets the mouse sync mode,
 * which is reported back (KIND_SCREEN, SCREEN_MOUSE_MODE).</li>
 * <li>FileTransfer frames (kind KIND_FILE) with SYSTEM_MACRO_SELECT and SYSTEM_MACRO: list 1
 * starts an upload of the system macros, which the device keeps; list 2 asks for them, and they
 * are sent back as SYSTEM_MACRO packets carrying this session's id.</li>
 * </ul>
 * At the start it reports Num Lock on and sync mode 1 (Automatic). While another user holds KVM or
 * KM (UserBoard), a client's keys and mouse are dropped, and it says so.
 */
public final class InputDevice implements MessageHandler {
	static final int WIDTH = 1024;
	static final int HEIGHT = 768;
	private static final String[] SYNC_MODES = { "Disable", "Automatic", "Manual", "Automatic for Mac 2", "Redhat AS 3.0", "IBM AIX" };
	private static final Map<Integer, String> NAMES = new HashMap<>();

	static {
		String base = "01 F9,03 F5,04 F3,05 F1,06 F2,07 F12,09 F10,0A F8,0B F6,0C F4,0D Tab,0E Back Quote,"
				+ "11 Left Alt,12 Left Shift,13 Katakana/Hiragana,14 Left Ctrl,15 Q,16 1,1A Z,1B S,1C A,1D W,1E 2,"
				+ "21 C,22 X,23 D,24 E,25 4,26 3,29 Space,2A V,2B F,2C T,2D R,2E 5,31 N,32 B,33 H,34 G,35 Y,36 6,"
				+ "3A M,3B J,3C U,3D 7,3E 8,41 Comma,42 K,43 I,44 O,45 0,46 9,49 Period,4A Slash,4B L,4C Semicolon,"
				+ "4D P,4E Minus,51 Ro,52 Quote,54 Left Bracket,55 Equals,58 Caps Lock,59 Right Shift,5A Enter,"
				+ "5B Right Bracket,5D Backslash,61 ISO Backslash,64 Henkan,66 Backspace,67 Muhenkan,69 Keypad 1,"
				+ "6A Yen,6B Keypad 4,6C Keypad 7,70 Keypad 0,71 Keypad Period,72 Keypad 2,73 Keypad 5,74 Keypad 6,"
				+ "75 Keypad 8,76 Esc,77 Num Lock,78 F11,79 Keypad Plus,7A Keypad 3,7B Keypad Minus,7C Keypad Star,"
				+ "7D Keypad 9,7E Scroll Lock,83 F7,F1 Hanja,F2 Hangul,"
				+ "E011 Right Alt,E012 Fake Shift,E014 Right Ctrl,E01F Left Win,E027 Right Win,E02F Menu,"
				+ "E04A Keypad Slash,E05A Keypad Enter,E069 End,E06B Left,E06C Home,E070 Insert,E071 Delete,"
				+ "E072 Down,E074 Right,E075 Up,E07A Page Down,E07C Print Screen,E07D Page Up,E1 Pause";
		for (String pair : base.split(",")) {
			int space = pair.indexOf(' ');
			NAMES.put(Integer.parseInt(pair.substring(0, space), 16), pair.substring(space + 1));
		}
	}

	/** One key of a scan code string: code is the make code, 0xE0xx for extended keys. */
	public static final class Key {
		public final int code;
		public final boolean release;

		Key(int code, boolean release) {
			this.code = code;
			this.release = release;
		}

		public String name() {
			String name = NAMES.get(this.code);
			return name != null ? name : "unknown";
		}

		public String toString() {
			return String.format("key %s %s (%s)", this.release ? "release" : "press",
					this.code > 0xFF ? String.format("E0 %02X", this.code & 0xFF) : String.format("%02X", this.code), name());
		}
	}

	/** The keys of scan code set 2 bytes from..to; Pause (E1 14 77 E1 F0 14 F0 77) is one press. */
	public static List<Key> keys(byte[] d, int from, int to) {
		List<Key> keys = new ArrayList<>();
		boolean extended = false, release = false;
		for (int i = from; i < to; i++) {
			int b = d[i] & 0xFF;
			if (b == 0xE1) {
				keys.add(new Key(0xE1, false));
				i += 7;
			} else if (b == 0xE0) {
				extended = true;
			} else if (b == 0xF0) {
				release = true;
			} else {
				keys.add(new Key(extended ? 0xE000 | b : b, release));
				extended = release = false;
			}
		}
		return keys;
	}

	/** What the device knows of one client. */
	private static final class State {
		final Set<Integer> held = new HashSet<>();
		/** Bit 0 Scroll, bit 1 Num, bit 2 Caps Lock. */
		int leds = 2;
		int x;
		int y;
		int buttons;
		final byte[] sessionId = { (byte) (Math.random() * 256), (byte) (1 + Math.random() * 255) };
	}

	private final Map<DeviceSession, State> states = Collections.synchronizedMap(new WeakHashMap<>());
	/** The system macros the device keeps: name and scan codes, for every client. */
	private final List<String> macroNames = Collections.synchronizedList(new ArrayList<>());
	private final List<byte[]> macroKeys = Collections.synchronizedList(new ArrayList<>());

	private State state(DeviceSession session) {
		return this.states.computeIfAbsent(session, s -> new State());
	}

	@Override
	public void started(DeviceSession session) throws IOException {
		sendLockState(session, state(session));
		sendSyncMode(session, 1);
	}

	@Override
	public boolean handle(DeviceSession session, DeviceSession.Message m) throws IOException {
		byte[] d = m.data;
		if (m.kind == ByteWriter.KIND_KEYS && d.length >= 4 && (d[0] & 0xFF) == 0xAA && d[1] == 0x55) {
			int n = d[2] & 0xFF | (d[3] & 0xFF) << 8;
			onKeys(session, d, 4, Math.min(d.length, 4 + n));
			return true;
		}
		if (m.kind == ByteWriter.KIND_SCREEN) {
			int off = 0, n = d.length;
			if (m.encrypted && d.length >= 4 && (d[0] & 0xFF) == 0xAB && d[1] == 0x55) {
				off = 4;
				n = d[2] & 0xFF | (d[3] & 0xFF) << 8;
			}
			if (n >= 5 && d[off] == ByteWriter.INPUT_MOUSE) {
				onMouse(session, d[off + 1] & 7, d[off + 2], d[off + 3], d[off + 4]);
				return true;
			}
			if (n >= 2 && d[off] == ByteWriter.INPUT_SYNC_MODE) {
				int mode = d[off + 1] & 0xFF;
				say(session, "mouse sync mode " + mode + " (" + (mode < SYNC_MODES.length ? SYNC_MODES[mode] : "unknown") + ")");
				sendSyncMode(session, mode);
				return true;
			}
			return false;
		}
		if (m.kind == ByteWriter.KIND_FILE && d.length >= 6) {
			int length = Math.min(d.length, ((d[0] & 0xFF) << 8 | d[1] & 0xFF) + 2);
			if (d[2] == ByteWriter.SYSTEM_MACRO_SELECT) {
				onSelect(session, d[5], d);
				return true;
			}
			if (d[2] == ByteWriter.SYSTEM_MACRO && length >= 70) {
				int end = 6;
				while (end < 70 && d[end] != 0) {
					end++;
				}
				String name = new String(d, 6, end - 6);
				byte[] keys = java.util.Arrays.copyOfRange(d, 70, length);
				this.macroNames.add(name);
				this.macroKeys.add(keys);
				say(session, String.format("system macro \"%s\" kept%s (session id %02x %02x): %s", name, d[5] != 0 ? ", the last" : "",
						d[3], d[4], describe(keys)));
				return true;
			}
		}
		return false;
	}

	private void onKeys(DeviceSession session, byte[] d, int from, int to) throws IOException {
		State s = state(session);
		String holder = UserBoard.INSTANCE.heldByOther(session);
		for (Key k : keys(d, from, to)) {
			if (holder != null) {
				say(session, k + " dropped: " + holder);
				continue;
			}
			say(session, k.toString());
			int bit = k.code == 0x7E ? 1 : k.code == 0x77 ? 2 : k.code == 0x58 ? 4 : 0;
			if (k.release) {
				s.held.remove(k.code);
			} else if (s.held.add(k.code) && bit != 0) {
				s.leds ^= bit;
				sendLockState(session, s);
			}
		}
	}

	private void onMouse(DeviceSession session, int buttons, int dx, int dy, int wheel) {
		State s = state(session);
		String holder = UserBoard.INSTANCE.heldByOther(session);
		if (holder != null) {
			say(session, "mouse dropped: " + holder);
			return;
		}
		if (dx != 0 || dy != 0) {
			s.x = Math.max(0, Math.min(WIDTH - 1, s.x + dx));
			s.y = Math.max(0, Math.min(HEIGHT - 1, s.y + dy));
			say(session, "mouse to (" + s.x + ", " + s.y + ")");
		}
		String[] names = { "left", "right", "middle" };
		for (int i = 0; i < 3; i++) {
			if (((buttons ^ s.buttons) & 1 << i) != 0) {
				say(session, "mouse " + names[i] + " button " + ((buttons & 1 << i) != 0 ? "down" : "up") + " at (" + s.x + ", " + s.y + ")");
			}
		}
		s.buttons = buttons;
		if (wheel != 0) {
			say(session, "mouse wheel " + (wheel < 0 ? "up " + -wheel : "down " + wheel) + " at (" + s.x + ", " + s.y + ")");
		}
	}

	private void onSelect(DeviceSession session, int list, byte[] d) throws IOException {
		say(session, String.format("system macro list %d selected (session id %02x %02x)", list, d[3], d[4]));
		if (list == 1) {
			this.macroNames.clear();
			this.macroKeys.clear();
		} else if (list == 2) {
			State s = state(session);
			int count = this.macroNames.size();
			for (int i = 0; i < count; i++) {
				byte[] keys = this.macroKeys.get(i);
				byte[] name = this.macroNames.get(i).getBytes();
				byte[] p = new byte[70 + keys.length];
				p[0] = (byte) (p.length - 2 >> 8);
				p[1] = (byte) (p.length - 2);
				p[2] = ByteWriter.SYSTEM_MACRO;
				p[3] = s.sessionId[0];
				p[4] = s.sessionId[1];
				p[5] = (byte) (i == count - 1 ? 1 : 0);
				System.arraycopy(name, 0, p, 6, Math.min(name.length, 63));
				System.arraycopy(keys, 0, p, 70, keys.length);
				session.sendFrame(ByteWriter.KIND_FILE, p, p.length);
			}
			say(session, String.format("sent %d system macro(s) with session id %02x %02x", count, s.sessionId[0], s.sessionId[1]));
		}
	}

	private static String describe(byte[] keys) {
		StringBuilder text = new StringBuilder();
		for (Key k : keys(keys, 0, keys.length)) {
			text.append(text.length() == 0 ? "" : ", ").append(k.name()).append(k.release ? " up" : " down");
		}
		return text.toString();
	}

	private void sendLockState(DeviceSession session, State s) throws IOException {
		session.sendFrame(ByteWriter.KIND_CHANNEL, new byte[] { 0, ByteWriter.CH_LOCK_STATE, (byte) s.leds }, 3);
		say(session, "lock state reported: Num " + ((s.leds & 2) != 0 ? "on" : "off") + ", Caps " + ((s.leds & 4) != 0 ? "on" : "off")
				+ ", Scroll " + ((s.leds & 1) != 0 ? "on" : "off"));
	}

	private void sendSyncMode(DeviceSession session, int mode) throws IOException {
		session.sendFrame(ByteWriter.KIND_SCREEN, new byte[] { ByteWriter.SCREEN_MOUSE_MODE, (byte) mode }, 2);
		say(session, "mouse sync mode reported: " + mode);
	}

	/** Every line printed, without the "device [port]: " prefix, for tests to read. */
	public final List<String> said = Collections.synchronizedList(new ArrayList<>());

	private void say(DeviceSession session, String text) {
		this.said.add(text);
		System.out.println("device [" + session.socket.getPort() + "]: " + text);
	}
}
