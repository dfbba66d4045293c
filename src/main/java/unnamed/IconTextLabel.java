/*
 * Shows an image loaded from a class resource and paints text over it. The constructor sizes the
 * label to the icon plus 8 by 5 pixels and fixes that as its preferred and maximum size. paint
 * draws the label first, then writes Config.version in 11-point plain and Config.largeText in
 * 33-point bold, both in white, each only when both of its Config coordinates are positive.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class IconTextLabel extends JLabel {
	private ImageIcon icon;
	private Font smallFont;
	private Font largeFont;

	IconTextLabel(String s) {
		URL url = IconTextLabel.class.getResource(s);
		Image image = Toolkit.getDefaultToolkit().getImage(url);
		icon = new ImageIcon(image);
		super.setIcon(icon);
		setIconTextGap(0);
		smallFont = new Font("Arial", 0, 11);
		largeFont = new Font("Arial", 1, 33);
		setSize(icon.getIconWidth() + 8, icon.getIconHeight() + 5);
		setMaximumSize(getSize());
		setPreferredSize(getSize());
	}

	public void paint(Graphics g) {
		super.paint(g);
		g.setFont(smallFont);
		g.setColor(Color.white);
		if (Config.smallTextX > 0 && Config.smallTextY > 0)
			g.drawString(Config.version, Config.smallTextX, Config.smallTextY);
		if (Config.largeTextX > 0 && Config.largeTextY > 0) {
			g.setFont(largeFont);
			g.drawString(Config.largeText, Config.largeTextX, Config.largeTextY);
		}
	}

}
