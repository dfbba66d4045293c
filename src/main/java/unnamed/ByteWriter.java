package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The receive loop (ClientApplet.receiveLoop): after login, run() reads every frame the device sends
 * through the connection's EncryptedProtocolSocket and hands each message to the part that
 * handles it. It runs on the calling thread until the connection ends.
 *
 * Frame layout, the same two header bytes the client writes:
 * <pre>
 *   [n lo][kind &lt;&lt; 4 | n &gt;&gt; 8 &amp; 0x0F][n bytes of body]          n &lt;= 4095
 * </pre>
 * kind KIND_CHANNEL (0x0): body[0..1] is a big-endian channel:
 * <ul>
 * <li>CH_KEEPALIVE 0x0000: the keep-alive 04 00 00 00 00 00; nothing to do.</li>
 * <li>CH_USER 0x0004: [cmd hi][cmd lo][len hi][len lo][payload], the layout KvmManager sends;
 * USER_* commands below go to KvmManager.</li>
 * <li>CH_MEDIA 0x0006: [id][6][typeCode][subCode][flags][mode][op][...]: virtual media and USB,
 * MEDIA_* ops below.</li>
 * <li>CH_SOUND 0x0007: [00 00][16-bit PCM], handed to AudioPlayer.enqueue.</li>
 * <li>CH_WRAPPED 0x000B: [flags hi][flags lo][cipher text], the wrapper EncryptedProtocolSocket
 * writes: decodePacket undoes it (flags bit 0 DES, 1 3DES, 2 codec, 3 RC4, 13-15 pad length) and
 * the plain bytes, one or more whole frames, are read next.</li>
 * </ul>
 * kind KIND_SCREEN (0x5): body[0] is a SCREEN_* type; the rest goes to the session object
 * (RfbFrameDecoder.processMessage).
 * <br>
 * kind KIND_FILE (0xD): [inner length BE16][opcode][...], the layout FileTransfer sends: resource
 * downloads (RESOURCE_*) go to ResourceCache, file, session, text and command requests (FILE_*,
 * SESSION_OPEN, TEXT, COMMAND*) to FileTransfer.
 */
public final class ByteWriter {
	public static final int KIND_CHANNEL = 0x0;
	public static final int KIND_SCREEN = 0x5;
	public static final int KIND_FILE = 0xD;

	public static final int CH_KEEPALIVE = 0x0000;
	public static final int CH_USER = 0x0004;
	public static final int CH_MEDIA = 0x0006;
	public static final int CH_SOUND = 0x0007;
	public static final int CH_WRAPPED = 0x000B;
	/** [leds]: the remote keyboard's lock state, bit 0 Scroll, 1 Num, 2 Caps Lock (KeyLockPanel). */
	public static final int CH_LOCK_STATE = 0x0005;

	/** [width BE16][height BE16]: the remote video resolution. */
	public static final int SCREEN_SIZE = 1;
	/** [flags][bytes]: a piece of one JpegDecoder.decode payload; flags bit 0 marks the last piece. */
	public static final int SCREEN_VIDEO = 2;
	/** A TerminalScreen packet: a text row, the cursor or a scroll. */
	public static final int SCREEN_TEXT = 3;
	/** [width BE16][height BE16][offsetX BE16][offsetY BE16]: reply to the auto-sync request. */
	public static final int SCREEN_SYNC = 4;
	/** [mode]: the mouse sync mode in use (CursorWindow.setSyncMode). */
	public static final int SCREEN_MOUSE_MODE = 5;
	/** [mode]: the virtual media mode (CursorWindow.setVirtualMediaMode). */
	public static final int SCREEN_MEDIA_MODE = 6;

