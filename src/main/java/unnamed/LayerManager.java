/*
 * Composites a stack of six image layers onto a canvas's offscreen buffer and repaints the regions
 * each change touches. Slot 0 is the scrollable base picture, slots 1 and 2 hold text images, slot
 * 3 is a popup shared by all instances, and slots 4 and 5 are plain overlays. Erasing a layer
 * redraws the base under its bounds (drawLayer), drawing one blends it over the base with its
 * opacity (refreshLayer, drawLayerClip), and redrawOthers then paints the remaining visible layers
 * back in ascending slot order. The view is centered in the canvas, and the margin around it is
 * kept black through clipArea, while pixel reads, writes and invalidation go to the active slot.
 * setCanvas and then setViewSize or resetView must run before any drawing, since they supply the
 * canvas and the bounds that the drawing code reads.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.WritableRaster;
import java.util.NoSuchElementException;

public final class LayerManager {
	/**
	 * Indexed by depth; where layers overlap, a higher slot is drawn later and so ends up on top.
	 */
	public LookupImagePanel[] layers = new LookupImagePanel[6];
	/**
	 * Slot that readPixels, writePixels, getRaster and invalidateRect act on; hideLayer sets it
	 * back to 0 when the active slot is hidden.
	 */
	private int activeLayer;
	/**
	 * Scroll position within the base image; it is subtracted from the base layer's position when
	 * the base is drawn, while other layers are drawn unscrolled.
	 */
	private Point scrollPoint = new Point(0, 0);
	/**
	 * Top-left of the base layer inside the canvas, set by centerView; setLayerBounds and
	 * moveLayer add it to the coordinates they are given.
	 */
	private Point viewOffset = new Point(0, 0);
	/**
	 * Visible part of the view in canvas coordinates; its size caps scrolling in scrollTo.
	 */
	private Rectangle viewRect = new Rectangle();
	private Rectangle bounds;
	private ScreenPanel canvas;
	private Graphics graphics;
	/**
	 * Canvas area outside the base layer, painted black by repaintExcept; it is null when the base
	 * sits at the canvas origin, and that skips the painting.
	 */
	private Area clipArea = new Area();
	private int viewWidth;
	private int viewHeight;
	private TitledImage mainLayer;
	private TitledImage secondLayer;
	/**
	 * Shared by every instance and built only by the first constructor, so its state outlives
	 * release.
	 */
	private static PopupLayer popup = null;
	private float opacity = 0.6F;
	private boolean hasBackdrop;
	/**
	 * Region erased by drawLayer without a repaint; the next refreshLayer repaints it and clears
	 * it.
	 */
	private Rectangle pendingClip;
	private int redOffset;
	private int greenOffset;
	private int blueOffset;
	/**
	 * Cleared by disableUpdates; while it is false, invalidateArea draws into the offscreen buffer
	 * but does not repaint the canvas.
	 */
	private boolean animate = true;
	/**
	 * Non-key events waiting for the popup; processEvent feeds them to it in order.
	 */
	private Queue eventQueue = new Queue();
/**
 * Builds six plain slots, then replaces slots 1 to 3 with the two text images and the shared
 * popup, so the opacity loop only lasts for slots 4 and 5 until setOpacity at the end sets slots 2
 * and 4 and the popup to 0.6. Classic mode gives the text images a fixed 400x50 buffer at (2,2)
 * and no backdrop. Otherwise hasBackdrop is true, which keeps the popup out of the drawing done by
 * invalidateRect and processEvent.
 */
public LayerManager(boolean classicMode) {
		Dimension viewSize = new Dimension();
		this.activeLayer = 0;
		for (int i = 0; i < 6; i++) {
			this.layers[i] = new LookupImagePanel(i);
		}

		for (int i = 1; i < 6; i++) {
			this.layers[i].setOpacity(1.0F);
		}

		if (!classicMode) {
			this.hasBackdrop = true;
		} else {
			this.hasBackdrop = false;
		}

		this.mainLayer = new TitledImage(1);
		this.mainLayer.initialized = 2;
		if (classicMode) {
			this.mainLayer.setBufferBounds(2, 2, 400, 50);
		}

		this.layers[1] = this.mainLayer;
		this.secondLayer = new TitledImage(2);
		this.secondLayer.initialized = 2;
		if (classicMode) {
			this.secondLayer.setBufferBounds(2, 2, 400, 50);
		}

		this.layers[2] = this.secondLayer;
		this.layers[2].setOpacity(0.6F);
		if (popup == null) {
			popup = new PopupLayer(3);
			popup.initialized = 2;
			popup.setBufferBounds(0, 0, 400, 50);
			popup.setVisible(false);
		}

		this.layers[3] = popup;
		this.layers[0].initialized = 2;
		this.setOpacity(this.opacity);
	}

