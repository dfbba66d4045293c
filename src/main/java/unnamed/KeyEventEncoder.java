package unnamed;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JLabel;

/**
 * Turns keys into the device's key bytes and sends them. A key is known by its command code:
 * the Java key code, except for the keys that differ only by location (right Shift, Ctrl and Alt,
 * the keypad Enter, both Windows keys) and the combinations 0x4600-0x4602. The device bytes are
 * PS/2 scan code set 2: a press is the make code (E0-prefixed for extended keys), a release puts
 * F0 before the last byte. No pattern holds a 0x00 byte and none is a prefix of another.
 * Each send is one frame: [len lo][0x48 | len bits 8-10][ciphered, compressed
 * AA 55 n-lo n-hi key bytes], the layout the Key Pad builds; this thread writes the frames in
 * the order they were queued.
 */
final class KeyEventEncoder extends Thread {
	static HashMap pressCodes = new HashMap();
	static HashMap releaseCodes = new HashMap();

	// command codes of the keys that the Java key code alone does not tell apart
	static final int RIGHT_SHIFT = 0x4703;
	static final int RIGHT_CTRL = 0x4704;
	static final int RIGHT_ALT = 0x4705;
	static final int KEYPAD_ENTER = 0x4707;
	static final int LEFT_WIN = 0x4701;
	static final int RIGHT_WIN = 0x4702;

	/** Ctrl+Alt+Del, Alt+Tab and Ctrl+Esc, the three buttons on the on-screen keyboard's top strip. */
	private static final int[][] COMBINATIONS = {
		{ 17, 18, 127 },
		{ 18, 9 },
		{ 17, 27 },
	};

	private ClientApplet client;
	private LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private Vector heldKeys = new Vector();
	private byte[] block = new byte[300];
	private byte[] cipherBuffer = new byte[320];
	private byte[] packBuffer = new byte[352];

	static {
		// Java key code, then the scan code; a value above 0xFF carries the E0 prefix.
		int[] codes = {
			65, 0x1C, 66, 0x32, 67, 0x21, 68, 0x23, 69, 0x24, 70, 0x2B, 71, 0x34, 72, 0x33, 73, 0x43,
			74, 0x3B, 75, 0x42, 76, 0x4B, 77, 0x3A, 78, 0x31, 79, 0x44, 80, 0x4D, 81, 0x15, 82, 0x2D,
			83, 0x1B, 84, 0x2C, 85, 0x3C, 86, 0x2A, 87, 0x1D, 88, 0x22, 89, 0x35, 90, 0x1A,
			49, 0x16, 50, 0x1E, 51, 0x26, 52, 0x25, 53, 0x2E, 54, 0x36, 55, 0x3D, 56, 0x3E, 57, 0x46,
			48, 0x45, 192, 0x0E, 45, 0x4E, 61, 0x55, 91, 0x54, 93, 0x5B, 92, 0x5D, 59, 0x4C, 222, 0x52,
			44, 0x41, 46, 0x49, 47, 0x4A, 8, 0x66, 9, 0x0D, 10, 0x5A, 32, 0x29, 27, 0x76, 20, 0x58,
			16, 0x12, RIGHT_SHIFT, 0x59, 17, 0x14, RIGHT_CTRL, 0xE014, 18, 0x11, RIGHT_ALT, 0xE011,
			LEFT_WIN, 0xE01F, RIGHT_WIN, 0xE027, 525, 0xE02F,
			112, 0x05, 113, 0x06, 114, 0x04, 115, 0x0C, 116, 0x03, 117, 0x0B, 118, 0x83, 119, 0x0A,
			120, 0x01, 121, 0x09, 122, 0x78, 123, 0x07, 145, 0x7E,
			155, 0xE070, 36, 0xE06C, 33, 0xE07D, 127, 0xE071, 35, 0xE069, 34, 0xE07A,
			38, 0xE075, 37, 0xE06B, 40, 0xE072, 39, 0xE074,
			144, 0x77, 111, 0xE04A, 106, 0x7C, 109, 0x7B, 107, 0x79, KEYPAD_ENTER, 0xE05A, 110, 0x71,
			96, 0x70, 97, 0x69, 98, 0x72, 99, 0x7A, 100, 0x6B, 101, 0x73, 102, 0x74, 103, 0x6C,
			104, 0x75, 105, 0x7D,
			// ISO key left of Z, Japanese Yen, Ro, Muhenkan, Henkan, Katakana/Hiragana
			0x4708, 0x61, 0x4706, 0x6A, 0x4711, 0x51, 29, 0x67, 28, 0x64, 241, 0x13,
			// Korean Hangul (the Won code) and Hanja
			0x4712, 0xF2, 263, 0xF1,
		};
		for (int i = 0; i < codes.length; i += 2) {
			int scan = codes[i + 1];
			Integer key = new Integer(codes[i]);
			if (scan > 0xFF) {
				pressCodes.put(key, new byte[] { (byte) 0xE0, (byte) scan });
				releaseCodes.put(key, new byte[] { (byte) 0xE0, (byte) 0xF0, (byte) scan });
			} else {
				pressCodes.put(key, new byte[] { (byte) scan });
				releaseCodes.put(key, new byte[] { (byte) 0xF0, (byte) scan });
			}
		}
		pressCodes.put(new Integer(154), new byte[] { (byte) 0xE0, 0x12, (byte) 0xE0, 0x7C });
		releaseCodes.put(new Integer(154), new byte[] { (byte) 0xE0, (byte) 0xF0, 0x7C, (byte) 0xE0, (byte) 0xF0, 0x12 });
		// Pause has no release code.
		pressCodes.put(new Integer(19), new byte[] { (byte) 0xE1, 0x14, 0x77, (byte) 0xE1, (byte) 0xF0, 0x14, (byte) 0xF0, 0x77 });
	}