	/*
	 * Opcodes the client sends (RfbFrameDecoder), each as a short frame [len][0x50][opcode][...]
	 * (or its encoded form [len][0x58], see EncryptedProtocolSocket.writeFrame).
	 */
	/** []: stop sending video. */
	public static final int SCREEN_STOP = 0x10;
	/**
	 * [quality][tolerance][sensitivity][motion][grayscale][refresh on][refresh s][offsetX BE16]
	 * [offsetY BE16][dirty]: the video settings; (re)starts video with a whole frame.
	 */
	public static final int SCREEN_SETTINGS = 0x11;
	/** [part 0|1][128 bytes]: half of the 256-entry gamma lookup, sent before SCREEN_SETTINGS. */
	public static final int SCREEN_LUT = 0x12;
	/** [dx BE16][dy BE16] (signed): move the picture while the settings dialog is open. */
	public static final int SCREEN_OFFSET = 0x13;
	/** [width LE16][height LE16]: auto-sync request (VideoSettingsDialog), answered by SCREEN_SYNC. */
	public static final int SCREEN_SYNC_REQUEST = 0x20;

	/** [sender][flag][kind][data]: KvmManager.onPacket (kind 0 chat text, 1 user list). */
	public static final int USER_MESSAGE = 8;
	/** [request][result]: answer to an access request. */
	public static final int USER_ACCESS = 9;
	/** [user][d0][d1]: KvmManager.onUserState. */
	public static final int USER_STATE = 10;
	/** [requester][target]: a talk request. */
	public static final int USER_TALK_REQUEST = 11;
	/** [target][user]: a talk request was accepted. */
	public static final int USER_TALK_REPLY = 12;

	/** [vendorId][bus][device][interface][endpoint]: the device's USB settings. */
	public static final int MEDIA_CONFIG = 1;
	/** []: the device ended media session id: the mounts it was given (pending) are unmounted. */
	public static final int MEDIA_END = 2;

	/** [id BE16][size BE32][name]: a resource (font, image) download begins. */
	public static final int RESOURCE_BEGIN = 0x30;
	/** [id BE16][bytes]: the next piece of that resource. */
	public static final int RESOURCE_DATA = 0x31;
	/** [revision][version BE32]: the resources are complete. */
	public static final int RESOURCE_END = 0x32;
	/** [objectId 2][fileType][openMode]: the device asks for a file (FileTransfer). */
	public static final int FILE_OPEN = 0x33;
	/** [objectId 2][name]: the device offers a file to save. */
	public static final int FILE_SAVE = 0x34;
	/** [objectId 2]: send the whole file opened for objectId (FileTransfer opcode 53 chunks, 181 when none). */
	public static final int FILE_READ = 0x35;
	/** [objectId 2]: stream that file on its own thread (ChunkSender, opcode 50 blocks). */
	public static final int FILE_STREAM = 0x36;
	/** [objectId 2][last][bytes]: a piece of the file offered by FILE_SAVE; last 1 ends it. */
	public static final int FILE_WRITE = 0x37;
	/**
	 * [ip BE32][port BE16][key 32][cipher seed 20][codec key 16][session key]: open an extra session
	 * (FileTransfer.openSession), reported with this opcode.
	 */
	public static final int SESSION_OPEN = 0x26;
	/** [0][code]: a command code, answered with the same opcode. */
	public static final int COMMAND_CODE = 0x27;
	/** [confirm][target BE32][payload]: a command, answered with the same opcode. */
	public static final int COMMAND = 0x2B;
	/** [code BE16]...: chars to render as glyph bitmaps, answered with the same opcode. */
	public static final int TEXT = 0x2C;
	/**
	 * [id 2][last][name, 0][... up to offset 70][key bytes]: one system macro, both ways (ServerLink);
	 * the device's carry the session id the client's then echo.
	 */
	public static final int SYSTEM_MACRO = 0x29;
	/** [id 2][list]: list 1 before an upload of the system macros, 2 asks the device for them. */
	public static final int SYSTEM_MACRO_SELECT = 0x2A;

	/** Client to device: [len lo][0x48 | len bits 8-10][ciphered AA 55 n-lo n-hi PS/2 set 2 scan codes]. */
	public static final int KIND_KEYS = 0x4;
	/** Client to device, short frame: [buttons][dx][dy][wheel] (InputHandler). */
	public static final int INPUT_MOUSE = 0x4D;
	/** Client to device, short frame: [mode][0][0], the mouse sync mode (CursorWindow.sendSyncMode). */
	public static final int INPUT_SYNC_MODE = 0x57;