/**
 * Empties every slot, so methods that read layers must not run afterwards; the static popup itself
 * is kept, and the next constructor reuses it.
 */
public final void release() {
		popup.initialized = 0;

		for (int i = 0; i < this.layers.length; i++) {
			this.layers[i] = null;
		}

	}

/**
 * Relies on slot 2 still holding the TitledImage that the constructor put there.
 */
public final Image getImage() {
		return ((TitledImage)this.layers[2]).getSampleImage();
	}

/**
 * Applies one opacity to slots 2 and 4 and the popup, and other slots keep theirs; nothing is
 * repainted here, so the change shows on the next draw.
 */
public final void setOpacity(float alpha) {
		this.opacity = alpha;
		this.layers[4].setOpacity(alpha);
		this.layers[2].setOpacity(alpha);
		popup.setOpacity(alpha);
	}

/**
 * Mirrors slots 1 to 5 (1 becomes 5, 2 becomes 4, 3 stays 3) and returns 0 and out-of-range values
 * unchanged.
 */
public static int flipIndex(int index) {
		return index > 0 && index < 6 ? 6 - index : index;
	}

public final TitledImage getTitle() {
		return this.mainLayer;
	}

/**
 * Marks the title clean and draws it, then draws the other visible layers again afterwards.
 */
public final void showTitle() {
		this.mainLayer.markClean();
		this.refreshLayer(this.mainLayer.depth, true);
		this.redrawOthers(1);
	}

/**
 * Redraws every visible slot from 1 to 5 except depth, in ascending order; callers use it after an
 * erase or a draw so that overlapping layers are restored. Slot 0 is never drawn here.
 */
private void redrawOthers(int depth) {
		for (int i = 1; i < 6; i++) {
			if (i != depth && this.layers[i].isValid()) {
				this.refreshLayer(this.layers[i].depth, true);
			}
		}

	}

/**
 * Counterpart of showTitle: marks the title dirty, erases it by redrawing the base under its
 * bounds, then restores the remaining layers.
 */
public final void hideTitle() {
		this.mainLayer.markDirty();
		this.drawLayer(this.mainLayer.depth, true);
		this.redrawOthers(this.mainLayer.depth);
	}

public final void setCanvas(ScreenPanel canvas) {
		this.canvas = canvas;
	}

/**
 * Returns the base layer whatever id is given.
 */
final LookupImagePanel getFrame(int id) {
		return this.layers[0];
	}

/**
 * Clears the overlay text and hides the target slot if either is shown, then gives the slot new
 * bounds shifted by viewOffset, so x and y are relative to the view. For example, with an offset
 * of (80,60), a call with (10,10) places the slot at (90,70) in the canvas.
 */
public final void setLayerBounds(int id, int x, int y, int width, int height) {
		if (this.secondLayer.isValid()) {
			this.secondLayer.markDirty();
			this.drawLayer(2, true);
			this.redrawOthers(2);
		}

		if (this.layers[id].isValid()) {
			this.hideLayer(id);
		}

		this.layers[id].initialized = 2;
		x += this.viewOffset.x;
		y += this.viewOffset.y;
		this.layers[id].setBufferBounds(x, y, width, height);
	}

/**
 * Redraws each visible slot over its full area by making it active in turn, then restores the slot
 * that was active before.
 */
public final void flushLayers() {
		int currentLayer = this.activeLayer;

		for (int i = 0; i < 6; i++) {
			if (this.layers[i].isValid()) {
				this.activeLayer = i;
				this.invalidateArea(0, 0, this.layers[i].getWidth(), this.layers[i].getHeight());
			}
		}

		this.setActiveLayer(currentLayer);
	}

/**
 * Erases a layer by drawing only the base image over the layer's bounds, cut to the base bounds
 * when the base is offset; layers above are not drawn, so callers follow with redrawOthers. With
 * redraw, the area and the margin are repainted now; otherwise the area is left in pendingClip for
 * the next refreshLayer. Slot 0 is ignored, and a layer with null bounds yields an empty area.
 */
