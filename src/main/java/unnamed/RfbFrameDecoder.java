package unnamed;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

import javax.swing.SwingUtilities;

/**
 * The session's screen side (ClientApplet.screen): it owns the user's settings, sends the video
 * commands, and draws what the receive loop (ByteWriter) hands it: video frames through
 * JpegDecoder and text screens through TerminalScreen, both into the view's LayerManager. It
 * tracks the remote size.
 *
 * Commands go out as short frames (EncryptedProtocolSocket.writeFrame, [len][0x50] or encoded
 * [len][0x58]) whose first byte is the ByteWriter.SCREEN_* opcode.
 */
public final class RfbFrameDecoder {
	public DeviceSettings frameStore;
	/** The position offsets sent with the settings (the video settings dialog's shift). */
	public int shiftX;
	public int shiftY;
	/** 1 when shiftX/shiftY changed and must be applied. */
	public int dirty;
	/** The 256-entry gamma lookup sent with the settings, or null. */
	public byte[] gammaLookup;
	/** True while the video settings dialog is open. */
	public boolean suppressed;

	public byte[] cmdBuf = new byte[16];
	/** The remote width and height. */
	public int remoteWidth;
	public int remoteHeight;
	/** Auto-sync replies: non-zero once one came in; the size the last one is for and the offsets it found. */
	public int syncReplies;
	public int syncWidth;
	public int syncHeight;
	public int syncShiftX;
	public int syncShiftY;

	private ClientApplet app;
	private JpegDecoder jpegDecoder;
	private ByteArrayOutputStream videoData = new ByteArrayOutputStream();
	private boolean textMode;

	public RfbFrameDecoder(ClientApplet app) {
		this.app = app;
		this.frameStore = FrameBuffer.load();
	}

	/** The view's layers, or null before the view exists. */
	private LayerManager getDisplay() {
		WindowGridPanel grid = WindowGridPanel.getInstance();
		return grid == null || grid.controlView == null ? null : grid.controlView.display;
	}

