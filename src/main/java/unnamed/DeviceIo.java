/*
 * Declares block-level device operations keyed by an integer id, plus command, readiness,
 * activation and flush calls; DeviceIoImpl carries them out, mostly by delegating to a
 * BlockEngine.
 */
package unnamed;

public interface DeviceIo {
	void reset();

	long sendCommand(FatVolume volume, String command, int option);

	void setActive(boolean active);

	boolean isReady();

	boolean isAvailable(int id);

	byte[] readBlock(int id);

	int sendBlock(int id, byte[] data, int length);

	int fetchBlock(int id, byte[] data, int length);

	int receiveBlock(int id, byte[] data, int length);

	void readBlockInto(int id, byte[] data, int offset);

	byte[] getBlock(int id);

	void setBytes(byte[] data, int length);

	void setData(byte[] data);

	int flush();

	boolean isWritable();
}
