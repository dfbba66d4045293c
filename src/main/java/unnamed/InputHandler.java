package unnamed;

import java.awt.Dimension;

/**
 * Sends the mouse to the device as relative moves, the way a PS/2 mouse reports. The client keeps
 * the position it believes the remote pointer is at; calibration (the user clicks where the remote
 * pointer is) and resync (driving the pointer into the top-left corner) make that belief true.
 * Each message is a small input frame (EncryptedProtocolSocket.writeFrame) with the payload
 * 'M' (0x4D), buttons (bit 0 left, bit 1 right, bit 2 middle), dx, dy, wheel: signed bytes,
 * y growing downwards, wheel negative away from the user.
 */
final class InputHandler {
	boolean calibrated = false;
	int buttonMask = 0;
	private ClientApplet client;
	private int pointerX = 0;
	private int pointerY = 0;
	private boolean active = true;
	private byte[] message = new byte[5];

	InputHandler(ClientApplet client) {
		this.client = client;
	}

	private void send(int dx, int dy, int wheel) {
		if (!this.active || this.client.connection == null)
			return;
		this.message[0] = ByteWriter.INPUT_MOUSE;
		this.message[1] = (byte) this.buttonMask;
		this.message[2] = (byte) dx;
		this.message[3] = (byte) dy;
		this.message[4] = (byte) wheel;
		// held across ciphering and writing, as the key sender does, so the counters stay in order
		synchronized (this.client.sessionCipher) {
			this.client.connection.connection.writeFrame(this.message, 0, 5);
		}
	}

	/** Moves by (dx, dy) in steps of at most 127 each way. */
	private void moveBy(int dx, int dy) {
		while (dx != 0 || dy != 0) {
			int sx = Math.max(-127, Math.min(127, dx));
			int sy = Math.max(-127, Math.min(127, dy));
			send(sx, sy, 0);
			dx -= sx;
			dy -= sy;
		}
	}

	/** Moves the remote pointer to (remoteX, remoteY) of the remote screen. */
	final synchronized void movePointer(int remoteX, int remoteY, int localX, int localY) {
		moveBy(remoteX - this.pointerX, remoteY - this.pointerY);
		this.pointerX = remoteX;
		this.pointerY = remoteY;
	}

	final synchronized void sendButtons() {
		send(0, 0, 0);
	}

	final synchronized void scrollWheel(int rotation) {
		send(0, 0, Math.max(-127, Math.min(127, rotation)));
	}

	/** Drives the remote pointer into the top-left corner, where its position is known again. */
	final synchronized void resync() {
		Dimension size = this.client.maxSize;
		int w = size != null && size.width > 0 ? size.width : 1024;
		int h = size != null && size.height > 0 ? size.height : 768;
		moveBy(-w, -h);
		this.pointerX = 0;
		this.pointerY = 0;
	}

	/** The user clicked the remote pointer at (x, y): accepted when the point is on the remote screen. */
	final synchronized boolean locate(int x, int y) {
		Dimension size = this.client.maxSize;
		if (x < 0 || y < 0 || (size != null && size.width > 0 && (x >= size.width || y >= size.height)))
			return false;
		this.pointerX = x;
		this.pointerY = y;
		return true;
	}

	/** Forgets the calibration; the next click in the view locates the remote pointer. */
	final void calibrate() {
		this.calibrated = false;
	}

	/** Lets go of every held button. */
	final synchronized void reset() {
		if (this.buttonMask != 0) {
			this.buttonMask = 0;
			send(0, 0, 0);
		}
	}

	final synchronized void shutdown() {
		reset();
		this.active = false;
	}
}