	/**
	 * One screen message from the receive loop: type is the ByteWriter.SCREEN_* code, the body is
	 * data[off..off+len).
	 */
	final void processMessage(int type, byte[] data, int off, int len) {
		switch (type) {
		case ByteWriter.SCREEN_SIZE:
			if (len >= 4) {
				this.leaveTextMode();
				this.setRemoteSize(ByteWriter.readShort(data, off), ByteWriter.readShort(data, off + 2));
			}
			break;
		case ByteWriter.SCREEN_VIDEO:
			if (len >= 1) {
				this.videoData.write(data, off + 1, len - 1);
				if ((data[off] & 1) != 0) {
					byte[] frame = this.videoData.toByteArray();
					this.videoData.reset();
					this.decodeFrame(frame, frame.length);
				}
			}
			break;
		case ByteWriter.SCREEN_TEXT:
			if (len >= 2) {
				byte[] packet = new byte[len];
				System.arraycopy(data, off, packet, 0, len);
				this.decodeText(packet, len);
			}
			break;
		case ByteWriter.SCREEN_SYNC:
			if (len >= 8) {
				this.syncWidth = ByteWriter.readShort(data, off);
				this.syncHeight = ByteWriter.readShort(data, off + 2);
				this.syncShiftX = ByteWriter.readShort(data, off + 4);
				this.syncShiftY = ByteWriter.readShort(data, off + 6);
				this.syncReplies++;
				// The answer ends the wait (otherwise the wait dialog closes itself after 4 s).
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						WaitDialog wait = VideoSettingsDialog.getWaitDialog();
						if (wait != null) {
							wait.dispose();
						}
					}
				});
			}
			break;
		case ByteWriter.SCREEN_MOUSE_MODE:
			if (len >= 1 && this.app.mainFrame != null) {
				final int mode = data[off];
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						RfbFrameDecoder.this.app.mainFrame.floatingToolbar.setSyncMode(mode);
					}
				});
			}
			break;
		case ByteWriter.SCREEN_MEDIA_MODE:
			if (len >= 1 && this.app.mainFrame != null) {
				final int mode = data[off];
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						RfbFrameDecoder.this.app.mainFrame.floatingToolbar.setVirtualMediaMode(mode);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the remote resolution and resizes the view's base layer to it. A change of size clears
	 * the picture; the device sends a whole frame after it.
	 */
	final void setRemoteSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		boolean changed = width != this.remoteWidth || height != this.remoteHeight;
		this.remoteWidth = width;
		this.remoteHeight = height;
		if (this.app.maxSize == null) {
			this.app.maxSize = new Dimension();
		}
		this.app.maxSize.setSize(width, height);
		if (changed) {
			this.runOnEventThread(new Runnable() {
				public void run() {
					ClientWindow window = RfbFrameDecoder.this.app.mainFrame;
					if (window != null) {
						// A decorated window is fitted to the new size (nothing happens while embedded).
						window.sizeFrame(window.getFrame());
					}
					RfbFrameDecoder.this.update(true);
				}
			});
		}
	}

	/**
	 * Decodes one JpegDecoder.decode payload into the base layer and shows it. Returns the
	 * decoder's result (the number of macroblocks, or 1 when it stopped at a block outside the
	 * frame), or 0 when there is no picture to draw into yet.
	 */
	final int decodeFrame(byte[] frame, int length) {
		LayerManager display = this.getDisplay();
		if (display == null || this.remoteWidth == 0 || !display.getFrame(0).isValid()) {
			return 0;
		}
		if (this.textMode) {
			this.leaveTextMode();
		}
		if (this.jpegDecoder == null) {
			this.jpegDecoder = new JpegDecoder();
		}
		this.jpegDecoder.sink = display;
		// The decoder reads two words ahead of the bits it uses.
		byte[] padded = new byte[length + 8];
		System.arraycopy(frame, 0, padded, 0, length);
		int result;
		synchronized (display) {
			display.setActiveLayer(0);
			result = this.jpegDecoder.decode(padded, this.remoteWidth, this.remoteHeight, display.getRaster());
		}
		display.invalidateArea(0, 0, this.remoteWidth, this.remoteHeight);
		return result;
	}

	/** Draws one TerminalScreen packet; the first one switches the view to the 640x480 text screen. */
	final void decodeText(byte[] packet, int length) {
		LayerManager display = this.getDisplay();
		if (display == null) {
			return;
		}
		TerminalScreen screen = TerminalScreen.getInstance();
		if (!this.textMode) {
			int width = screen.columnsToWidth(80);
			screen.rowsToHeight(24);
			this.setRemoteSize(width, 480);
			screen.setSource(display.getFrame(0));
			screen.setView(display);
			screen.clear();
			this.textMode = true;
		}
		if (display.getFrame(0).isValid()) {
			screen.processPacket(packet, length);
		}
	}

	private void leaveTextMode() {
		if (this.textMode) {
			this.textMode = false;
			TerminalScreen.getInstance().clear();
		}
	}

	private void runOnEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(task);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lays the view out again for the current remote size and window; with full, every layer is
	 * drawn again.
	 */
	public final void update(boolean full) {
		WindowGridPanel grid = WindowGridPanel.getInstance();
		if (grid != null) {
			grid.refreshLayout();
			LayerManager display = this.getDisplay();
			if (full && display != null) {
				display.flushLayers();
			}
		}
	}

	/** Moves the remote picture by (dx, dy) pixels: the settings dialog's position arrows. */
	public final void sendOffset(int dx, int dy) {
		byte[] b = new byte[4];
		ByteWriter.writeShort(dx, b, 0);
		ByteWriter.writeShort(dy, b, 2);
		this.sendPacket(b, b.length, (byte) ByteWriter.SCREEN_OFFSET);
	}

	private EncryptedProtocolSocket getSocket() {
		ConnectionHolder holder = this.app.connection;
		return holder == null ? null : holder.connection;
	}

	/** Sends [type][buf 0..len) as one short frame. */
	public final void sendPacket(byte[] buf, int len, byte type) {
		EncryptedProtocolSocket socket = this.getSocket();
		if (socket == null) {
			return;
		}
		byte[] frame = new byte[len + 1];
		frame[0] = type;
		System.arraycopy(buf, 0, frame, 1, len);
		socket.writeFrame(frame, 0, frame.length);
	}

	/** Asks the device to stop sending video (the settings dialog is open, or the session ends). */
	public final void sendStop() {
		this.sendPacket(new byte[0], 0, (byte) ByteWriter.SCREEN_STOP);
	}

	/**
	 * Sends the video settings, which also (re)starts video: quality, tolerance, sensitivity,
	 * motion, grayscale, refresh (on, seconds), the position offsets (BE16 each, with dirty) and,
	 * before it, when set, the 256-entry gamma lookup in two SCREEN_LUT frames of 128.
	 */
	public final void sendSettings() {
		DeviceSettings s = this.frameStore;
		byte[] b = new byte[12];
		b[0] = (byte) s.quality;
		b[1] = (byte) s.tolerance;
		b[2] = (byte) s.sensitivity;
		b[3] = (byte) s.motionEnabled;
		b[4] = (byte) (s.grayscale ? 1 : 0);
		b[5] = (byte) (s.refreshEnabled ? 1 : 0);
		b[6] = (byte) s.refreshSeconds;
		ByteWriter.writeShort(this.shiftX, b, 7);
		ByteWriter.writeShort(this.shiftY, b, 9);
		b[11] = (byte) this.dirty;
		if (this.gammaLookup != null && this.gammaLookup.length >= 256) {
			for (int part = 0; part < 2; part++) {
				byte[] lut = new byte[129];
				lut[0] = (byte) part;
				System.arraycopy(this.gammaLookup, part * 128, lut, 1, 128);
				this.sendPacket(lut, lut.length, (byte) ByteWriter.SCREEN_LUT);
			}
		}
		this.sendPacket(b, b.length, (byte) ByteWriter.SCREEN_SETTINGS);
	}
}
