package unnamed;

/**
 * Storage behind DeviceIoImpl: an image file holding the volume's metadata sectors, with the
 * backup FAT (each cluster's predecessor) kept in the file after the volume's last sector so a
 * later mount can find the host files again.
 */
final class BlockEngine {
	private final DeviceIoFile file = new DeviceIoFile();
	private FatVolume volume;

	final long sendCommand(FatVolume volume, String path, int option) {
		this.volume = volume;
		return file.sendCommand(volume, path, option);
	}

	final void reset() {
		file.reset();
	}

	final byte[] readBlock(int sector) {
		return file.readBlock(sector);
	}

	final int transfer(int sector, byte[] data, int offset) {
		return file.sendBlock(sector, data, offset);
	}

	final void readBlockInto(int sector, byte[] dst, int offset) {
		file.readBlockInto(sector, dst, offset);
	}

	final void setBytes(byte[] data, int len) {
		file.writeAt(volume.getTotalSize(), data, 0, len);
	}

	final void setData(byte[] dst) {
		file.readAt(volume.getTotalSize(), dst, 0, dst.length);
	}

	final int flush() {
		return file.flush();
	}
}
