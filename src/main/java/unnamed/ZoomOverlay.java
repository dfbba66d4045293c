package unnamed;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * The control bar that takes the toolbar's place while a session started by
 * CursorWindow.beginSession runs: the dock button and a button that ends the session, which puts
 * the toolbar back.
 */
public final class ZoomOverlay extends DockablePanel {
	private final ClientApplet applet;
	private final JButton endButton = new JButton();
	private SyncSession session;
	private boolean active;

	public ZoomOverlay(ClientApplet applet) {
		this.applet = applet;
	}

	/**
	 * Builds the bar; CursorWindow calls it from its own loadIcons.
	 */
	public final void setup() {
		super.loadIcons();
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		setBackground(Color.white);
		ImageIcon exitIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(ZoomOverlay.class.getResource("/resources/images/tb_exit.gif")));
		styleButton(this.endButton, exitIcon, "End Session", "EndSession");
		this.endButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				CursorWindow.getInstance().endSession();
			}
		});
		add(this.dockButton);
		add(this.endButton);
		setSize(24 * 2 + 10, 24);
	}

	/**
	 * Sides 1 and 3 are refused, as for the toolbar.
	 */
	public final int acceptsSide(int side) {
		return side == 1 || side == 3 ? 0 : 1;
	}

	public final void setSession(SyncSession session) {
		this.session = session;
	}

	public final void start() {
		this.active = true;
		setVisible(true);
		validate();
	}

	/**
	 * Ending hands the auto-hider back to the toolbar.
	 */
	public final void setActive(boolean active) {
		if (this.active && !active && CursorWindow.getInstance() != null) {
			syncWith(CursorWindow.getInstance());
		}
		this.active = active;
	}
}
