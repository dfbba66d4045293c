/*
 * Callbacks for pointer events on an item chosen by an int index; press and release also receive
 * the MouseEvent.
 */
package unnamed;

import java.awt.event.MouseEvent;

public abstract interface PointerListener {
	public abstract void onEnter(int i);
	public abstract void onPress(int i, MouseEvent mouseevent);
	public abstract void onExit(int i);
	public abstract void onRelease(int i, MouseEvent mouseevent);
}