	KeyEventEncoder(ClientApplet client) {
		super("KeyEventEncoder");
		this.client = client;
		setDaemon(true);
	}

	/** Maps a Java key code and key location to the command code. */
	static int remapKey(int keyCode, int location) {
		// key codes of keys that have another code here: each pattern belongs to one command code
		switch (keyCode) {
		case KeyEvent.VK_CLEAR:
			return KeyEvent.VK_NUMPAD5;
		case KeyEvent.VK_LESS:
			return 0x4708;
		case KeyEvent.VK_AT:
			return KeyEvent.VK_OPEN_BRACKET;
		case KeyEvent.VK_COLON:
			return KeyEvent.VK_QUOTE;
		case KeyEvent.VK_CIRCUMFLEX:
			return KeyEvent.VK_EQUALS;
		case KeyEvent.VK_ALPHANUMERIC:
			return KeyEvent.VK_CAPS_LOCK;
		case KeyEvent.VK_HIRAGANA:
			return KeyEvent.VK_KATAKANA;
		case KeyEvent.VK_FULL_WIDTH:
		case KeyEvent.VK_HALF_WIDTH:
			return KeyEvent.VK_BACK_QUOTE;
		}
		if (location == KeyEvent.KEY_LOCATION_RIGHT) {
			switch (keyCode) {
			case KeyEvent.VK_SHIFT:
				return RIGHT_SHIFT;
			case KeyEvent.VK_CONTROL:
				return RIGHT_CTRL;
			case KeyEvent.VK_ALT:
			case KeyEvent.VK_ALT_GRAPH:
				return RIGHT_ALT;
			case KeyEvent.VK_WINDOWS:
				return RIGHT_WIN;
			}
		}
		if (keyCode == KeyEvent.VK_WINDOWS)
			return LEFT_WIN;
		if (keyCode == KeyEvent.VK_ALT_GRAPH)
			return RIGHT_ALT;
		if (keyCode == KeyEvent.VK_ENTER && location == KeyEvent.KEY_LOCATION_NUMPAD)
			return KEYPAD_ENTER;
		return keyCode;
	}