private void drawLayer(int depth, boolean redraw) {
		if (depth != 0) {
			this.canvas.applyClip();
			Rectangle layerBounds = this.layers[depth].bounds;
			Rectangle baseBounds = this.layers[0].bounds;
			Rectangle dirtyRegion;
			if (layerBounds == null) {
				dirtyRegion = new Rectangle(0 , 0, 0, 0);
			} else if (baseBounds.x != 0 || baseBounds.y != 0) {
				dirtyRegion = layerBounds.intersection(baseBounds);
			} else {
				dirtyRegion = layerBounds;
			}

			this.drawLayerClip(0, dirtyRegion.x, dirtyRegion.y, dirtyRegion.width, dirtyRegion.height);
			if (redraw) {
				this.canvas.repaintRegion(dirtyRegion);
				this.repaintExcept(depth);
				this.pendingClip = null;
			} else {
				this.pendingClip = dirtyRegion;
			}
		}
	}

/**
 * Draws a visible layer over its bounds with its opacity, repaints the black margin, then repaints
 * the layer area and any area that drawLayer left pending. Slot 0 and hidden slots are ignored.
 */
private void refreshLayer(int depth, boolean redraw) {
		if (depth != 0) {
			if (this.layers[depth].isValid()) {
				this.canvas.applyClip();
				Rectangle dirtyRegion = new Rectangle(this.layers[depth].bounds);
				this.drawLayerClip(depth, dirtyRegion.x, dirtyRegion.y, dirtyRegion.width, dirtyRegion.height);
				this.repaintExcept(0);
				this.canvas.repaintRegion(dirtyRegion);
				if (this.pendingClip != null) {
					this.canvas.repaintRegion(this.pendingClip);
					this.pendingClip = null;
				}

			}
		}
	}

/**
 * Ids whose low 16 bits are 65534, 65533 or 65532 are not slots; they become canvas commands 1, 2
 * and 3. Any other id is a slot: it stops being active, is erased and marked uninitialized, and
 * the other layers are redrawn over the cleared area.
 */
public final void hideLayer(int id) {
		if ((id & 65535) == 65534) {
			this.canvas.handleCommand(1);
		} else if ((id & 65535) == 65533) {
			this.canvas.handleCommand(2);
		} else if ((id & 65535) == 65532) {
			this.canvas.handleCommand(3);
		} else {
			if (id == this.activeLayer) {
				this.activeLayer = 0;
			}

			if (this.layers[id].isValid()) {
				this.drawLayer(id, true);
				this.layers[id].initialized = 0;
				this.redrawOthers(id);
			}
		}
	}

/**
 * Redraws each visible slot from 1 to 5 in ascending order without erasing first.
 */
public final void redrawAll() {
		for (int i = 1; i < 6; i++) {
			if (this.layers[i].isValid()) {
				this.refreshLayer(i, true);
			}
		}

	}

public final void setActiveLayer(int id) {
		this.activeLayer = id;
		if (this.layers[id].isValid()) {
			this.activeLayer = id;
		}

	}

/**
 * Takes view-relative coordinates, like setLayerBounds. It erases the layer at its old position,
 * sets the new bounds, draws the layer there and redraws the other layers, saving and restoring
 * the active slot around the move. Slot 0 and hidden slots keep their old bounds.
 */
public final void moveLayer(int id, int x, int y, int width, int height) {
		x += this.viewOffset.x;
		y += this.viewOffset.y;
		if (id != 0) {
			if (this.layers[id].isValid()) {
				int currentLayer = this.activeLayer;
				this.drawLayer(id, true);
				this.layers[id].setBufferBounds(x, y, width, height);
				this.refreshLayer(id, true);
				this.setActiveLayer(currentLayer);
				this.redrawOthers(id);
			}
		}
	}

/**
 * Resets the slot's image; the base is then redrawn in full, while any other slot is only erased
 * from the canvas.
 */
public final void updateLayer(int id) {
		this.layers[id].reset();
		if (id == 0) {
			this.invalidateArea(0, 0, this.layers[id].getWidth(), this.layers[id].getHeight());
		} else {
			this.drawLayer(id, true);
		}

	}

	// 15-bit packed RGB (5 bits per channel) to an 8-bit-per-channel color
