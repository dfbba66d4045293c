/*
 * Wraps a Swing dialog that the main frame's window list can hide and bring back. hide records
 * whether it was showing and where it was, then disposes it. restore calls onShow, which
 * subclasses override to build the dialog, then moves it back to the saved point.
 */
package unnamed;

import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DialogWindow implements ManagedWindow {
	JDialog dialog;
	Point savedLocation;
	private boolean wasVisible;

	public DialogWindow() {
		this.wasVisible = false;
	}

	public final void register() {
		ClientApplet.getInstance().mainFrame.addWindow(this);
	}

	final boolean isShowing() {
		if (this.dialog != null) {
			return this.dialog.isVisible();
		}
		return false;
	}

	void onShow(final boolean visible) {
	}

	public final void hide() {
		this.wasVisible = this.isShowing();
		if (this.dialog != null) {
			this.dialog.setVisible(false);
			this.dialog.dispose();
			this.savedLocation = this.dialog.getLocation();
		}
		// Left null after hide, so restore needs onShow(true) to create a new dialog before
		// setLocation runs.
		this.dialog = null;
	}

	public final void restore() {
		if (this.wasVisible) {
			this.onShow(this.wasVisible);
			this.dialog.setLocation(this.savedLocation);
		}
	}

	static JFrame getMainFrame() {
		return ClientApplet.getInstance().mainFrame.getFrame();
	}

	public final void dismiss() {
		this.onShow(false);
	}
}
