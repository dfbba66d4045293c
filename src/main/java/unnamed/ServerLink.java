package unnamed;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The link the Macro dialog uses for the device's own ("System") macros. Its packets are the
 * body of a FileTransfer frame (kind 0xD): the length of what follows, two bytes high first, then
 * an opcode: ByteWriter.SYSTEM_MACRO carries one macro (see MacroPanel.uploadServerMacros),
 * ByteWriter.SYSTEM_MACRO_SELECT selects what the device does with the list:
 * [00][04][2A][sessionId 2 bytes][channel], channel 1 before an upload, 2 to ask for the list.
 * The device answers 2 with its macros, one SYSTEM_MACRO packet each, which carry the session id.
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
		packet[2] = ByteWriter.SYSTEM_MACRO_SELECT;
		System.arraycopy(this.sessionId, 0, packet, 3, 2);
		packet[5] = (byte) channel;
		send(packet, 0, 6);
	}

	/** Writes the packet behind the frame header [len lo][0xD0 | len bits 8-9], as FileTransfer.sendRaw. */
	final void send(byte[] buf, int off, int len) {
		byte[] frame = new byte[len + 2];
		frame[0] = (byte) len;
		frame[1] = (byte) (len >> 8 & 3 | 0xD0);
		System.arraycopy(buf, off, frame, 2, len);
		this.holder.connection.writeAll(frame, frame.length);
	}

	/** One of the device's system macros (body of a SYSTEM_MACRO frame): it joins the System list. */
	final void receive(byte[] data, int length) {
		if (length < 70) {
			return;
		}
		this.sessionId[0] = data[3];
		this.sessionId[1] = data[4];
		int end = 6;
		while (end < 70 && data[end] != 0) {
			end++;
		}
		final Channel macro = new Channel(new String(data, 6, end - 6));
		final byte[] keys = java.util.Arrays.copyOfRange(data, 70, length);
		// on the event thread, where the .mcr import also decodes keys (parseKeys is not reentrant)
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				ShortcutSettings.parseKeys(macro.pending, keys, 0, keys.length);
				Vector list = ShortcutSettings.getInstance().getPresetHotkeys();
				list.add(macro);
				MacroPanel panel = ClientApplet.getInstance().mainFrame.floatingToolbar.macroWindow;
				if (panel != null) {
					panel.refresh();
				}
			}
		});
	}
}