private static Color toColor(int packedRgb) {
		// Each 5-bit channel is shifted left by 3, so 31 becomes 248 and 0x7FFF gives
		// (248,248,248).
		int r = packedRgb >> 10 & 0x1f;
		int g = packedRgb >> 5 & 0x1f;
		int b = packedRgb & 0x1f;
		return new Color(r << 3, g << 3, b << 3);
	}

/**
 * With flag bit 2 set, this only erases the text overlay in slot 2. Otherwise it hides slots 3 to
 * 5 and applies the colors, and when a color, the text or the clean state differs, it erases the
 * old text. It then places a box 36 pixels high at alignX and alignY, as fractions of the visible
 * size, pushed back inside that area, and renders and draws any non-empty text. text must not be
 * null, and an empty text leaves the overlay erased.
 */
public final void updateOverlay(float alignX, float alignY, int fgColor, int bgColor, int flags, String text) {
		boolean isDirty = false;
		if ((flags & 2) > 0) {
			this.secondLayer.markDirty();
			this.drawLayer(2, true);
			this.redrawOthers(2);
		} else {
			for (int i = 3; i < 6; i++) {
				if (this.layers[i].isValid()) {
					this.hideLayer(i);
				}
			}

			Color fgColorObj = toColor(fgColor);
			Color bgColorObj = toColor(bgColor);
			if (!fgColorObj.equals(this.secondLayer.getTextColor())) {
				this.secondLayer.setTextColor(fgColorObj);
				isDirty = true;
			}

			if (!bgColorObj.equals(this.secondLayer.getBackgroundColor())) {
				this.secondLayer.setBackgroundColor(bgColorObj);
				isDirty = true;
			}

			if (!text.equals(this.secondLayer.getText())) {
				isDirty = true;
			}

			if (!this.secondLayer.isClean()) {
				isDirty = true;
			}

			if (isDirty) {
				this.secondLayer.markDirty();
				this.drawLayer(2, true);
				this.redrawOthers(2);
				// Uses the base size, falling back to the canvas size when it is not positive and
				// capped to the canvas size; this.bounds comes from centerView.
				int availWidth = this.layers[0].getWidth();
				int availHeight = this.layers[0].getHeight();
				if (availWidth <= 0) {
					availWidth = this.bounds.width;
				}

				if (availHeight <= 0) {
					availHeight = this.bounds.height;
				}

				if (availWidth > this.bounds.width) {
					availWidth = this.bounds.width;
				}

				if (availHeight > this.bounds.height) {
					availHeight = this.bounds.height;
				}

				Rectangle rect = new Rectangle();
				rect.height = 36;
				// For example, availWidth 640, alignX 0.9 and a text 120 wide give x 576; since
				// 576+120 exceeds 640, x becomes 520. A text wider than the area starts at x 0.
				rect.x = (int)(alignX * availWidth);
				rect.y = (int)(alignY * availHeight);
				rect.width = this.secondLayer.measureText(text);
				if (rect.x + rect.width > availWidth) {
					rect.x = availWidth - rect.width;
				}

				if (rect.x < 0) {
					rect.x = 0;
				}

				if (rect.y + rect.height > availHeight) {
					rect.y = availHeight - rect.height;
				}

				if (rect.y < 0) {
					rect.y = 0;
				}

				if (!text.equals("")) {
					this.secondLayer.setBoundsCopy(rect);
					this.secondLayer.renderText(text);
					this.secondLayer.markClean();
					this.refreshLayer(2, true);
				}
			}
		}
	}

/**
 * Falls back to the base raster when the active slot has none.
 */
public final WritableRaster getRaster() {
		WritableRaster raster = this.layers[this.activeLayer].getRaster();
		if (raster == null) {
			raster = this.layers[0].getRaster();
		}

		return raster;
	}

/**
 * Scrolls back to the origin and recenters with the current view size, then places the base at the
 * new offset and rebuilds the margin area, or drops it when the offset is (0,0).
 */
public final void resetView() {
		this.scrollPoint.x = this.scrollPoint.y = 0;
		this.centerView();
		this.layers[0].setBufferBounds(this.viewOffset.x, this.viewOffset.y, this.viewWidth, this.viewHeight);
		if (this.viewOffset.x == 0 && this.viewOffset.y == 0) {
			this.clipArea = null;
		} else {
			this.updateClip();
		}

	}

