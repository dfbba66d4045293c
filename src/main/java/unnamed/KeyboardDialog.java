/*
 * Turns on-screen buttons for special keys such as Ctrl+Alt+Del into key packets sent through the
 * applet's key sender. layoutKeys builds a button for each named slot. actionPerformed maps the
 * clicked button's command to a key code through encodeKey, and sendPacket frames, encrypts and
 * encodes those bytes. Modifier flags set in keyPressed let Alt, Shift or right Alt send one
 * null-key packet ahead of a key, and keyReleased sends a null-key packet and clears those flags.
 */
package unnamed;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class KeyboardDialog extends JDialog implements ActionListener,
		KeyListener {

	public final void actionPerformed(ActionEvent actionevent) {
		// Scratch buffer that encodeKey fills; only the byte count it returns is sent.
		byte abyte0[] = new byte[20];
		int i = 0;
		try {
			// A command that is not a number is ignored.
			i = Integer.parseInt(actionevent.getActionCommand());
		} catch (NumberFormatException _ex) {
			return;
		}
		switch (i) {
		case 0:
		case 1:
		case 2:
		case 8:
			sendPacket(abyte0, encodeKey(slotButtons[i], abyte0));
			break;

		case 3:
		case 4:
			// While Alt is held, the first F4 or Tab click sends one null-key packet before the
			// key; sendPending stops a repeat until keyReleased clears it.
			if (altPending & !sendPending) {
				sendPending = true;
				sendPacket(abyte0, encodeKey(null, abyte0));
			}
			sendPacket(abyte0, encodeKey(slotButtons[i], abyte0));
			break;

		case 9:
			// Shift is checked first, so with Shift and right Alt both held only one null-key
			// packet goes out before Space.
			if (shiftDown & !sendPending) {
				sendPending = true;
				sendPacket(abyte0, encodeKey(null, abyte0));
			}
			if (rightAltDown & !sendPending) {
				sendPending = true;
				sendPacket(abyte0, encodeKey(null, abyte0));
			}
			sendPacket(abyte0, encodeKey(slotButtons[i], abyte0));
			break;
		default:
			break;
		}
	}

	// frames the data, encrypts and compresses it, then tags the length field
	private void sendPacket(byte abyte0[], int i) {
		PacketCodec codec = hub.packetEncoder;
		CounterCipher countercipher = hub.sessionCipher;
		// Bytes 2-3 are fixed markers and bytes 4-5 the little-endian data length; the data starts
		// at byte 6.
		packetBuffer[2] = -86;
		packetBuffer[3] = 85;
		packetBuffer[4] = (byte) i;
		packetBuffer[5] = (byte) (i >>> 8);
		for (int j = 0; j < i; j++)
			packetBuffer[j + 6] = abyte0[j];

		// Encrypts the markers, length and data (i + 4 bytes) in place, starting at byte 2.
		int k = countercipher.encrypt(packetBuffer, 2, packetBuffer, 2, i + 4);
		System.arraycopy(packetBuffer, 2, payloadBuffer, 0, k);
		int l = codec.encode(payloadBuffer, k, payloadBuffer);
		System.arraycopy(payloadBuffer, 0, packetBuffer, 2, l);
		// Bytes 0-1 carry the encoded length with only its low 11 bits kept and 0x48 set in the
		// high byte, so l = 300 gives 0x2C then 0x49.
		packetBuffer[0] = (byte) l;
		packetBuffer[1] = (byte) (l >>> 8);
		packetBuffer[1] &= 7;
		packetBuffer[1] |= 0x48;
		// Sends the two length bytes plus the l encoded bytes.
		hub.keySender.send(packetBuffer, l + 2);
	}

	public final void keyPressed(KeyEvent keyevent) {
		if (keyevent.isAltDown()) {
			altPending = true;
			// Location 3 is KeyEvent.KEY_LOCATION_RIGHT, so only the right Alt key sets
			// rightAltDown.
			if (keyevent.getKeyLocation() == 3)
				rightAltDown = true;
			else
				rightAltDown = false;
		}
		if (keyevent.isShiftDown())
			shiftDown = true;
		if (keyevent.isControlDown())
			ctrlDown = true;
	}

	public final void keyReleased(KeyEvent keyevent) {
		// Any key release after a modifier was seen sends a null-key packet from macroBuffer and
		// resets the flags, so the next modifier press can again precede a key.
		if (altPending) {
			sendPacket(macroBuffer, encodeKey(null, macroBuffer));
			altPending = false;
			rightAltDown = false;
			sendPending = false;
		}
		if (shiftDown) {
			sendPacket(macroBuffer, encodeKey(null, macroBuffer));
			shiftDown = false;
			sendPending = false;
		}
		if (ctrlDown)
			ctrlDown = false;
	}

	public final void keyTyped(KeyEvent keyevent) {
	}

	/**
	 * Left empty, so calls to show or hide the dialog have no effect.
	 */
	public final void setVisible(boolean flag) {
	}

	public final void addKeyListenerAll(KeyListener keylistener) {
		addKeyListener(keylistener);
		// Slots with no button, 5-7, are skipped.
		for (int i = 0; i < slotButtons.length; i++)
			if (slotButtons[i] != null)
				slotButtons[i].addKeyListener(keylistener);

	}

	/**
	 * Key each button sends, by action command. actionPerformed handles only commands 0-4, 8 and
	 * 9, so those are the buttons built; 3 and 4 are the keys held Alt goes with.
	 */
	private static final int[] KEY_CODES = { 17920, 17921, 17922, 9, 115, 0, 0, 0, 154, 32 };
	private static final String[] KEY_NAMES = { "Ctrl+Alt+Del", "Alt+Tab", "Ctrl+Esc", "Tab", "F4", null,
			null, null, "Print Screen", "Space" };

	/** Builds the buttons, each sending its key through actionPerformed. */
	public final void layoutKeys(KeyboardDialog listener) {
		for (int i = 0; i < slotButtons.length; i++) {
			// Slots with no name get no button and stay null.
			if (KEY_NAMES[i] == null)
				continue;
			slotButtons[i] = new ToolButton();
			slotButtons[i].setText(KEY_NAMES[i]);
			slotButtons[i].setActionCommand(String.valueOf(i));
			slotButtons[i].addActionListener(listener);
			buttonPanel.add(slotButtons[i]);
		}
		// Runs after the loop so the key listener reaches every button just built.
		addKeyListenerAll(listener);
	}

	public KeyboardDialog(ClientApplet clientapplet, String s, int i, int j) {
		macroBuffer = new byte[48];
		packetBuffer = new byte[52];
		payloadBuffer = new byte[256];
		altPending = false;
		rightAltDown = false;
		shiftDown = false;
		ctrlDown = false;
		sendPending = false;
		setTitle(s);
		hub = clientapplet;
		slotButtons = new ToolButton[10];
		for (int k = 0; k < 10; k++)
			slotButtons[k] = null;

		buttonPanel = new JPanel();
		setContentPane(buttonPanel);
		// Ten rows, one per slot, although only named slots get a button.
		buttonPanel.setLayout(new GridLayout(10, 1));
		pack();
	}

	/**
	 * Returns the byte count the key sender wrote into abyte0; callers send exactly that many
	 * bytes.
	 */
	private static int encodeKey(ToolButton button, byte abyte0[]) {
		int i = 0;
		int j = 0;
		// A null button encodes key code 0; otherwise the button's command indexes KEY_CODES, so
		// command 4 gives 115.
		int k = button == null ? 0 : KEY_CODES[Integer.parseInt(button.getActionCommand())];
		// j is 0, so the keyPadTap call writes the bytes.
		switch (j) {
		case 0:
			i = ClientApplet.getInstance().keySender.keyPadTap(k, abyte0);
			break;

		case 2:
			i = ClientApplet.getInstance().keySender.keyPadRelease(k, abyte0, 0);
			break;

		case 1:
			i = ClientApplet.getInstance().keySender.keyPadRelease(k, abyte0);
			break;

		case 3:
			i = ClientApplet.getInstance().keySender.keyPadPress(k, abyte0, 0);
			break;

		default:
			break;
		}
		return i;
	}

	private ClientApplet hub;
	private JPanel buttonPanel;
	private ToolButton slotButtons[];
	private byte macroBuffer[];
	private byte packetBuffer[];
	private byte payloadBuffer[];
	private boolean altPending;
	private boolean rightAltDown;
	private boolean shiftDown;
	private boolean ctrlDown;
	/**
	 * Set once a null-key packet has gone out for the held modifier; cleared in keyReleased.
	 */
	private boolean sendPending;
}
