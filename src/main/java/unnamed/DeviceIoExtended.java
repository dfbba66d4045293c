package unnamed;

import java.util.HashMap;
import java.util.HashSet;

/**
 * In-memory sector store for a folder presented as a FAT volume: holds the sectors the volume
 * wrote (boot sector, FAT, directories); getBlock returns null for any other sector, which the
 * caller then reads from the host file. Type 3 takes the remote's writes, keeping each block's
 * version from before the first write (setActive(true) shows those) and the clusters written.
 */
public final class DeviceIoExtended extends DeviceIoBase {
	private final HashMap blocks = new HashMap();
	private final HashMap originals = new HashMap();
	private final HashSet writtenClusters = new HashSet();
	private boolean showOriginals;

	public final long sendCommand(FatVolume volume, String path, int option) {
		this.volume = volume;
		this.writable = option == 3;
		return 0L;
	}

	private int store(int id, byte[] data, int offset) {
		byte[] b = new byte[sectorSize()];
		System.arraycopy(data, offset, b, 0, Math.min(b.length, data.length - offset));
		blocks.put(new Integer(id), b);
		return b.length;
	}

	public final void reset() {
		blocks.clear();
		originals.clear();
		writtenClusters.clear();
	}

	public final void setActive(boolean active) {
		showOriginals = active;
	}

	public final boolean isReady() {
		return writable;
	}

	public final boolean isAvailable(int cluster) {
		return writtenClusters.contains(new Integer(cluster));
	}

	public final byte[] readBlock(int id) {
		byte[] b = (byte[]) blocks.get(new Integer(id));
		return b != null ? b : new byte[sectorSize()];
	}

	public final int sendBlock(int id, byte[] data, int offset) {
		return store(id, data, offset);
	}

	public final int fetchBlock(int id, byte[] data, int offset) {
		if (!writable)
			return -1;
		Integer key = new Integer(id);
		if (!originals.containsKey(key))
			originals.put(key, blocks.get(key));
		writtenClusters.add(new Integer(volume.clusterForOffset(id)));
		return store(id, data, offset);
	}

	public final void readBlockInto(int id, byte[] data, int offset) {
		byte[] b = readBlock(id);
		System.arraycopy(b, 0, data, offset, Math.min(b.length, data.length - offset));
	}

	public final byte[] getBlock(int id) {
		Integer key = new Integer(id);
		if (showOriginals && originals.containsKey(key))
			return (byte[]) originals.get(key);
		return (byte[]) blocks.get(key);
	}
}
