package unnamed;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

/**
 * Hands every key event of the application to extra listeners (the macro recorder) before it
 * reaches its component. An event a listener consumes goes no further, so it is not sent to the
 * remote computer.
 */
final class InputRouter {
	private static InputRouter instance = null;
	final Dispatcher dispatcher = new Dispatcher();

	static InputRouter getInstance() {
		if (instance == null) {
			instance = new InputRouter();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(instance.dispatcher);
		}
		return instance;
	}

	/** Gives the keyboard focus to the remote view. */
	static void captureFocus() {
		WindowGridPanel.focusView();
	}

	static final class Dispatcher implements KeyEventDispatcher {
		private Vector listeners = new Vector();

		final void addListener(KeyListener listener) {
			this.listeners.add(listener);
		}

		public final boolean dispatchKeyEvent(KeyEvent e) {
			for (int i = 0; i < this.listeners.size(); i++) {
				KeyListener listener = (KeyListener) this.listeners.get(i);
				if (e.getID() == KeyEvent.KEY_PRESSED)
					listener.keyPressed(e);
				else if (e.getID() == KeyEvent.KEY_RELEASED)
					listener.keyReleased(e);
				else
					listener.keyTyped(e);
			}
			return e.isConsumed();
		}
	}
}
