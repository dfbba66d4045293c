package unnamed;

import java.util.HashMap;

/**
 * The mounted media by file id. submit opens a medium (DiskImageMount.open) and registers it as a
 * listener on the channel the receive loop hands the device's block requests to (dispatch); the
 * channel's answers go out on the main connection as frames of their own.
 * <p>
 * Block traffic, as frame bodies of kind 0 (after the two length bytes); the first six bytes are
 * the PacketHeader [typeCode][flags][status][reserved][fileId BE16], ints big-endian:
 * <pre>
 *   READ_REQUEST  00 01 id 06 fileId addr:4 count:4   device asks for count blocks from addr
 *   WRITE_REQUEST 00 03 id 06 fileId addr:4 count:4   device will write count blocks at addr
 *   DATA          00 02 id 06 fileId data             the blocks of a write (device), or of a
 *                                                     read in pieces of up to 950 bytes (client)
 * </pre>
 */
final class StreamChannel implements BlockSource {
	private final HashMap mounts = new HashMap();
	final PacketChannel channel = new PacketChannel();

	StreamChannel() {
		channel.source = this;
	}

	/** Opens the medium; returns its file id, or the negative status when it cannot be opened. */
	final synchronized int submit(ImageOperation op) {
		DiskImageMount mount = DiskImageMount.open(op, null);
		if (mount.status < 0)
			return mount.status;
		DiskImageMount old = (DiskImageMount) mounts.put(new Integer(op.getFileId()), mount);
		if (old != null)
			channel.removeListener(old);
		channel.addListener(mount);
		return op.getFileId();
	}

	final synchronized DiskImageMount getEntry(int fileId) {
		return (DiskImageMount) mounts.get(new Integer(fileId));
	}

	/** Writes the medium back (DiskImageMount.unmount), closes it and forgets it. */
	final synchronized void unmount(int fileId) {
		DiskImageMount mount = (DiskImageMount) mounts.remove(new Integer(fileId));
		channel.removeListener(mount);
		mount.unmount();
	}

	static final int READ_REQUEST = 0x0001;
	static final int DATA = 0x0002;
	static final int WRITE_REQUEST = 0x0003;

	/** Hands one block-traffic frame body (channel READ_REQUEST, DATA or WRITE_REQUEST) to the mount it names. */
	final void dispatch(int kind, byte[] body, int length) {
		if (length < 6)
			return;
		PacketHeader h = new PacketHeader();
		h.typeCode = body[0];
		h.flags = body[1];
		h.status = body[2];
		h.reserved = body[3];
		h.fileIdHigh = body[4];
		h.fileIdLow = body[5];
		if (kind == DATA) {
			channel.notifyData(h, body, 6, length - 6);
		} else if (length >= 14) {
			int addr = FileTransfer.readInt(body, 6);
			int count = FileTransfer.readInt(body, 10);
			if (kind == READ_REQUEST)
				channel.notifyReadRequest(h, addr, count);
			else if (kind == WRITE_REQUEST)
				channel.notifyWriteRequest(h, addr, count);
		}
	}

	private static EncryptedProtocolSocket socket() {
		return ClientApplet.getInstance().connection.connection;
	}

	public final int read(byte[] data, int len) {
		return socket().readBytes(data, len);
	}

	/** Sends data[0..len) as the body of one frame of kind 0. */
	public final int write(byte[] data, int len) {
		byte[] frame = new byte[len + 2];
		frame[0] = (byte) len;
		frame[1] = (byte) (len >> 8 & 0x0F);
		System.arraycopy(data, 0, frame, 2, len);
		return socket().writeAll(frame, frame.length);
	}

	public final int readInt() {
		byte[] b = new byte[4];
		socket().readBytes(b, 4);
		return FileTransfer.readInt(b, 0);
	}
}
