package unnamed;

/**
 * The link the Macro dialog uses for the device's own ("System") macros. Its packets start with
 * the length of what follows, two bytes high first, then an opcode: 41 carries one macro (see
 * MacroPanel.uploadServerMacros), 42 selects what the device does with the list:
 * [00][04][2A][sessionId 2 bytes][channel], channel 1 before an upload, 2 to ask for the list.
 */
final class ServerLink {
	byte[] sessionId = new byte[2];
	private ConnectionHolder holder;

	ServerLink(ConnectionHolder holder) {
		this.holder = holder;
	}

	final void selectChannel(int channel) {
		byte[] packet = new byte[6];
		packet[1] = 4;
		packet[2] = 42;
		System.arraycopy(this.sessionId, 0, packet, 3, 2);
		packet[5] = (byte) channel;
		send(packet, 0, 6);
	}

	final void send(byte[] buf, int off, int len) {
		this.holder.connection.writeBytes(buf, off, len);
	}
}
