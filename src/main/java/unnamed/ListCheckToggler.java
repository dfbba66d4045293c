/*
 * Toggles flags in a boolean array whose entries match a JList's rows. A click less than 20 pixels
 * from the list's left edge, or a pressed space key, flips the flag at the selected index and
 * repaints. The array is stored as given, so the caller sees every change.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;

final class ListCheckToggler implements java.awt.event.KeyListener, java.awt.event.MouseListener {

	public ListCheckToggler(JList jlist, boolean flags[]) {
		list = jlist;
		checked = flags;
	}

	// clicks in the checkbox column toggle the selected entry
	public final void mouseClicked(MouseEvent mouseevent) {
		if (mouseevent.getX() < 20)
			toggleSelected();
	}

	public final void mousePressed(MouseEvent mouseevent) {
	}

	public final void mouseReleased(MouseEvent mouseevent) {
	}

	public final void mouseEntered(MouseEvent mouseevent) {
	}

	public final void mouseExited(MouseEvent mouseevent) {
	}

	public final void keyPressed(KeyEvent keyevent) {
		if (keyevent.getKeyChar() == ' ')
			toggleSelected();
	}

	public final void keyTyped(KeyEvent keyevent) {
	}

	public final void keyReleased(KeyEvent keyevent) {
	}

	private void toggleSelected() {
		int i;
		// Nothing is selected when the index is -1, so no flag flips; the array must be at least
		// as long as the list.
		if ((i = list.getSelectedIndex()) < 0)
			return;
		checked[i] = !checked[i];
		list.repaint();
	}

	private JList list;
	private boolean checked[];
}
