/*
 * Swing panel that creates a WindowGridPanel for the client and exposes it as canvas.
 */
package unnamed;

import javax.swing.JPanel;

public final class ContentPanel extends JPanel {
	public WindowGridPanel canvas;

	public ContentPanel(ClientApplet client) {
		this.canvas = new WindowGridPanel(client);
	}
}
