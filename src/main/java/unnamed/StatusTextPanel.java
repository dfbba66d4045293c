package unnamed;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A small window that shows the toolbar's status text for a few seconds beside the toolbar's place
 * while the toolbar itself is hidden, so a status such as "Mouse NOT calibrated" still reaches the
 * user.
 */
public final class StatusTextPanel extends JWindow {
	private final CursorWindow owner;
	private final JLabel label;
	private final Timer hideTimer;

	/**
	 * seconds is how long a message stays up.
	 */
	public StatusTextPanel(CursorWindow owner, String text, int seconds) {
		this.owner = owner;
		this.label = new JLabel(text);
		this.label.setOpaque(true);
		this.label.setBackground(Color.black);
		this.label.setForeground(Color.yellow);
		this.label.setBorder(BorderFactory.createLineBorder(Color.white));
		getContentPane().add(this.label);
		// It must never take the focus from the main window, whose deactivation releases the keys.
		setFocusableWindowState(false);
		this.hideTimer = new Timer(seconds * 1000, new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		this.hideTimer.setRepeats(false);
	}

	public final void setMessage(String text) {
		this.label.setText(text);
		AutoHidePanel autoHide = AutoHidePanel.getInstance();
		if (text == null || text.length() == 0 || !this.owner.isShowing() || autoHide == null || autoHide.isShown()) {
			setVisible(false);
			return;
		}
		pack();
		// Beside the hidden toolbar, off its edge hot zone: below a toolbar in the upper half of the
		// window, above one in the lower half.
		Point p = this.owner.getLocationOnScreen();
		boolean upper = this.owner.getParent() == null || this.owner.getY() + this.owner.getHeight() / 2 < this.owner.getParent().getHeight() / 2;
		setLocation(p.x, upper ? p.y + this.owner.getHeight() : p.y - getHeight());
		setVisible(true);
		this.hideTimer.restart();
	}
}
