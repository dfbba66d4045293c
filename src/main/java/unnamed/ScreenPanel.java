package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JPanel;

/**
 * The canvas the remote picture is shown on (RemoteViewPanel extends it). It owns the layers
 * (display, a LayerManager) and the off-screen image they are composited into; paint copies that
 * image to the screen, scaled by the zoom (ScaleHelper). All sizes below are in picture pixels.
 */
public class ScreenPanel extends JPanel {
	/** Unused overlay slot. */
	Object overlay;
	/** Scroll position in the remote picture. */
	Point origin = new Point();
	/** The canvas area. */
	Rectangle bounds = new Rectangle();
	/** The remote picture size. */
	Dimension imageSize = new Dimension();
	/** The part of the picture that is visible. */
	Dimension viewSize = new Dimension();
	/** Where the picture starts on the canvas (centred when smaller than the canvas). */
	Point viewOrigin = new Point();
	boolean fitToWindow;
	public LayerManager display;
	/** Graphics of the off-screen image; drawn into only between acquirePaint and releasePaint. */
	Graphics offscreen;
	/** Set while the video settings dialog is open. */
	public boolean suspended;
	private BufferedImage offscreenImage;
	private final ReentrantLock paintLock = new ReentrantLock();
	private Rectangle dirty;

	/** index: the view's slot (one view: 0). */
	public ScreenPanel(int index) {
		this.setLayout(null);
		this.setBackground(Color.black);
		this.setOpaque(true);
		this.setFocusable(true);
		this.display = new LayerManager(true);
		this.display.setCanvas(this);
		this.createOffscreen(1, 1);
		ScreenUpdater.getInstance().register(this);
	}

	private void createOffscreen(int width, int height) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		if (this.offscreen != null) {
			this.offscreen.dispose();
		}
		this.offscreenImage = image;
		this.offscreen = g;
	}

	/**
	 * Run when the window is activated or deactivated (input is reset in the subclass): the
	 * picture is kept and shown again.
	 */
	public void reset() {
		this.repaint();
	}

	/** Clears the picture to black. */
	private void clear() {
		this.acquirePaint();
		try {
			if (this.display.getFrame(0).isValid()) {
				this.display.resetBase(0);
			}
			this.offscreen.setClip(null);
			this.offscreen.setColor(Color.black);
			this.offscreen.fillRect(0, 0, this.offscreenImage.getWidth(), this.offscreenImage.getHeight());
		} finally {
			this.releasePaint();
		}
		this.repaint();
	}

	/** Shows the canvas empty: black, no picture, scrolled to the origin. */
	public void showError() {
		this.origin = new Point();
		this.clear();
	}

	/**
	 * Sets the canvas size (in window pixels; the zoom is taken into account) and lays the picture
	 * out again.
	 */
	final void setCanvasSize(int width, int height) {
		this.bounds = new Rectangle(0, 0, ScaleHelper.toScaledX(width), ScaleHelper.toScaledY(height));
		this.resizeImage(this.imageSize, this.fitToWindow);
	}

	/** Scrolls the picture so that (x, y) is the top-left visible point. */
	void moveView(int x, int y) {
		this.acquirePaint();
		Point p;
		try {
			p = this.display.scrollTo(new Point(x, y), true);
		} finally {
			this.releasePaint();
		}
		if (p != null) {
			this.origin = p;
			this.display.redrawAll();
		}
	}

	/** Lays out a picture of the given size; fit pins it to the top-left corner. */
	void resizeImage(Dimension size, boolean fit) {
		if (size == null) {
			return;
		}
		this.imageSize = new Dimension(size);
		this.fitToWindow = fit;
		if (size.width <= 0 || size.height <= 0) {
			return;
		}
		this.acquirePaint();
		try {
			int width = Math.max(this.bounds.width, size.width);
			int height = Math.max(this.bounds.height, size.height);
			if (this.offscreenImage.getWidth() != width || this.offscreenImage.getHeight() != height) {
				this.createOffscreen(width, height);
			} else {
				this.offscreen.setClip(null);
				this.offscreen.setColor(Color.black);
				this.offscreen.fillRect(0, 0, width, height);
			}
			if (this.bounds.width == 0 || this.bounds.height == 0) {
				this.bounds = new Rectangle(0, 0, size.width, size.height);
			}
			this.display.setViewSize(size.width, size.height, fit);
		} finally {
			this.releasePaint();
		}
		Rectangle view = this.display.getViewRect();
		if (view != null) {
			this.viewOrigin = new Point(view.x, view.y);
			this.viewSize = new Dimension(view.width, view.height);
		}
		this.origin = this.display.getViewOrigin();
		this.display.flushLayers();
		this.repaint();
	}

	/** Limits off-screen drawing to the canvas. */
	void applyClip() {
		this.offscreen.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
	}

	/** Copies a region of the off-screen image to the screen. */
	void repaintRegion(Rectangle r) {
		if (r == null) {
			return;
		}
		float s = ScaleHelper.getScale();
		this.repaint((int) (r.x * s) - 1, (int) (r.y * s) - 1, (int) Math.ceil(r.width * s) + 2, (int) Math.ceil(r.height * s) + 2);
	}

	/** Device commands on the canvas (LayerManager.hideLayer): 1 freeze, 2 resume, 3 redraw. */
	void handleCommand(int command) {
		if (command == 1) {
			this.suspended = true;
		} else if (command == 2) {
			this.suspended = false;
			this.repaint();
		} else if (command == 3) {
			this.resizeImage(this.imageSize, this.fitToWindow);
		}
	}

	void acquirePaint() {
		this.paintLock.lock();
	}

	void releasePaint() {
		this.paintLock.unlock();
	}

	/** Collects a region for the next ScreenUpdater.update. */
	synchronized void addDirtyRegion(int x, int y, int width, int height) {
		Rectangle r = new Rectangle(x, y, width, height);
		this.dirty = this.dirty == null ? r : this.dirty.union(r);
	}

	final void flushDirty() {
		Rectangle r;
		synchronized (this) {
			r = this.dirty;
			this.dirty = null;
		}
		if (r != null) {
			this.repaintRegion(r);
		}
	}

	public void paint(Graphics g) {
		if (this.suspended) {
			return;
		}
		this.acquirePaint();
		try {
			Graphics2D g2 = (Graphics2D) g.create();
			float s = ScaleHelper.getScale();
			if (s != 1.0F) {
				g2.scale(s, s);
			}
			g2.drawImage(this.offscreenImage, 0, 0, null);
			g2.dispose();
		} finally {
			this.releasePaint();
		}
	}
}
