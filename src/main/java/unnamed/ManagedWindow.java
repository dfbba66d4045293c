package unnamed;

import java.util.EventListener;

/**
 * A dialog that follows the layered pane when ClientWindow moves it to the other frame: hide before
 * the switch, restore after it, dismiss when a session takes over the view.
 */
public interface ManagedWindow extends EventListener {
	void hide();

	void restore();

	void dismiss();
}
