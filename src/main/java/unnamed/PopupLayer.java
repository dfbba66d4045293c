package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

/**
 * The on-screen popup (LayerManager layer 3): a column of numbered items drawn over the picture and
 * driven by key events. While shown it waits for Enter (getState() is 10, VK_ENTER); up and down
 * move the selection, Enter makes it the result and hides the popup. Otherwise getState() is -1.
 */
final class PopupLayer extends LookupImagePanel {
	private static final int ITEM_HEIGHT = 20;
	Rectangle savedBounds = new Rectangle();
	private int items;
	private int selection;
	private int state = -1;
	private int result = -1;

	PopupLayer(int depth) {
		super(depth);
	}

	/** Drawn only while shown. */
	public final boolean isValid() {
		return this.isVisible() && super.isValid();
	}

	/** Places the popup at the top-left corner of the picture. */
	final void setPosition(int x, int y) {
		if (this.bounds != null) {
			this.bounds.x = x;
			this.bounds.y = y;
		}
	}

	final void setBoundsRect(Rectangle r) {
		this.bounds = new Rectangle(r);
	}

	final int getState() {
		return this.state;
	}

	final int getResult() {
		return this.result;
	}

	/** Applies one event; returns the region to redraw, or null when nothing is to be drawn. */
	final Rectangle handleEvent(KeyEventInfo event) {
		switch (event.kind) {
		case KeyEventInfo.KIND_SHOW:
			this.items = Math.max(1, event.keyCode);
			this.selection = 0;
			this.result = -1;
			this.state = KeyEvent.VK_ENTER;
			Rectangle at = this.bounds == null ? new Rectangle() : this.bounds;
			this.setBufferBounds(at.x, at.y, 120, this.items * ITEM_HEIGHT);
			this.savedBounds = new Rectangle(this.bounds);
			this.initialized = 2;
			this.setVisible(true);
			return this.draw();
		case KeyEventInfo.KIND_HIDE:
			this.hidePopup();
			return null;
		case KeyEventInfo.KIND_MOVE:
			return this.move(event.keyCode);
		case KeyEventInfo.KIND_KEY:
			if (!this.isVisible()) {
				return null;
			}
			if (event.keyCode == KeyEvent.VK_ENTER) {
				this.result = this.selection;
				this.hidePopup();
				return null;
			}
			if (event.keyCode == KeyEvent.VK_UP) {
				return this.move(-1);
			}
			if (event.keyCode == KeyEvent.VK_DOWN) {
				return this.move(1);
			}
			return null;
		default:
			return null;
		}
	}

	private Rectangle move(int step) {
		if (this.items == 0) {
			return null;
		}
		this.selection = ((this.selection + step) % this.items + this.items) % this.items;
		return this.draw();
	}

	private void hidePopup() {
		this.setVisible(false);
		this.initialized = 0;
		this.state = -1;
	}

	private Rectangle draw() {
		BufferedImage image = (BufferedImage) this.getImage();
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < this.items; i++) {
			g.setColor(i == this.selection ? Color.yellow : Color.darkGray);
			g.fillRect(0, i * ITEM_HEIGHT, 120, ITEM_HEIGHT);
			g.setColor(i == this.selection ? Color.black : Color.white);
			g.drawString(String.valueOf(i + 1), 8, i * ITEM_HEIGHT + 15);
		}
		g.dispose();
		return new Rectangle(this.bounds);
	}
}
