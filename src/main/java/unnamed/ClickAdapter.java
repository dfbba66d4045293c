package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the toolbar's Scroll Lock indicator toggles Scroll Lock on the remote computer.
 */
final class ClickAdapter extends MouseAdapter {
	private KeyLockPanel panel;

	ClickAdapter(KeyLockPanel panel) {
		this.panel = panel;
	}

	public final void mouseClicked(MouseEvent e) {
		this.panel.toggleScrollLock();
	}
}
