package unnamed;

import javax.swing.JPanel;

public final class ContentPanel extends JPanel {
	public WindowGridPanel canvas;
	// The video area under the names other parts reach it by.
	public WindowGridPanel host;
	public WindowGridPanel screen;

	public ContentPanel(ClientApplet client) {
		this.canvas = new WindowGridPanel(client);
		this.host = this.screen = this.canvas;
	}
}