	public static int nextId = 1;

	public RfbFrameDecoder decoder;
	public ResourceCache resourceCache;
	public DynamicStreamBuffer streamBuffer;
	public FileTransfer transfer;
	public UsbConfig config = new UsbConfig();
	public MediaInfo info = new MediaInfo();
	/** Session id of a mount request to the file ids it announced. */
	public Map pending = new HashMap();

	private EncryptedProtocolSocket socket;
	private byte[] header = new byte[2];
	private byte[] body = new byte[4096];
	private Map resources = new HashMap();

	public static final class UsbConfig {
		public byte vendorId;
		public byte busNumber;
		public byte deviceNumber;
		public byte interfaceNumber;
		public byte endpointNumber;
	}

	public static final class MediaInfo {
		public byte id;
		public byte typeCode;
		public byte subCode;
		public byte flags;
		public byte mode;
	}

	public ByteWriter() {
	}

	public static void writeInt(int value, byte[] buf, int off) {
		buf[off] = (byte) (value >> 24);
		buf[off + 1] = (byte) (value >> 16);
		buf[off + 2] = (byte) (value >> 8);
		buf[off + 3] = (byte) value;
	}

	public static void writeShort(int value, byte[] buf, int off) {
		buf[off] = (byte) (value >> 8);
		buf[off + 1] = (byte) value;
	}

	public static void writeChar(char value, byte[] buf, int off) {
		writeShort(value, buf, off);
	}

	static int readShort(byte[] buf, int off) {
		return (buf[off] & 0xFF) << 8 | buf[off + 1] & 0xFF;
	}

	static int readInt(byte[] buf, int off) {
		return readShort(buf, off) << 16 | readShort(buf, off + 2);
	}

