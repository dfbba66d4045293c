/*
 * Frame buffer for RGB pixels that can pass them through a per-channel lookup table plus colour
 * offsets. setBufferBounds allocates image and its pixel array, and must run before pixels are
 * written or read. While a filter is active, writePixels keeps the raw pixels in filteredImage and
 * puts mapped ones in image. rebuildLookup works out filterActive from lookupTable and the offsets
 * and builds lookupOp. setLookup and setOffsets then re-filter the raw copy into image, or, once
 * the filter is off, copy the raw pixels back and drop the copy.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

public class LookupImagePanel extends JPanel implements FrameBuffer {
	int width, height;
	/**
	 * isValid returns false and clearImage does nothing while this is 0.
	 */
	int initialized;
	Rectangle bounds;
	int depth;

	public LookupImagePanel(int i) {
		image = null;
		filteredImage = null;
		lookupOp = null;

		lookupTable = null;
		savedLookupTable = null;
		filterActive = false;
		adjusted = false;
		lutChanged = false;

		BitColorMapper.getInstance();
		initialized = 0;
		depth = i;
		opacity = 1.0F;
		// Identity table: entry j maps to j, so rebuildLookup finds no change until a curve is
		// set.
		lookupTable = new short[256];
		savedLookupTable = new short[256];
		for (int j = 0; j < 256; j++) {
			lookupTable[j] = (short) j;
			savedLookupTable[j] = (short) j;
		}
	}

	public void setOpacity(float f) {
		opacity = f;
	}

	public float getOpacity() {
		return opacity;
	}

	public void reset() {
		clearImage();
	}

	public final synchronized WritableRaster getRaster() {
		return image != null ? image.getRaster() : null;
	}

	public synchronized void flush() {
	}

	/**
	 * Copies a k-by-l block starting at (i, j) into dest with rows k entries apart; while
	 * filtering it reads the raw copy, not the mapped pixels.
	 */
	public synchronized void readPixels(int i, int j, int k, int l, int dest[]) {
		int source[];
		if (filterActive)
			source = ((DataBufferInt) filteredImage.getRaster().getDataBuffer()).getData();
		else
			source = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		for (int i1 = 0; i1 < l; i1++)
			System.arraycopy(source, i + (j + i1) * width, dest, i1 * k, k);

	}

	/**
	 * Turning off restores the raw pixels and the table saved when it was turned on; turning on
	 * saves the current table first.
	 */
	public void setFilterEnabled(boolean flag) {
		if (!flag) {
			if (filteredImage != null)
				copyImage(filteredImage, image);
			System.arraycopy(savedLookupTable, 0, lookupTable, 0, lookupTable.length);
		} else {
			System.arraycopy(lookupTable, 0, savedLookupTable, 0, lookupTable.length);
		}
		rebuildLookup();
	}

	public synchronized void setLookup(char curve[]) {
		// Table entries past the curve's length keep their old values.
		for (int i = 0; i < curve.length; i++)
			lookupTable[i] = (short) curve[i];

		rebuildLookup();
		if (filterActive) {
			// On first activation the current image becomes the raw copy, because image will hold
			// filtered output from then on.
			if (filteredImage == null && image != null) {
				filteredImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				copyImage(image, filteredImage);
			}
			if (lookupOp != null && filteredImage != null)
				lookupOp.filter(filteredImage, image);
		} else {
			if (filteredImage != null && image != null)
				copyImage(filteredImage, image);
			filteredImage = null;
		}
	}

	// quantizes the curve into steps of 8 entries before applying it
	public void setLookupStepped(char curve[]) {
		for (int i = 0; i < curve.length; i++) {
			// Each entry takes the value at the start of its group of 8: i = 13 reads index (13 /
			// 8) << 3 = 8. The caller's array is changed in place.
			curve[i] = curve[(i / 8) << 3];
		}

		setLookup(curve);
	}

	private void rebuildLookup() {
		adjusted = false;
		lutChanged = false;
		if (offsetRed != 0 || offsetGreen != 0 || offsetBlue != 0)
			adjusted = true;
		for (int i = 0; i < lookupTable.length; i++)
			if (lookupTable[i] != i) {
				lutChanged = true;
				break;
			}

		// When neither is set, lookupOp keeps its old value but is not applied.
		filterActive = lutChanged | adjusted;
		if (filterActive) {
			short red[] = new short[256];
			short green[] = new short[256];
			short blue[] = new short[256];
			for (int j = 0; j < lookupTable.length; j++) {
				int k = j;
				int l = j;
				int i1 = j;
				if (lutChanged) {
					k = lookupTable[j];
					l = lookupTable[j];
					i1 = lookupTable[j];
				}
				if (adjusted) {
					// Offsets are clamped per channel: entry 250 with offset 10 gives 255, and
					// entry 3 with offset -10 gives 0.
					if ((k += offsetRed) > 255)
						k = 255;
					if (k < 0)
						k = 0;
					if ((l += offsetGreen) > 255)
						l = 255;
					if (l < 0)
						l = 0;
					if ((i1 += offsetBlue) > 255)
						i1 = 255;
					if (i1 < 0)
						i1 = 0;
				}
				red[j] = (short) k;
				green[j] = (short) l;
				blue[j] = (short) i1;
			}

			short tables[][] = { red, green, blue };
			// Offset 0 means the tables are indexed from value 0; there is one table per band, in
			// red, green, blue order.
			ShortLookupTable shortlookuptable = new ShortLookupTable(0, tables);
			lookupOp = new LookupOp(shortlookuptable, null);
		}
	}

	public void setOffsets(int i, int j, int k) {
		// rebuildLookup works filterActive out again, so all-zero offsets with an identity table
		// leave the filter off.
		filterActive = true;
		offsetRed = i;
		offsetGreen = j;
		offsetBlue = k;
		if (offsetRed != 0 || offsetGreen != 0 || offsetBlue != 0)
			adjusted = true;
		rebuildLookup();
		if (filterActive) {
			if (filteredImage == null && image != null) {
				filteredImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				copyImage(image, filteredImage);
			}
			if (lookupOp != null && filteredImage != null)
				lookupOp.filter(filteredImage, image);
		} else {
			if (filteredImage != null && image != null)
				copyImage(filteredImage, image);
			filteredImage = null;
		}
	}

	// stores the raw pixels in the unfiltered copy and writes the filtered ones to the display buffer;
	// a block over the right or bottom edge is cut at the edge
	public void writePixels(int i, int j, int k, int l, int src[]) {
		int i1 = k * l;
		// The block is clipped at the right and bottom edges: with width 640, i = 600 and k = 64,
		// only 40 columns are copied.
		int cols = Math.min(k, width - i);
		int rows = Math.min(l, height - j);
		if (filterActive && filteredImage != null) {
			int filtered[] = ((DataBufferInt) filteredImage.getRaster().getDataBuffer()).getData();
			for (int j1 = 0; j1 < rows; j1++)
				System.arraycopy(src, j1 * k, filtered, i + (j + j1) * width, cols);

			// The mapping runs over all k * l entries and rewrites src in place, so the caller's
			// array holds mapped pixels afterwards, with alpha forced to 0xff.
			for (int k1 = 0; k1 < i1; k1++) {
				int i2 = src[k1];
				int k2 = i2 >> 16 & 0xff;
				int l2 = i2 >> 8 & 0xff;
				int i3 = i2 & 0xff;
				if (lutChanged) {
					k2 = lookupTable[k2];
					l2 = lookupTable[l2];
					i3 = lookupTable[i3];
				}
				if (adjusted) {
					k2 += offsetRed;
					l2 += offsetGreen;
					i3 += offsetBlue;
					if (k2 > 255)
						k2 = 255;
					if (k2 < 0)
						k2 = 0;
					if (l2 > 255)
						l2 = 255;
					if (l2 < 0)
						l2 = 0;
					if (i3 > 255)
						i3 = 255;
					if (i3 < 0)
						i3 = 0;
				}
				src[k1] = 0xff000000 | k2 << 16 | l2 << 8 | i3;
			}

		}
		// pixels is image's own data array, so writing into it changes the displayed image
		// directly.
		int target[] = pixels;
		for (int j2 = 0; j2 < rows; j2++) {
			int offset = i + (j + j2) * width;
			System.arraycopy(src, j2 * k, target, offset, cols);
		}

	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public synchronized void setBufferBounds(int i, int j, int k, int l) {
		bounds = new Rectangle(i, j, k, l);
		// Buffers are reallocated only when the size changes; a new image starts black, and a
		// resized raw copy starts empty.
		if (width != k || height != l) {
			width = k;
			height = l;
			image = new BufferedImage(k, l, BufferedImage.TYPE_INT_RGB);
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			if (filteredImage != null && (filteredImage.getWidth() != image.getWidth()
					|| filteredImage.getHeight() != image.getHeight()))
				filteredImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			else if (filteredImage == null && filterActive)
				filteredImage = new BufferedImage(k, l, BufferedImage.TYPE_INT_RGB);
		}
	}

	public Image getImage() {
		return image;
	}

	public boolean isValid() {
		if (initialized == 0)
			return false;
		return image != null;
	}

	private synchronized void copyImage(BufferedImage source, BufferedImage dest) {
		Graphics g = dest.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
	}

	public synchronized void clearImage() {
		if (initialized == 0)
			return;
		Graphics g = image.createGraphics();
		g.setColor(Color.black);
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	public void setLocation(int i, int j) {
		// setBufferBounds must run first, since bounds is null until then.
		bounds.x = i;
		bounds.y = j;
	}

	private BufferedImage image;
	private BufferedImage filteredImage;
	private int pixels[];
	private LookupOp lookupOp;
	private float opacity;
	private short lookupTable[];
	private short savedLookupTable[];
	private boolean filterActive;
	private boolean adjusted;
	private boolean lutChanged;
	private int offsetRed;
	private int offsetGreen;
	private int offsetBlue;
}
