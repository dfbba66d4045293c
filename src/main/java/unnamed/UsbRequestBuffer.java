/*
 * Describes one read or write request (type, byte address, offset, length) and collects its
 * payload into a 512 KiB static array. writePos belongs to each instance while the array is
 * shared, so every instance writes into the same bytes. append copies at writePos and moves it
 * forward, and reset rewinds it to 0. toString formats the request and turns the address into a
 * 512-byte sector number.
 */
package unnamed;

public final class UsbRequestBuffer {
	/**
	 * toString treats 1 as a read and 2 as a write.
	 */
	private int type = 0;
	private int address = 0;
	private int offset = 0;
	private int length = 0;

	public final void setType(int type) {
		this.type = type;
	}

	public final int getAddress() {
		return this.address;
	}

	public final void setAddress(int address) {
		this.address = address;
	}

	public final int getOffset() {
		return this.offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getLength() {
		return this.length;
	}

	public final void setLength(int length) {
		this.length = length;
	}

	public static byte[] getSharedBuffer() {
		return sharedBuffer;
	}

	public final void append(byte[] data, int offset, int count) {
		// A write past 524288 bytes makes arraycopy throw, and writePos is left unchanged.
		System.arraycopy(data, offset, sharedBuffer, this.writePos, count);
		this.writePos += count;
	}

	public final void reset() {
		this.writePos = 0;
	}

	public final int getWritePos() {
		return this.writePos;
	}

	public UsbRequestBuffer() {
		// The first constructor call allocates the array; getSharedBuffer returns null until then.
		if (sharedBuffer == null) {
			sharedBuffer = new byte[524288];
		}

	}

	public final String toString() {
		String result = null;
		switch (this.type) {
			case 1:
				// Address 0x1000 is shown as sector 0x8, because 4096 / 512 = 8.
				result = (new StringBuffer()).append("Get read request: addr=0x").append(Integer.toHexString(this.address))
						.append("  Sector:0x").append(Integer.toHexString(this.address / 512))
						.append(",len=").append(this.length)
						.append(",0x").append(Integer.toHexString(this.length))
						.append(" sectors").toString();
				break;
			case 2:
				// A write also reports its offset, in decimal and in hex.
				result = (new StringBuffer()).append("Get write request: addr=0x").append(Integer.toHexString(this.address))
						.append("  Sector:0x").append(Integer.toHexString(this.address / 512))
						.append(",len=").append(this.length)
						.append(",0x").append(Integer.toHexString(this.length))
						.append(",offset=").append(this.offset)
						.append(",0x").append(Integer.toHexString(this.offset)).toString();
				break;
			default:
				result = (new StringBuffer()).append("USBNetworkProtocol Not support output info, type = ")
						.append(this.type).toString();
		}

		return result;
	}

	private static byte[] sharedBuffer = null;
	private int writePos = 0;
}
