package unnamed;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.DefaultFocusManager;

/**
 * Overrides processKeyEvent with an empty body, so key events trigger no focus traversal.
 */
final class KeyIgnoringFocusManager extends DefaultFocusManager {

    public final void processKeyEvent(Component comp, KeyEvent e) {
    }
}
