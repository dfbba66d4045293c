/*
 * Holds four buttons, Record, Done, Cancel and Show, all wired to one listener, and shows them on
 * demand in a non-modal dialog owned by the main frame. The dialog is built on the first show and
 * reused after that. Hiding saves its position in the inherited savedLocation, which places the
 * dialog when it is built; with nothing saved, it goes at the top-left of the client's content
 * panel. Closing the window only hides it and returns focus to the main frame.
 */
package unnamed;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public final class MacroControls extends DialogWindow {
	public JButton recordButton = new JButton("Record");
	private JButton doneButton = new JButton("Done");
	private JButton cancelButton = new JButton("Cancel");
	JButton showButton = new JButton("Show");

	public MacroControls(ActionListener listener) {
		new JFrame();
		// Zero margins let each label fit a 50x25 button. The buttons sit side by side at x = 0,
		// 50, 100 and 150 in the dialog's null layout.
		this.recordButton.setMargin(new Insets(0, 0, 0, 0));
		this.doneButton.setMargin(new Insets(0, 0, 0, 0));
		this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
		this.showButton.setMargin(new Insets(0, 0, 0, 0));
		this.recordButton.setBounds(0, 0, 50, 25);
		this.doneButton.setBounds(50, 0, 50, 25);
		this.cancelButton.setBounds(100, 0, 50, 25);
		this.showButton.setBounds(150, 0, 50, 25);
		this.recordButton.addActionListener(listener);
		// Only Record gets an explicit command; the other three keep their label text as the
		// action command.
		this.recordButton.setActionCommand("RecordControl");
		this.doneButton.addActionListener(listener);
		this.cancelButton.addActionListener(listener);
		this.showButton.addActionListener(listener);
	}

	final void onShow(boolean visible) {
		if (visible) {
			if (super.dialog != null) {
				super.dialog.setVisible(true);
			} else {
				super.dialog = new JDialog(this.getMainFrame(), "Macro", false);
				// 0 is DO_NOTHING_ON_CLOSE, so a close request is handled only by the window
				// listener added below.
				super.dialog.setDefaultCloseOperation(0);
				super.dialog.setFocusable(true);
				super.dialog.getContentPane().setLayout(null);
				super.dialog.getContentPane().add(this.recordButton);
				super.dialog.getContentPane().add(this.doneButton);
				super.dialog.getContentPane().add(this.cancelButton);
				super.dialog.getContentPane().add(this.showButton);
				super.dialog.setResizable(false);
				// 210x60 holds the 200-pixel row of buttons plus the window frame.
				super.dialog.setSize(210, 60);
				if (super.savedLocation == null) {
					ClientApplet client = ClientApplet.getInstance();
					Rectangle bounds = client.mainFrame.contentPanel.getBounds();
					int x = bounds.x;
					int y = bounds.y;
					super.savedLocation = new Point(x, y);
				}

				super.dialog.setLocation(super.savedLocation);
				super.dialog.addWindowListener(new WindowAdapter() {
					public final void windowClosing(WindowEvent event) {
						MacroControls.this.dialog.setVisible(false);
						ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocusInWindow();
					}
				});
				this.register();
				super.dialog.setVisible(true);
			}
		} else {
			if (super.dialog != null) {
				// The position is saved only on hide, and an existing dialog shown again keeps
				// wherever it already is.
				super.savedLocation = super.dialog.getLocation();
				super.dialog.setVisible(false);
			}

		}
	}

	/**
	 * Does nothing until the dialog has been shown once.
	 */
	public final void setMacroTitle(String title) {
		if (super.dialog != null) {
			super.dialog.setTitle(title);
		}

	}
}
