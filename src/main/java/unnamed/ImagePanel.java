/*
 * Paints one fixed image at the panel's top-left corner over the normal panel background, blended
 * with an alpha that can be changed at run time.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public final class ImagePanel extends JPanel {
	private Image image;
	private float alpha = 1.0F;
	private AlphaComposite composite;

	ImagePanel(Image image) {
		this.image = image;
		this.setBorder(BorderFactory.createLineBorder(Color.black));
	}

	protected final void paintComponent(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
		super.paintComponent(graphics);
		// Rule 3 is AlphaComposite.SRC_OVER, so the image is laid over the background with its
		// opacity scaled by alpha. getInstance throws if alpha lies outside 0.0 to 1.0.
		this.composite = AlphaComposite.getInstance(3, this.alpha);
		g2.setComposite(this.composite);
		g2.drawImage(this.image, 0, 0, null);
	}

	public final void setAlpha(float alpha) {
		this.alpha = alpha;
		// alpha is read only in paintComponent, and updateUI makes the panel repaint so the new
		// value shows.
		this.updateUI();
	}
}
