/*
 * Reads 2048-byte data blocks from a CD image file, opened read-only. sendCommand opens the path,
 * checks the first twelve bytes against the sync pattern and reads the mode byte at offset 15 to
 * pick the sector length and where data starts in each sector. readBlock and getBlock then seek to
 * block * sectorSize + dataOffset, so sendCommand must run before them. Most of the other DeviceIo
 * methods return fixed values or do nothing.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CdImageReader implements DeviceIo {
	private RandomAccessFile file;
	/**
	 * readBlock fills and returns this same array each time, so the next read overwrites what a
	 * caller got before.
	 */
	private byte buffer[] = new byte[3072];
	private final byte syncHeader[] = {
			0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, 0
	};
	private int dataOffset;
	private int sectorSize;
	private long fileLength;

	// opens the image, detects the sector layout and returns the data size in bytes
	public final long sendCommand(FatVolume volume, String path, int option) {
		try {
			file = new RandomAccessFile(path, "r");
			fileLength = file.length();
			file.readFully(buffer, 0, 16);
			boolean hasSync = true;
			for (int j = 0; j < syncHeader.length; j++)
				if (syncHeader[j] != buffer[j]) {
					hasSync = false;
					break;
				}

			if (!hasSync) {
				// Without the sync pattern, sectors are taken as 2336 bytes with data starting 8
				// bytes in.
				dataOffset = 8;
				sectorSize = 2336;
			} else {
				// Byte 15 comes after the 12 sync bytes and 3 address bytes; mode 1 puts data at
				// 16 and mode 2 at 24.
				switch (buffer[15]) {
					case 1: // '\001'
						dataOffset = 16;
						sectorSize = 2352;
						break;

					case 2: // '\002'
						dataOffset = 24;
						sectorSize = 2352;
						break;

					default:
						// Any other mode value gives -2, the same result as an I/O failure.
						return -2L;
				}
			}
			long sectors = fileLength / sectorSize;
			// Each sector yields 2048 data bytes, so 10 sectors give 10 << 11 = 20480; a partial
			// trailing sector is dropped by the integer division.
			return sectors << 11;
		} catch (FileNotFoundException filenotfoundexception) {
		} catch (IOException ioexception) {
		}
		return -2L;
	}

	public final boolean isReady() {
		return false;
	}

	public final boolean isAvailable(int i) {
		return false;
	}

	public final void setActive(boolean flag) {
	}

	public final void reset() {
		if (file != null)
			try {
				file.close();
			} catch (IOException ioexception) {
			}
		file = null;
	}

	public final byte[] readBlock(int block) {
		// The long cast keeps large block numbers from overflowing int; block 3 of a mode 1 image
		// starts at 3 * 2352 + 16 = 7072.
		long pos = (long) block * sectorSize + dataOffset;
		try {
			file.seek(pos);
			file.readFully(buffer, 0, 2048);
		} catch (IOException ioexception) {
			// On a failed read the buffer goes back as it is, holding old bytes or a partly filled
			// block.
			return buffer;
		}
		return buffer;
	}

	public final int sendBlock(int i, byte data[], int j) {
		return 0;
	}

	public final int receiveBlock(int i, byte data[], int j) {
		return 0;
	}

	public final void readBlockInto(int block, byte data[], int offset) {
	}

	public final void setBytes(byte data[], int i) {
	}

	public final void setData(byte data[]) {
	}

	public final int flush() {
		return 0;
	}

	public final byte[] getBlock(int i) {
		return readBlock(i);
	}

	public final int fetchBlock(int i, byte data[], int j) {
		return 0;
	}

	public final boolean isWritable() {
		return false;
	}
}
