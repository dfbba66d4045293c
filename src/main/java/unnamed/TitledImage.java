/*
 * Draws a text string into an off-screen image in place of the pixel-buffer behaviour of
 * LookupImagePanel; the pixel, lookup and filter overrides do nothing. renderText fills an image
 * the size of bounds with backgroundColor and draws in textColor. It uses the ClientApplet's
 * PixelFontRenderer when FontData.glyphData is loaded and a 24-point AWT Dialog font otherwise;
 * getImage returns the result. The renderer is fetched lazily on first use by renderText,
 * measureText or getSampleImage, so those calls need the ClientApplet instance to exist. A dirty
 * flag, true from construction and cleared only by markClean, keeps isValid false until the caller
 * marks the text clean.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class TitledImage extends LookupImagePanel {
    private Color textColor = Color.yellow;
    private Color backgroundColor = Color.blue;
    private PixelFontRenderer textRenderer;
    private BufferedImage buffer = null;
    private String text = null;
    /**
     * Starts true, so a new panel is invalid until markClean is called.
     */
    private boolean dirty = true;
    private static Font font = new Font("Dialog", Font.PLAIN, 24);
    private BasicStroke s = new BasicStroke(1.f);

    public TitledImage(int id) {
        super(id);
    }

    private Image backImage = null;
    private Graphics2D backGraphics;

    final Image getSampleImage() {
        // Built once per instance and cached; later calls return the same image.
        if (backImage == null) {
            String sample = "Demo";
            if (textRenderer == null) {
                this.textRenderer = ClientApplet.getInstance().receiveLoop.transfer.textCodec;
            }
            // The width is the measured sample plus 2 px on each side, so the centring below
            // always gives tx = 2; a 40 px measure makes an image 44 by 50.
            int panelWidth = 2 + textRenderer.measureString(sample, 2, false) + 2;
            int panelHeight = 50;
            backImage = new BufferedImage(panelWidth, panelHeight, BufferedImage.TYPE_INT_RGB);
            backGraphics = (Graphics2D) backImage.getGraphics();
            backGraphics.setColor(Color.white);
            backGraphics.fillRect(0, 0, panelWidth, panelHeight);
            backGraphics.setColor(Color.blue);
            backGraphics.setStroke(s);
            int isoWidth = textRenderer.measureString(sample, 2, false);
            int tx = (panelWidth - isoWidth) / 2;
            if (tx < 0) {
                tx = 0;
            }
            // init is given the target size before each drawString call, as renderText also does.
            textRenderer.init(panelWidth, panelHeight);
            textRenderer.drawString(backGraphics, 2, tx, 7, sample, false);
        }
        return backImage;
    }


    public final void setTextColor(Color c) {
        this.textColor = c;
    }

    public final void setBackgroundColor(Color c) {
        this.backgroundColor = c;
    }

    public final Color getTextColor() {
        return textColor;
    }

    public final Color getBackgroundColor() {
        return backgroundColor;
    }

    public final void markDirty() {
        dirty = true;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final boolean isClean() {
        if (dirty) {
            return false;
        }
        return true;
    }

    public final void markClean() {
        dirty = false;
    }

    public final void renderText(String s) {
        if (textRenderer == null) {
            this.textRenderer = ClientApplet.getInstance().receiveLoop.transfer.textCodec;
        }
        int panelWidth = bounds.width;
        int panelHeight = bounds.height;
        // Text longer than six characters in a panel narrower than 200 px widens bounds itself to
        // the measured width plus 4, the same value measureText returns. This runs before the null
        // check, and short-circuit evaluation keeps null from being measured.
        if (s != null && s.length() > 6 && panelWidth < 200) {
            panelWidth = bounds.width = 2 + textRenderer.measureString(s, 2, false) + 2;
        }
        // A null string leaves the text and image from the previous call in place.
        if (s == null) {
            return;
        }
        text = s;
        // Each call draws into a fresh image, so an image obtained from getImage before this call
        // is not changed.
        buffer = new BufferedImage(panelWidth, panelHeight, BufferedImage.TYPE_INT_RGB);
        gr = (Graphics2D) buffer.getGraphics();
        gr.setColor(backgroundColor);
        gr.fillRect(0, 0, panelWidth, panelHeight);
        gr.setColor(textColor);
        gr.setStroke(this.s);
        if (FontData.glyphData == null) {
            gr.setFont(font);
            FontMetrics fm = gr.getFontMetrics();
            int textWidth = fm.stringWidth(s);
            int textAscent = fm.getAscent();
            int textHeight = fm.getHeight();
            int tx = (panelWidth - textWidth) / 2;
            // For a 50 px panel and an ascent of 20, ty = 25 + 5 = 30, which puts the baseline a
            // little below the middle.
            int ty = (int) ((panelHeight / 2) + (textAscent/4));
            gr.drawString(s, tx, ty);
        } else {
            int textWidth = textRenderer.measureString(s, 2, false);
            int tx = (panelWidth - textWidth) / 2;
            // For a 50 px panel ty = 7, matching getSampleImage. Heights under 36 clamp to 0.
            int ty = (panelHeight - 36) / 2;
            if (tx < 0) {
                tx = 0;
            }
            if (ty < 0) {
                ty = 0;
            }
            textRenderer.init(panelWidth, panelHeight);
            textRenderer.drawString(gr, 2, tx, ty, s, false);
        }
    }

    public final String getText() {
        return text;
    }

    public final Image getImage() {
        return buffer;
    }

    public final void reset() {
    }

    public final synchronized void flush() {
    }

    public final boolean isValid() {
        if (text == null) {
            return false;
        }
        if (dirty) {
            return false;
        }
        // Needs rendered text and a markClean call after the last markDirty; renderText alone
        // never clears the flag.
        return super.isValid();
    }

    public final void setOffsets(int x, int y, int border) {
    }

    public final synchronized void writePixels(int x, int y, int width, int height, int[] writerBuffer) {
    }

    public final synchronized void readPixels(int x, int y, int width, int height, int[] readerBuffer) {
    }

    public final void setLookup(char[] lut) {
    }

    public final void setLookupStepped(char[] lut) {
    }

    public final void setFilterEnabled(boolean f) {
    }

    public final synchronized void clearImage() {
    }

    public final synchronized void setBufferBounds(int x, int y, int width, int height) {
        super.setBufferBounds(x, y, width, height);
    }

    public final synchronized void setBoundsCopy(Rectangle r) {
        // Copies r, so the width that renderText may write into bounds does not alter the caller's
        // rectangle.
        bounds = new Rectangle(r);
    }

    private Graphics2D gr;

    public final int measureText(String s) {
        if (textRenderer == null) {
            this.textRenderer = ClientApplet.getInstance().receiveLoop.transfer.textCodec;
        }
        // The 4 is the 2 px margin on each side that renderText adds when it widens the panel.
        return 4 + textRenderer.measureString(s, 2, false);
    }
}
