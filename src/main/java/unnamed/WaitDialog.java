/*
 * Small dialog with a centred message label that cannot be closed by the window controls. It can
 * dispose itself through a one-shot-style 4-second timer that is started only when auto-close is
 * requested. The Dialog-owner constructor always starts the timer, the Frame-owner constructor
 * lets the caller decide, and the no-argument constructor never starts it.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

public final class WaitDialog extends JDialog {

	private JLabel messageLabel;

	private Timer closeTimer;

	private String message = "Auto sync in progress";

	public WaitDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		initialize(true);
	}

	public WaitDialog(Frame owner, boolean modal, boolean autoCloseCountdown) {
		super(owner, modal);
		initialize(autoCloseCountdown);
	}

	public WaitDialog() {
		super();
		this.closeTimer = null;
		this.messageLabel = null;
		initialize(false);
	}

	/**
	 * Safe to call before or after the label exists; the stored text is used when the label is
	 * built.
	 */
	final void setMessage(String message) {
		this.message = message;
		if (this.messageLabel != null)
			this.messageLabel.setText(message);
	}

	public final void initialize(boolean autoClose) {
		// 0 is DO_NOTHING_ON_CLOSE, so only dispose() or the timer removes the dialog.
		setDefaultCloseOperation(0);
		setBounds(new Rectangle(300, 300, 250, 100));
		setTitle("Waiting...");

		this.messageLabel = new JLabel(this.message);
		this.messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));

		Container contentPane = getContentPane();
		// 1 is FlowLayout.CENTER, with no gaps.
		FlowLayout layout = new FlowLayout(1, 0, 0);
		contentPane.setLayout(layout);

		contentPane.add(this.messageLabel);

		// After 4000 ms the timer disposes the dialog, but only if it was started below.
		this.closeTimer = new Timer(4000, new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				WaitDialog.this.dispose();
			}
		});
		if (autoClose)
			this.closeTimer.start();
	}
}