/**
 * Does nothing without a canvas. Centers the view when the canvas is larger, e.g. canvas 800 wide
 * and view 640 gives offset 80; otherwise the offset is 0 and the visible width is the canvas
 * width. When ScaleHelper.isScaled is true, the offset is dropped and the full view size is used.
 */
private void centerView() {
		int width = this.viewWidth;
		int height = this.viewHeight;
		if (this.canvas != null) {
			ScreenPanel canvas = this.canvas;
			this.bounds = new Rectangle(0, 0, canvas.bounds.width, canvas.bounds.height);
			if (this.bounds.width > width) {
				this.viewRect.width = width;
				this.viewOffset.x = (this.bounds.width - width) / 2;
			} else {
				this.viewRect.width = this.bounds.width;
				this.viewOffset.x = 0;
			}

			if (this.bounds.height > height) {
				this.viewRect.height = height;
				this.viewOffset.y = (this.bounds.height - height) / 2;
			} else {
				this.viewRect.height = this.bounds.height;
				this.viewOffset.y = 0;
			}

			this.viewRect.x = this.viewOffset.x;
			this.viewRect.y = this.viewOffset.y;
			boolean hasScaled = ScaleHelper.isScaled();
			if (hasScaled) {
				this.viewRect.x = this.viewOffset.x = 0;
				this.viewRect.y = this.viewOffset.y = 0;
				this.viewRect.width = this.viewWidth;
				this.viewRect.height = this.viewHeight;
			}

			// Outside grid mode, the popup follows the view's top-left corner.
			if (!WindowGridPanel.getInstance().isGridMode()) {
				if (popup != null) {
					popup.setPosition(this.viewOffset.x, this.viewOffset.y);
				}
			}

		}
	}

/**
 * Stores the view size, resets scrolling and recenters. With resetOffset, the base is pinned to
 * the canvas origin even when the canvas is larger, and the margin area is then dropped, as in
 * resetView.
 */
public final void setViewSize(int width, int height, boolean resetOffset) {
		this.viewWidth = width;
		this.viewHeight = height;
		this.layers[0].setBufferBounds(0, 0, width, height);
		this.scrollPoint.x = this.scrollPoint.y = 0;
		this.centerView();
		if (resetOffset) {
			this.viewOffset.x = this.viewOffset.y = 0;
		}

		this.layers[0].setBufferBounds(this.viewOffset.x, this.viewOffset.y, width, height);
		if (this.viewOffset.x == 0 && this.viewOffset.y == 0) {
			this.clipArea = null;
		} else {
			this.updateClip();
		}

	}

/**
 * The margin is the canvas minus the base. For example, an 800x600 canvas and a 640x480 base at
 * (80,60) leave a band 80 pixels wide on the left and right and 60 pixels high above and below.
 * Nothing changes while the base has no bounds.
 */
private void updateClip() {
		Rectangle baseBounds = this.layers[0].bounds;
		if (baseBounds != null) {
			this.clipArea = new Area(this.bounds);
			Area baseArea = new Area(baseBounds);
			this.clipArea.subtract(baseArea);
		}
	}

/**
 * Starts from the margin and removes the bounds of visible slots 1 to 5 other than depth. If
 * anything was removed, or the rest still meets depth's bounds, the rest is filled black in the
 * offscreen buffer, painted onto the canvas when the canvas has a parent, and ScreenUpdater is
 * told to update. Everything is skipped while clipArea is null.
 */
private void repaintExcept(int depth) {
		if (this.clipArea != null) {
			Area repaintArea = (Area)this.clipArea.clone();

			for (int i = 1; i < 6; i++) {
				if (i != depth && this.layers[i].isValid()) {
					Area layerArea = new Area(this.layers[i].bounds);
					repaintArea.subtract(layerArea);
				}
			}

			if (!repaintArea.equals(this.clipArea) || repaintArea.intersects(this.layers[depth].bounds)) {
				ScreenPanel target = this.canvas;
				if (target.getParent() != null) {
					// blank the uncovered margin around the view and repaint it
					Graphics2D offscreen = (Graphics2D)target.offscreen;
					// At alpha 1.0 the SRC_OVER black fill fully covers.
					offscreen.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
					offscreen.setColor(Color.black);
					offscreen.setBackground(Color.black);
					offscreen.setClip(repaintArea);
					offscreen.fill(repaintArea);
					target.getGraphics().setClip(repaintArea);
					target.paint(target.getGraphics());
				}

				ScreenUpdater.getInstance().update();
			}

		}
	}

