package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the toolbar's Caps Lock indicator toggles Caps Lock on the remote computer.
 */
final class CapsLockClickListener extends MouseAdapter {
	private KeyLockPanel panel;

	CapsLockClickListener(KeyLockPanel panel) {
		this.panel = panel;
	}

	public final void mouseClicked(MouseEvent e) {
		this.panel.toggleCapsLock();
	}
}
