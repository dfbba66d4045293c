package unnamed;

/**
 * What the two sector stores (DeviceIoFile, DeviceIoExtended) share: the volume whose sector size
 * they use, whether the remote may write, and the backup FAT held in memory.
 */
abstract class DeviceIoBase implements DeviceIo {
	FatVolume volume;
	boolean writable;
	private byte[] fatBackup;

	final int sectorSize() {
		return volume.getBootSector().reservedSectors;
	}

	public final int receiveBlock(int id, byte[] data, int offset) {
		return sendBlock(id, data, offset);
	}

	public final void setBytes(byte[] data, int length) {
		fatBackup = new byte[length];
		System.arraycopy(data, 0, fatBackup, 0, length);
	}

	public final void setData(byte[] data) {
		if (fatBackup != null)
			System.arraycopy(fatBackup, 0, data, 0, Math.min(data.length, fatBackup.length));
	}

	public final int flush() {
		return 0;
	}

	public final boolean isWritable() {
		return writable;
	}
}