/**
 * Makes the slot active just long enough for invalidateArea to redraw its full area, then restores
 * the previous slot.
 */
private void repaintLayer(int layer) {
		int previousLayer = this.activeLayer;
		this.activeLayer = layer;
		this.invalidateArea(0, 0, this.layers[layer].getWidth(), this.layers[layer].getHeight());
		this.activeLayer = previousLayer;
	}

/**
 * In these base-layer setters the id is not used. setLookup repaints only when the base is valid;
 * the others always repaint.
 */
public final void setLookup(int id, char[] lookup) {
		if (this.layers[0] != null) {
			this.layers[0].setLookup(lookup);
			if (this.layers[0].isValid()) {
				this.repaintLayer(0);
			}

		}
	}

public final void setLookupStepped(int id, char[] lookup) {
		this.layers[0].setLookupStepped(lookup);
		this.repaintLayer(0);
	}

public final void setFilterEnabled(int id, boolean flag) {
		this.layers[0].setFilterEnabled(flag);
		this.repaintLayer(0);
	}

/**
 * Skips the work when all three offsets equal the last ones applied, so repeated calls do not
 * repaint; because the fields start at 0, a first call with all zeros also does nothing.
 */
public final void setColorOffsets(int id, int red, int green, int blue) {
		if (this.redOffset != red || this.greenOffset != green || this.blueOffset != blue) {
			this.redOffset = red;
			this.greenOffset = green;
			this.blueOffset = blue;
			this.layers[0].setOffsets(red, green, blue);
			this.repaintLayer(0);
		}
	}

/**
 * Same effect as setFilterEnabled(id, true).
 */
public final void enableFilter(int id) {
		this.layers[0].setFilterEnabled(true);
		this.repaintLayer(0);
	}

public final int getActiveWidth() {
		return this.layers[this.activeLayer].getWidth();
	}

public final int getActiveHeight() {
		return this.layers[this.activeLayer].getHeight();
	}

/**
 * Coordinates and buffer layout are those of the active slot's readPixels; no view or scroll
 * translation is added here.
 */
public final void readPixels(int srcX, int srcY, int dstX, int dstY, int[] dest) {
		this.layers[this.activeLayer].readPixels(srcX, srcY, dstX, dstY, dest);
	}

public final void writePixels(int srcX, int srcY, int dstX, int dstY, int[] src) {
		this.layers[this.activeLayer].writePixels(srcX, srcY, dstX, dstY, src);
	}

public final int getActiveLayer() {
		return this.activeLayer;
	}

/**
 * Draws a visible slot into the offscreen buffer within the given rectangle, using the slot's
 * opacity. For a translucent slot other than the base, the base image under that area is drawn
 * first at full opacity, so the blend is always against the base and repeated draws do not
 * accumulate. The base is drawn shifted by the scroll position; other slots are drawn at their
 * bounds only.
 */
private void drawLayerClip(int depth, int x, int y, int width, int height) {
		if (this.layers[depth].isValid()) {
			this.graphics = this.canvas.offscreen;
			Graphics2D gfx = (Graphics2D)this.graphics;
			float alpha = this.layers[depth].getOpacity();
			Rectangle layerBounds = this.layers[depth].bounds;
			if (alpha != 1.0 && depth != 0) {
				Rectangle baseBounds = this.layers[0].bounds;
				Rectangle intersectRect = new Rectangle(x, y, width, height);
				Rectangle clipRect = layerBounds.intersection(intersectRect);
				if (clipRect == null) {
					gfx.setClip(x, y, width, height);
				} else {
					gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
				}

				gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
				if (this.hasBackdrop) {
					gfx.drawImage(this.layers[0].getImage(), baseBounds.x - this.scrollPoint.x, baseBounds.y - this.scrollPoint.y, null);
				} else {
					gfx.drawImage(this.layers[0].getImage(), baseBounds.x - this.scrollPoint.x, baseBounds.y - this.scrollPoint.y, null);
				}
			}

			gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			gfx.setClip(x, y, width, height);
			if (depth == 0) {
				gfx.drawImage(this.layers[depth].getImage(), layerBounds.x - this.scrollPoint.x, layerBounds.y - this.scrollPoint.y, null);
			} else {
				gfx.drawImage(this.layers[depth].getImage(), layerBounds.x, layerBounds.y, null);
			}

		}
	}

