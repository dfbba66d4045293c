package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the toolbar's Num Lock indicator toggles Num Lock on the remote computer.
 */
final class NumLockClickListener extends MouseAdapter {
	private KeyLockPanel panel;

	NumLockClickListener(KeyLockPanel panel) {
		this.panel = panel;
	}

	public final void mouseClicked(MouseEvent e) {
		this.panel.toggleNumLock();
	}
}
