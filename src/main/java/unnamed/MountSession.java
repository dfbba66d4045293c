package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The MountDialog's own session: opens the medium of Settings.getCurrent().operation, connects to
 * the device and serves its requests through the PacketChannel until stopped. As the channel's
 * BlockSource it reads and writes the session socket; ints are little-endian like BufferUtil's.
 */
final class MountSession implements Runnable, BlockSource {
	/** where the session connects */
	static String host = "127.0.0.1";
	static int port;

	MountDialog owner;
	DiskImageMount mount;
	Socket socket;
	PacketChannel channel;
	InputStream stream;
	PanelListener display;
	private OutputStream out;

	public final void run() {
		mount = DiskImageMount.open(Settings.getCurrent().operation, display);
		if (mount.status < 0)
			return;
		try {
			socket = new Socket(host, port);
			stream = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			return;
		}
		channel.addListener(mount);
		try {
			channel.pumpUntilStopped();
		} catch (RuntimeException e) {
			// the stream was closed by stop()
		} finally {
			channel.removeListener(mount);
		}
	}

	public final int read(byte[] data, int len) {
		try {
			new DataInputStream(stream).readFully(data, 0, len);
			return len;
		} catch (IOException e) {
			channel.stopped = true;
			throw new ArrayBoundsException();
		}
	}

	public final int write(byte[] data, int len) {
		try {
			out.write(data, 0, len);
			out.flush();
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	public final int readInt() {
		byte[] b = new byte[4];
		read(b, 4);
		return BufferUtil.readInt(b, 0);
	}
}
