package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * One user of the device, as listed on the message board. The device sends the list as 32-byte
 * records: byte 0 the user id, byte 1 the status, bytes 2-5 the IPv4 address, bytes 6-31 the
 * name (UTF-8, padded with zeros).
 *
 * Status: the low 7 bits are the access state (0 none, 1 holds KVM, 2 holds KM, 3 another user holds
 * KVM, 4 another user holds KM, 5 no access), 0x80 marks a user whose chat is off.
 */
public final class HostEntry {
	public static final int RECORD_SIZE = 32;
	static final int NAME_SIZE = RECORD_SIZE - 6;

	private int id;
	private int status;
	private String name = "";
	private String address = "";
	private boolean addressHidden;
	private boolean local;
	private int talkState;
	private boolean talkStateSet;

	public HostEntry() {
	}

	public static HostEntry parse(byte[] buf, int off) {
		HostEntry entry = new HostEntry();
		entry.id = buf[off] & 0xff;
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

	public final void setId(int id) {
		this.id = id;
	}

	public final int getId() {
		return this.id;
	}

	/**
	 * The name alone, without the address (the "All Users" entry).
	 */
	public final void setAddressHidden(boolean addressHidden) {
		this.addressHidden = addressHidden;
	}

	public final boolean isAddressHidden() {
		return this.addressHidden;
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

	public final boolean holdsKvm() {
		return state() == 1;
	}

	public final boolean holdsKm() {
		return state() == 2;
	}

	public final boolean isKvmHeldByOther() {
		return state() == 3;
	}

	public final boolean isKmHeldByOther() {
		return state() == 4;
	}

	public final boolean hasNoAccess() {
		return state() == 5;
	}

	/**
	 * The user that holds KVM or KM.
	 */
	public final boolean isActive() {
		return holdsKvm() || holdsKm();
	}

	public final boolean isChatOff() {
		return (this.status & 0x80) != 0;
	}

	public final void setChatOff(boolean chatOff) {
		this.status = chatOff ? this.status | 0x80 : this.status & 0x7f;
	}

	/**
	 * Marks the entry of this client's own user.
	 */
	public final void setLocal() {
		this.local = true;
	}

	public final boolean isLocal() {
		return this.local;
	}

	/**
	 * Talk state: low 7 bits 0 idle, 1 talking, 2 requested; 0x80 once the user's stream is heard.
	 */
	public final boolean hasTalkState() {
		return this.talkStateSet;
	}

	public final int getTalkState() {
		return this.talkState;
	}

	public final void setTalkState(int talkState) {
		this.talkState = talkState;
		this.talkStateSet = true;
	}

	/**
	 * The name with the address, as the chat shows the sender.
	 */
	public final String describe() {
		return this.addressHidden ? this.name : this.name + "(" + this.address + ")";
	}

	public final String toString() {
		return this.name;
	}
}
