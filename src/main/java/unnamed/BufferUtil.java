package unnamed;

/**
 * Little-endian byte helpers for the FAT structures (boot sector, FAT entries, directory entries).
 */
public final class BufferUtil {
	private BufferUtil() {
	}

	/** Copies the low bytes of the string's chars into dst, padding with blanks up to len. */
	static void putString(String s, byte[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = i < s.length() ? (byte) s.charAt(i) : (byte) ' ';
		}
	}

	/** Unsigned 16-bit value at off. */
	static int readShort(byte[] buf, int off) {
		return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8;
	}

	static int readInt(byte[] buf, int off) {
		return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24;
	}

	static void writeShort(byte[] buf, int off, int value) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
	}

	static void writeInt(byte[] buf, int off, int value) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
		buf[off + 2] = (byte) (value >> 16);
		buf[off + 3] = (byte) (value >> 24);
	}

	static void fill(byte[] buf, int off, int len, int value) {
		java.util.Arrays.fill(buf, off, off + len, (byte) value);
	}
}
