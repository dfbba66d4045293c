/*
 * Serves a disk image file as block storage through a RandomAccessFile. sendCommand must run
 * first: it stores the volume, opens or sizes the file and sets writable. Every block method turns
 * a block id into the byte offset id times sectorSize() and goes through readAt or writeAt.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A disk image file as a DeviceIo: sectors of the volume's sector size read from and written to
 * the file. Option 1 opens an existing image (writable if the file is), option 2 creates one of
 * the volume's size.
 */
public final class DeviceIoFile extends DeviceIoBase {
	private RandomAccessFile file;

	public final long sendCommand(FatVolume volume, String path, int option) {
		this.volume = volume;
		try {
			// Any option other than 2 takes the open path. Option 2 opens read-write and sets the
			// length to the volume's total size. On IOException, file is left null and -2 is
			// returned.
			if (option == 2) {
				file = new RandomAccessFile(path, "rw");
				file.setLength(volume.getTotalSize());
				writable = true;
			} else {
				writable = new File(path).canWrite();
				file = new RandomAccessFile(path, writable ? "rw" : "r");
			}
			return file.length();
		} catch (IOException e) {
			file = null;
			return -2;
		}
	}

	final int readAt(long pos, byte[] dst, int off, int len) {
		try {
			// Zero-filling first means bytes past the end of the image come back as zeros. The
			// loop stops at end of file, so done can be less than len.
			java.util.Arrays.fill(dst, off, off + len, (byte) 0);
			file.seek(pos);
			int done = 0;
			while (done < len) {
				int n = file.read(dst, off + done, len - done);
				if (n < 0)
					break;
				done += n;
			}
			return done;
		} catch (IOException e) {
			return -1;
		}
	}

	final int writeAt(long pos, byte[] src, int off, int len) {
		try {
			file.seek(pos);
			file.write(src, off, len);
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	public final void reset() {
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
		}
		file = null;
	}

	public final void setActive(boolean active) {
	}

	public final boolean isReady() {
		return false;
	}

	public final boolean isAvailable(int id) {
		return false;
	}

	public final byte[] readBlock(int id) {
		byte[] b = new byte[sectorSize()];
		// The long cast keeps the offset from overflowing int: 5,000,000 × 512 = 2,560,000,000 is
		// past Integer.MAX_VALUE.
		readAt((long) id * b.length, b, 0, b.length);
		return b;
	}

	public final int sendBlock(int id, byte[] data, int offset) {
		return writeAt((long) id * sectorSize(), data, offset, sectorSize());
	}

	public final int fetchBlock(int id, byte[] data, int offset) {
		// On a read-only image this write is refused with -1.
		return writable ? sendBlock(id, data, offset) : -1;
	}

	public final void readBlockInto(int id, byte[] data, int offset) {
		// The length is clamped so a buffer shorter than a sector past offset is not overrun.
		int size = Math.min(sectorSize(), data.length - offset);
		readAt((long) id * sectorSize(), data, offset, size);
	}

	public final byte[] getBlock(int id) {
		return readBlock(id);
	}
}