/**
 * x1 and y1 arrive as a width and a height. This flushes the active slot and turns the area into
 * canvas coordinates. Between acquirePaint and releasePaint it redraws the area from the active
 * slot and from every higher visible slot that meets it, then repaints the canvas there when
 * immediate is set. With a backdrop, the popup slot is left out.
 */
public final void invalidateRect(int x0, int y0, int x1, int y1, boolean immediate) {
		this.layers[this.activeLayer].flush();
		int depth = this.activeLayer;
		y1 += y0;
		x1 += x0;
		int x = x0;
		int y = y0;
		int scrollX = this.scrollPoint.x;
		int scrollY = this.scrollPoint.y;
		// For the base, a left or top edge at or before the scroll position starts at the scroll
		// position, and the scroll is subtracted again below. For example, x0 0, a scroll of 100
		// and a base at x 80 give 100, then 180, then 80 on the canvas, while the width stays
		// unchanged.
		if (depth == 0) {
			if (x0 <= scrollX) {
				x = scrollX;
			}

			if (y0 <= scrollY) {
				y = scrollY;
			}
		}

		int w = x1 - x0;
		int h = y1 - y0;
		Rectangle bounds = this.layers[depth].bounds;
		x += bounds.x;
		y += bounds.y;
		if (depth == 0) {
			x -= this.scrollPoint.x;
			y -= this.scrollPoint.y;
		}

		Rectangle dirtyRect = new Rectangle(x, y, w, h);
		this.canvas.acquirePaint();
		this.drawLayerClip(this.activeLayer, dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);

		for (int i = this.activeLayer + 1; i < 6; i++) {
			boolean hasIntersect = this.layers[i].isValid() && this.layers[i].bounds.intersects(dirtyRect);
			if (hasIntersect && (!this.hasBackdrop || i != 3)) {
				this.drawLayerClip(i, dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
			}
		}

		this.canvas.releasePaint();
		if (immediate) {
			this.canvas.repaintRegion(dirtyRect);
		}

	}

/**
 * Turns immediate repainting off for good; toggle is not read, and nothing in this class sets
 * animate back to true.
 */
public final void disableUpdates(boolean toggle) {
		this.animate = false;
	}

/**
 * Passes the animate flag on as invalidateRect's immediate argument.
 */
public final void invalidateArea(int x, int y, int width, int height) {
		if (this.animate) {
			this.invalidateRect(x, y, width, height, true);
		} else {
			this.invalidateRect(x, y, width, height, false);
		}

	}

/**
 * Clears the base image only; nothing is redrawn.
 */
public final void resetBase(int id) {
		this.layers[0].clearImage();
	}

/**
 * Combines the base origin with the visible size; returns null when the base has no bounds.
 */
public final Rectangle getViewRect() {
		new Rectangle();
		Rectangle result = null;

		try {
			Rectangle base = this.layers[0].bounds;
			result = new Rectangle(base.x, base.y, this.viewRect.width, this.viewRect.height);
		} catch (NullPointerException ex) {
			result = null;
		}

		return result;
	}

/**
 * With online, a view smaller than the canvas in both directions is not scrolled, and null is
 * returned. Otherwise the point is clamped to the range from 0 to view size minus visible size
 * (for example, view 800 wide, visible 640 and x 200 give 160), and the scroll is kept. Without
 * online, the point is used as given and the old scroll is restored after drawing. Either way,
 * every visible layer is erased with its area left pending, and the base is drawn at the new
 * scroll; the layers are not drawn back here.
 */
public final Point scrollTo(Point point, boolean online) {
		Point scrollPos = new Point(point);
		if (online) {
			if (this.viewWidth < this.bounds.width && this.viewHeight < this.bounds.height) {
				return null;
			}

			if (point.x < 0) {
				scrollPos.x = 0;
			} else if (point.x > this.viewWidth - this.viewRect.width) {
				scrollPos.x = this.viewWidth - this.viewRect.width;
			} else {
				scrollPos.x = point.x;
			}

			if (point.y < 0) {
				scrollPos.y = 0;
			} else if (point.y > this.viewHeight - this.viewRect.height) {
				scrollPos.y = this.viewHeight - this.viewRect.height;
			} else {
				scrollPos.y = point.y;
			}

			this.scrollPoint = scrollPos;
		}

		Point oldScroll = this.scrollPoint;
		this.scrollPoint = scrollPos;

		for (int i = 1; i < 6; i++) {
			if (this.layers[i].isValid()) {
				this.drawLayer(i, false);
			}
		}

		this.graphics = this.canvas.offscreen;
		this.canvas.applyClip();
		Rectangle baseBounds = this.layers[0].bounds;
		this.graphics.drawImage(this.layers[0].getImage(), baseBounds.x - scrollPos.x, baseBounds.y - scrollPos.y, null);

		for (int i = 1; i < 6; i++) {
			this.layers[i].isValid();
		}

		this.scrollPoint = oldScroll;
		return scrollPos;
	}

/**
 * Blacks out the whole canvas, draws the base at scrollPos without keeping that scroll, outlines
 * the view in white and marks the whole canvas dirty.
 */
public final void paintAll(Point scrollPos) {
		this.graphics = this.canvas.offscreen;
		this.graphics.setColor(Color.black);
		this.graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		this.scrollTo(scrollPos, false);
		this.graphics.setColor(Color.white);
		Graphics2D gfx = (Graphics2D)this.graphics;
		gfx.setStroke(new BasicStroke(1.0F));
		gfx.drawRect(this.viewRect.x, this.viewRect.y, this.viewRect.width, this.viewRect.height);
		this.canvas.addDirtyRegion(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
	}

/**
 * Returns a copy, so callers cannot move the scroll position through it.
 */
public final Point getViewOrigin() {
		return new Point(this.scrollPoint);
	}

/**
 * Key events go straight to the popup, and other events wait in the queue. The queue is drained
 * when the popup state is negative or a key event's code equals it, and each queued event is
 * passed to the popup in turn. If an event has just hidden or invalidated the popup, its area is
 * erased, the event is dropped and -1 is returned. If the popup moved while visible, the old area
 * is erased, and without a backdrop any changed area is redrawn with the popup over the base.
 * Draining stops, keeping the current event queued, once the state is non-negative.
 */
public final synchronized int processEvent(KeyEventInfo event) {
		if (event.kind == KeyEventInfo.KIND_KEY) {
			popup.handleEvent(event);
		} else {
			this.eventQueue.enqueue(event);
		}

		if (popup.getState() < 0 || event.kind == KeyEventInfo.KIND_KEY && event.keyCode == popup.getState()) {
			while (!this.eventQueue.isEmpty()) {
				if (this.eventQueue.head == null) {
					throw new NoSuchElementException("No more elements");
				}

				KeyEventInfo next = (KeyEventInfo)this.eventQueue.head.value;
				boolean was = popup.isValid();
				boolean wasVisible = popup.isVisible();
				Rectangle newBounds = popup.handleEvent(next);
				if ((!popup.isValid() || !popup.isVisible()) && (was != popup.isValid() || wasVisible != popup.isVisible())) {
					this.drawLayer(3, true);
					this.eventQueue.dequeue();
					return -1;
				}

				if (wasVisible && popup.isValid() && popup.isVisible()) {
					// The bounds are swapped to the old rectangle only for drawLayer, which erases
					// whatever bounds slot 3 holds, and then set back.
					Rectangle old = new Rectangle(popup.savedBounds);
					Rectangle now = new Rectangle(popup.bounds);
					if (!old.equals(now)) {
						popup.savedBounds = now;
						popup.setBoundsRect(old);
						this.drawLayer(3, true);
						popup.setBoundsRect(now);
					}
				}

				if (newBounds != null && !this.hasBackdrop) {
					Rectangle popBounds = popup.bounds;
					this.canvas.applyClip();
					this.graphics = this.canvas.offscreen;
					Graphics2D gfx = (Graphics2D)this.graphics;
					float alpha = popup.getOpacity();
					if (alpha != 1.0) {
						Rectangle baseBounds = this.layers[0].bounds;
						gfx.setClip(newBounds);
						gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
						gfx.drawImage(this.layers[0].getImage(), baseBounds.x - this.scrollPoint.x, baseBounds.y - this.scrollPoint.y, null);
					}

					gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
					gfx.setClip(newBounds);
					gfx.setClip(newBounds);
					gfx.drawImage(popup.getImage(), popBounds.x, popBounds.y, null);
					this.canvas.repaintRegion(newBounds);
				}

				ClientApplet.sleepMillis(0);
				if (popup.getState() >= 0) {
					break;
				}

				this.eventQueue.dequeue();
			}
		}

		return popup.getResult();
	}
}