	/**
	 * Reads and dispatches frames until the device closes the connection, a read fails or times
	 * out, or the client stops. A lost connection (not a stop) is reported and ends the client.
	 */
	public final void run() {
		ClientApplet app = ClientApplet.getInstance();
		this.transfer = app.fileTransfer;
		this.socket = app.connection.connection;
		try {
			while (!app.stopped) {
				this.socket.sendKeepAlive();
				int length = this.readFrame();
				if (length < 0) {
					break;
				}
				this.dispatch(this.header[1] >> 4 & 0x0F, this.body, length);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// readBytes throws this (ArrayBoundsException) on a closed or silent connection.
		}
		if (!app.stopped) {
			app.showMessage("Error", "Connection lost.");
			app.stop();
		}
	}

	/**
	 * Reads one frame into header and body and returns the body length, or -1 when the connection
	 * failed. readBytes returns 0 when the bytes came from decrypted data already held.
	 */
	private int readFrame() {
		if (this.socket.readBytes(this.header, 2) < 0) {
			return -1;
		}
		int length = this.header[0] & 0xFF | (this.header[1] & 0x0F) << 8;
		if (length > 0 && this.socket.readBytes(this.body, length) < 0) {
			return -1;
		}
		return length;
	}

	final void dispatch(int kind, byte[] data, int length) {
		switch (kind) {
		case KIND_CHANNEL:
			if (length >= 2) {
				this.dispatchChannel(readShort(data, 0), data, length);
			}
			break;
		case KIND_SCREEN:
			if (length >= 1 && this.decoder != null) {
				this.decoder.processMessage(data[0] & 0xFF, data, 1, length - 1);
			}
			break;
		case KIND_FILE:
			if (length >= 3) {
				this.dispatchFile(data[2] & 0xFF, data, length);
			}
			break;
		default:
			break;
		}
	}

	private void dispatchChannel(int channel, byte[] data, int length) {
		switch (channel) {
		case CH_WRAPPED:
			if (length >= 4) {
				int flags = readShort(data, 2);
				byte[] cipherText = new byte[length - 4];
				System.arraycopy(data, 4, cipherText, 0, cipherText.length);
				// The plain bytes are queued in the socket, so the next readFrame reads them.
				this.socket.decodePacket(flags, cipherText, cipherText.length);
			}
			break;
		case CH_USER:
			if (length >= 6) {
				int payloadLength = Math.min(readShort(data, 4), length - 6);
				byte[] payload = new byte[payloadLength];
				System.arraycopy(data, 6, payload, 0, payloadLength);
				this.dispatchUser(readShort(data, 2), payload);
			}
			break;
		case CH_MEDIA:
			this.dispatchMedia(data, length);
			break;
		case StreamChannel.READ_REQUEST:
		case StreamChannel.DATA:
		case StreamChannel.WRITE_REQUEST:
			// block requests for mounted media (the layout is in StreamChannel)
			this.transfer.catalog.dispatch(channel, data, length);
			break;
		case CH_LOCK_STATE:
			if (length >= 3 && ClientApplet.getInstance().mainFrame != null) {
				ClientApplet.getInstance().mainFrame.floatingToolbar.lockLeds.setLockState(data[2]);
			}
			break;
		case CH_SOUND:
			AudioPlayer player = ClientApplet.getInstance().audioPlayer;
			if (player != null && length > 2) {
				byte[] sound = new byte[length - 2];
				System.arraycopy(data, 2, sound, 0, sound.length);
				player.enqueue(sound, sound.length);
			}
			break;
		default:
			break;
		}
	}

	private void dispatchUser(int command, byte[] payload) {
		KvmManager kvm = KvmManager.getInstance();
		switch (command) {
		case USER_MESSAGE:
			if (payload.length >= 3) {
				byte[] text = new byte[payload.length - 3];
				System.arraycopy(payload, 3, text, 0, text.length);
				kvm.onPacket(payload[0], payload[1], payload[2] & 0xFF, text);
			}
			break;
		case USER_ACCESS:
			if (payload.length >= 2) {
				kvm.onCommandResult(USER_ACCESS, payload[0] & 0xFF, payload[1] & 0xFF);
			}
			break;
		case USER_STATE:
			if (payload.length >= 3) {
				kvm.onUserState(payload[0] & 0xFF, new byte[] { payload[1], payload[2] });
			}
			break;
		case USER_TALK_REQUEST:
			if (payload.length >= 2) {
				kvm.onTalkRequest(payload[0] & 0xFF, payload[1] & 0xFF);
			}
			break;
		case USER_TALK_REPLY:
			if (payload.length >= 2) {
				kvm.onTalkAccepted(payload[0] & 0xFF, payload[1] & 0xFF);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * [00 06][id][6][typeCode][subCode][flags][mode][op][...]: the header is kept in info, which
	 * the mount request (VirtualMediaDialog) echoes back.
	 */
	private void dispatchMedia(byte[] data, int length) {
		if (length < 9) {
			return;
		}
		this.info.id = data[2];
		this.info.typeCode = data[4];
		this.info.subCode = data[5];
		this.info.flags = data[6];
		this.info.mode = data[7];
		int op = data[8] & 0xFF;
		if (op == MEDIA_CONFIG && length >= 14) {
			this.config.vendorId = data[9];
			this.config.busNumber = data[10];
			this.config.deviceNumber = data[11];
			this.config.interfaceNumber = data[12];
			this.config.endpointNumber = data[13];
		} else if (op == MEDIA_END) {
			Vector fileIds = (Vector) this.pending.remove(new Integer(data[2] & 0xFF));
			for (int i = 0; fileIds != null && i < fileIds.size(); i++)
				this.transfer.catalog.unmount(((Integer) fileIds.get(i)).intValue());
		}
	}

	private void dispatchFile(int opcode, byte[] data, int length) {
		ResourceCache cache = ResourceCache.getInstance();
		switch (opcode) {
		case RESOURCE_BEGIN:
			if (length >= 9) {
				int id = readShort(data, 3);
				int size = readInt(data, 5);
				String name = new String(data, 9, length - 9, java.nio.charset.StandardCharsets.ISO_8859_1);
				this.resources.put(new Integer(id), cache.createEntry(id, size, name));
			}
			break;
		case RESOURCE_DATA:
			if (length >= 5) {
				ResourceCache.CacheEntry entry = (ResourceCache.CacheEntry) this.resources.get(new Integer(readShort(data, 3)));
				if (entry != null) {
					byte[] piece = new byte[length - 5];
					System.arraycopy(data, 5, piece, 0, piece.length);
					ResourceCache.appendData(entry, piece, piece.length);
				}
			}
			break;
		case RESOURCE_END:
			if (length >= 8) {
				cache.revision = data[3] & 0xFF;
				cache.version = readInt(data, 4);
			}
			this.resources.clear();
			cache.loadFonts();
			cache.loadDynamicFont();
			break;
		case SYSTEM_MACRO:
			ClientApplet.getInstance().connection.link.receive(data, length);
			break;
		case FILE_OPEN:
			if (length >= 7 && this.transfer != null) {
				final byte[] objectId = { data[3], data[4] };
				final byte fileType = data[5];
				final int openMode = data[6] & 0xFF;
				final FileTransfer files = this.transfer;
				// The chooser is modal; the loop must keep reading while the user picks.
				new Thread(new Runnable() {
					public void run() {
						files.processOpenRequest(objectId, fileType, openMode);
					}
				}).start();
			}
			break;
		case FILE_SAVE:
			if (length >= 5 && this.transfer != null) {
				final byte[] objectId = { data[3], data[4] };
				final String name = new String(data, 5, length - 5, java.nio.charset.StandardCharsets.ISO_8859_1);
				final FileTransfer files = this.transfer;
				new Thread(new Runnable() {
					public void run() {
						files.promptSaveFile(objectId, name);
					}
				}).start();
			}
			break;
		case FILE_READ:
			if (length >= 5 && this.transfer != null) {
				final byte[] objectId = { data[3], data[4] };
				final FileTransfer files = this.transfer;
				// up to 10 MiB: sent beside the loop, which keeps reading
				new Thread(new Runnable() {
					public void run() {
						files.sendOpenFile(objectId);
					}
				}).start();
			}
			break;
		case FILE_STREAM:
			if (length >= 5 && this.transfer != null) {
				this.transfer.streamOpenFile(new byte[] { data[3], data[4] });
			}
			break;
		case FILE_WRITE:
			if (length >= 6 && this.transfer != null) {
				this.transfer.writeFileData(new byte[] { data[3], data[4] }, data, 6, length - 6, data[5] != 0);
			}
			break;
		case SESSION_OPEN:
			if (length >= 77 && this.transfer != null) {
				final int ip = readInt(data, 3), port = readShort(data, 7);
				final byte[] key = Arrays.copyOfRange(data, 9, 41), seed = Arrays.copyOfRange(data, 41, 61);
				final byte[] codecKey = Arrays.copyOfRange(data, 61, 77), sessionKey = Arrays.copyOfRange(data, 77, length);
				final FileTransfer files = this.transfer;
				// the connect may take a while: the loop keeps reading
				new Thread(new Runnable() {
					public void run() {
						files.openSession(ip, port, key, seed, codecKey, sessionKey);
					}
				}).start();
			}
			break;
		case COMMAND_CODE:
			if (length >= 5 && this.transfer != null) {
				this.transfer.sendCommandCode(data[4] & 0xFF);
			}
			break;
		case COMMAND:
			if (length >= 8 && this.transfer != null) {
				byte[] payload = Arrays.copyOfRange(data, 8, length);
				this.transfer.sendCommand(data[3] != 0, readInt(data, 4), payload, payload.length);
			}
			break;
		case TEXT:
			if (length >= 5 && this.transfer != null) {
				this.transfer.sendEncodedText(data, 3, length - 3 & ~1);
			}
			break;
		default:
			break;
		}
	}
}
