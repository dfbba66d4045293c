package unnamed;

/**
 * Byte and timing helpers.
 */
public final class ByteUtil {
	/** Writes value big-endian at buf[off..off+3]. */
	public static void putInt(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >>> 24);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 3] = (byte) value;
	}

	public static void pause(int millis) {
		ClientApplet.sleepMillis(millis);
	}
}
