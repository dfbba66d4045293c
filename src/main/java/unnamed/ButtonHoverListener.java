package unnamed;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Listens on a toolbar button, whose own mouse events never reach the toolbar: a press goes to the
 * toolbar's popup hook, and entering the button reports the pointer to the auto-hider so the
 * toolbar stays up while the pointer is on it.
 */
public final class ButtonHoverListener extends MouseAdapter {
	private final CursorWindow owner;

	public ButtonHoverListener(CursorWindow owner) {
		this.owner = owner;
	}

	public final void mouseEntered(MouseEvent e) {
		AutoHidePanel autoHide = AutoHidePanel.getInstance();
		if (autoHide != null && this.owner.getParent() != null) {
			java.awt.Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), this.owner.getParent());
			autoHide.onPointer(p.x, p.y);
		}
	}

	public final void mousePressed(MouseEvent e) {
		this.owner.onPopupPressed(e);
	}
}
