/*
 * Paints a horizontal progress bar: setPercent clamps its value to 0..100 and setText turns null
 * into an empty string, and both repaint; paintComponent fills the inner area, then the filled
 * part, then centres the text.
 */
package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A bar filled to percent in fillColor over backgroundColor, with a centred text.
 */
public final class ProgressBarPanel extends JComponent {
	int percent;
	Color backgroundColor = Color.white;
	Color fillColor = new Color(0, 0, 160);
	String text = "";

	public final void setPercent(int percent) {
		this.percent = Math.max(0, Math.min(100, percent));
		repaint();
	}

	public final void setText(String text) {
		this.text = text == null ? "" : text;
		repaint();
	}

	protected final void paintComponent(Graphics g) {
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		g.setColor(this.backgroundColor);
		g.fillRect(in.left, in.top, w, h);
		g.setColor(this.fillColor);
		// The filled width is proportional: an inner width of 200 at 37 percent fills 200*37/100 =
		// 74 pixels.
		g.fillRect(in.left, in.top, w * this.percent / 100, h);
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.black);
		// XOR against white flips the text colour where it crosses the fill, so it stays readable
		// on both parts; setPaintMode restores normal drawing afterwards.
		g.setXORMode(Color.white);
		g.drawString(this.text, in.left + (w - fm.stringWidth(this.text)) / 2, in.top + (h + fm.getAscent() - fm.getDescent()) / 2);
		g.setPaintMode();
	}
}
