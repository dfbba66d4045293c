package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens on a toolbar button, whose own mouse events never reach the toolbar: a press goes to the
 * toolbar's popup hook.
 */
public final class ButtonHoverListener extends MouseAdapter {
	private final CursorWindow owner;

	public ButtonHoverListener(CursorWindow owner) {
		this.owner = owner;
	}

	public final void mousePressed(MouseEvent e) {
		this.owner.onPopupPressed(e);
	}
}
