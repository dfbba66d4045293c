package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * One user of the device, as listed on the message board. The device sends the list as 32-byte
 * records: byte 0 the user id (type), byte 1 the status, bytes 2-5 the IPv4 address, bytes 6-31 the
 * name (UTF-8, padded with zeros).
 *
 * Status: the low 7 bits are the access state (0 none, 1 holds KVM, 2 holds KM, 3 another user holds
 * KVM, 4 another user holds KM, 5 no access), 0x80 marks a user whose chat is off.
 */
public final class HostEntry {
	public static final int RECORD_SIZE = 32;
	static final int NAME_SIZE = RECORD_SIZE - 6;

	private int type;
	private int status;
	private String name = "";
	private String address = "";
	private boolean locked;
	private boolean skipped;
	private int timeout;
	private boolean timeoutSet;

	public HostEntry() {
	}

	public static HostEntry parse(byte[] buf, int off) {
		HostEntry entry = new HostEntry();
		entry.type = buf[off] & 0xff;
		entry.status = buf[off + 1] & 0xff;
		entry.address = (buf[off + 2] & 0xff) + "." + (buf[off + 3] & 0xff) + "." + (buf[off + 4] & 0xff) + "." + (buf[off + 5] & 0xff);
		int len = 0;
		while (len < NAME_SIZE && buf[off + 6 + len] != 0) {
			len++;
		}
		entry.name = new String(buf, off + 6, len, StandardCharsets.UTF_8);
		return entry;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void clearType(int type) {
		this.type = type;
	}

	public final int getType() {
		return this.type;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final boolean isLocked() {
		return this.locked;
	}

	public final void setStatus(int status) {
		this.status = status & 0xff;
	}

	public final int getStatus() {
		return this.status;
	}

	private int state() {
		return this.status & 0x7f;
	}

	public final boolean isStateOne() {
		return state() == 1;
	}

	public final boolean isStateTwo() {
		return state() == 2;
	}

	public final boolean isStateThree() {
		return state() == 3;
	}

	public final boolean isStateFour() {
		return state() == 4;
	}

	public final boolean isStateFive() {
		return state() == 5;
	}

	/**
	 * The user that holds KVM or KM.
	 */
	public final boolean isActive() {
		return isStateOne() || isStateTwo();
	}

	public final boolean isFlagged() {
		return (this.status & 0x80) != 0;
	}

	public final void setFlagged(boolean flagged) {
		this.status = flagged ? this.status | 0x80 : this.status & 0x7f;
	}

	/**
	 * Marks the entry of this client's own user.
	 */
	public final void setSkipped() {
		this.skipped = true;
	}

	public final boolean isSkipped() {
		return this.skipped;
	}

	public final boolean isLocal() {
		return this.skipped;
	}

	/**
	 * Talk state: low 7 bits 0 idle, 1 talking, 2 requested; 0x80 once the user's stream is heard.
	 */
	public final boolean hasTimeout() {
		return this.timeoutSet;
	}

	public final int getTimeout() {
		return this.timeout;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
		this.timeoutSet = true;
	}

	/**
	 * The name with the address, as the chat shows the sender.
	 */
	public final String describe() {
		return this.locked ? this.name : this.name + "(" + this.address + ")";
	}

	public final String toString() {
		return this.name;
	}
}