	/** The reverse of remapKey: a key event with the key code and location of a command code. */
	static KeyEvent createKeyEvent(int cmdCode) {
		int keyCode = cmdCode;
		int location = KeyEvent.KEY_LOCATION_STANDARD;
		switch (cmdCode) {
		case RIGHT_SHIFT:
			keyCode = KeyEvent.VK_SHIFT;
			location = KeyEvent.KEY_LOCATION_RIGHT;
			break;
		case RIGHT_CTRL:
			keyCode = KeyEvent.VK_CONTROL;
			location = KeyEvent.KEY_LOCATION_RIGHT;
			break;
		case RIGHT_ALT:
			keyCode = KeyEvent.VK_ALT;
			location = KeyEvent.KEY_LOCATION_RIGHT;
			break;
		case KEYPAD_ENTER:
			keyCode = KeyEvent.VK_ENTER;
			location = KeyEvent.KEY_LOCATION_NUMPAD;
			break;
		case LEFT_WIN:
		case KeyEvent.VK_SHIFT:
		case KeyEvent.VK_CONTROL:
		case KeyEvent.VK_ALT:
			location = KeyEvent.KEY_LOCATION_LEFT;
			break;
		case RIGHT_WIN:
			location = KeyEvent.KEY_LOCATION_RIGHT;
			break;
		case KeyEvent.VK_NUM_LOCK:
		case KeyEvent.VK_DIVIDE:
		case KeyEvent.VK_MULTIPLY:
		case KeyEvent.VK_SUBTRACT:
		case KeyEvent.VK_ADD:
		case KeyEvent.VK_DECIMAL:
			location = KeyEvent.KEY_LOCATION_NUMPAD;
			break;
		default:
			if (cmdCode >= KeyEvent.VK_NUMPAD0 && cmdCode <= KeyEvent.VK_NUMPAD9)
				location = KeyEvent.KEY_LOCATION_NUMPAD;
			break;
		}
		return new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED, location);
	}

	private static int copyCode(HashMap map, int cmdCode, byte[] out, int offset) {
		byte[] code = (byte[]) map.get(new Integer(cmdCode));
		if (code == null)
			return 0;
		System.arraycopy(code, 0, out, offset, code.length);
		return code.length;
	}

	/** Device bytes of a press of the command code; 0 for an unknown key. */
	static int encodeKeyPress(int cmdCode, byte[] out) {
		return copyCode(pressCodes, cmdCode, out, 0);
	}

	static int encodeKeyRelease(int cmdCode, byte[] out) {
		return copyCode(releaseCodes, cmdCode, out, 0);
	}

	/** Device bytes of a press of a Java key code at its standard location. */
	static int encodePress(int keyCode, byte[] out) {
		return encodeKeyPress(remapKey(keyCode, KeyEvent.KEY_LOCATION_STANDARD), out);
	}

	static int encodeRelease(int keyCode, byte[] out) {
		return encodeKeyRelease(remapKey(keyCode, KeyEvent.KEY_LOCATION_STANDARD), out);
	}

	/** Presses the keys of a combination (or the one key) then releases them in reverse order. */
	private int encodeTap(int cmdCode, byte[] out, int offset) {
		int[] keys = (cmdCode >= 0x4600 && cmdCode < 0x4600 + COMBINATIONS.length)
				? COMBINATIONS[cmdCode - 0x4600] : new int[] { cmdCode };
		int n = offset;
		for (int i = 0; i < keys.length; i++)
			n += copyCode(pressCodes, keys[i], out, n);
		for (int i = keys.length - 1; i >= 0; i--)
			n += copyCode(releaseCodes, keys[i], out, n);
		return n - offset;
	}

	/** Key Pad: a press and release of the key (or combination). */
	final int keyPadTap(int code, byte[] out) {
		return encodeTap(code, out, 0);
	}

	/** Key Pad: the press of the key only. */
	final int keyPadPress(int code, byte[] out, int offset) {
		return copyCode(pressCodes, code, out, offset);
	}

	/** Key Pad: the release of the key only. */
	final int keyPadRelease(int code, byte[] out) {
		return copyCode(releaseCodes, code, out, 0);
	}

	final int keyPadRelease(int code, byte[] out, int offset) {
		return copyCode(releaseCodes, code, out, offset);
	}

	/**
	 * Sends one key. mode 0 is a press, 1 a release, 2 a press and release of the key or of the
	 * combination 0x4600-0x4602. The event gives the location; without one the key's standard
	 * location is used. A key code of 0 (a composed char) is looked up from the event's char.
	 */
	final synchronized void sendKey(int mode, int code, KeyEvent e, Locale locale) {
		int location = KeyEvent.KEY_LOCATION_STANDARD;
		if (e != null) {
			location = e.getKeyLocation();
			if (code == 0 && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
				code = KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar());
		}
		int cmdCode = remapKey(code, location);
		int n;
		if (mode == 0) {
			n = copyCode(pressCodes, cmdCode, this.block, 4);
			// the on-screen keyboard's latched keys are its own to release (KeyboardPanel.clear)
			if (n > 0 && !this.heldKeys.contains(new Integer(cmdCode)) && (e == null || !(e.getSource() instanceof KeyboardPanel)))
				this.heldKeys.add(new Integer(cmdCode));
		} else if (mode == 1) {
			n = copyCode(releaseCodes, cmdCode, this.block, 4);
			this.heldKeys.remove(new Integer(cmdCode));
		} else {
			n = encodeTap(cmdCode, this.block, 4);
		}
		if (n > 0)
			queueBlock(n);
	}

	final void sendKeyEvent(int mode, int code, KeyEvent e, Locale locale) {
		sendKey(mode, code, e, locale);
	}

	final void dispatch(int mode, int code, KeyEvent e, Locale locale) {
		sendKey(mode, code, e, locale);
	}

	/** Sends a release for every key pressed on the keyboard (not the on-screen one) and not yet released. */
	final synchronized void releaseKeys() {
		int n = 0;
		for (int i = this.heldKeys.size() - 1; i >= 0; i--)
			n += copyCode(releaseCodes, ((Integer) this.heldKeys.get(i)).intValue(), this.block, 4 + n);
		this.heldKeys.clear();
		if (n > 0)
			queueBlock(n);
	}

	/** Queues block[0..4+n) as the plain block AA 55 n-lo n-hi data. */
	private void queueBlock(int n) {
		this.block[0] = -86;
		this.block[1] = 85;
		this.block[2] = (byte) n;
		this.block[3] = (byte) (n >>> 8);
		// CounterCipher reads whole 8-byte blocks
		byte[] plain = new byte[(n + 11) / 8 * 8];
		System.arraycopy(this.block, 0, plain, 0, n + 4);
		this.queue.add(plain);
	}

	/**
	 * Writes a frame that is already ciphered (the Key Pad's) at once: its cipher counter is older
	 * than that of any block still queued.
	 */
	final void send(byte[] frame, int len) {
		synchronized (this.client.sessionCipher) {
			this.client.connection.connection.writeAll(frame, len);
		}
	}

	/**
	 * Ciphers, compresses, frames and writes the queued blocks in order. Ciphering and writing hold
	 * the cipher, so no other frame's counter comes between.
	 */
	public final void run() {
		try {
			while (!this.client.stopped) {
				byte[] plain = (byte[]) this.queue.take();
				CounterCipher cipher = this.client.sessionCipher;
				synchronized (cipher) {
					int ciphered = cipher.encrypt(this.cipherBuffer, 0, plain, 0, (plain[2] & 255 | (plain[3] & 255) << 8) + 4);
					int packed = this.client.packetEncoder.encode(this.cipherBuffer, ciphered, this.packBuffer);
					byte[] frame = new byte[packed + 2];
					System.arraycopy(this.packBuffer, 0, frame, 2, packed);
					frame[0] = (byte) packed;
					frame[1] = (byte) ((packed >>> 8) & 7 | ByteWriter.KIND_KEYS << 4 | 8);
					this.client.connection.connection.writeAll(frame, frame.length);
				}
			}
		} catch (InterruptedException e) {
		}
	}
}
