/*
 * Implements DeviceIo mostly by forwarding each call to one BlockEngine. It also records every id
 * passed to sendBlock or receiveBlock in a set, and getBlock hands out a block only for an id in
 * that set. The readiness, availability and writability queries report false, setActive does
 * nothing, and fetchBlock reports 0.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class DeviceIoImpl implements DeviceIo {
	private BlockEngine engine;
	/**
	 * Raw set of boxed Integer ids. It gains an entry on each send or receive with a new id, and
	 * nothing here removes entries, not even reset.
	 */
	private Set seenIds;

	public DeviceIoImpl() {
		this.engine = new BlockEngine();
		this.seenIds = new HashSet();
	}

	public final long sendCommand(FatVolume volume, String command, int option) {
		this.engine.sendCommand(volume, command, option);
		// The engine's result is discarded, so callers always get 0 whatever the command does.
		return 0L;
	}

	public final boolean isReady() {
		return false;
	}

	public final boolean isAvailable(int id) {
		return false;
	}

	public final void setActive(boolean active) {
	}

	public final void reset() {
		if (this.engine != null) {
			this.engine.reset();
		}

	}

	public final byte[] readBlock(int id) {
		return this.engine.readBlock(id);
	}

	public final int sendBlock(int id, byte[] data, int length) {
		this.seenIds.add(new Integer(id));
		return this.engine.transfer(id, data, length);
	}

	public final int fetchBlock(int id, byte[] data, int length) {
		return 0;
	}

	public final int receiveBlock(int id, byte[] data, int length) {
		this.seenIds.add(new Integer(id));
		byte[] buffer = data;
		return this.engine.transfer(id, buffer, length);
	}

	public final boolean isWritable() {
		return false;
	}

	public final void readBlockInto(int id, byte[] data, int offset) {
		this.engine.readBlockInto(id, data, offset);
	}

	public final void setBytes(byte[] data, int length) {
		this.engine.setBytes(data, length);
	}

	public final void setData(byte[] data) {
		this.engine.setData(data);
	}

	public final int flush() {
		return this.engine.flush();
	}

	// only blocks that were sent or received before are handed out
	public final byte[] getBlock(int id) {
		return this.seenIds.contains(new Integer(id)) ? this.readBlock(id) : null;
	}
}
