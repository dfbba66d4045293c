package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
 * A panel that can be dragged, docked at the top or bottom position, or auto hidden.
 */
public class DockablePanel extends JPanel
                          implements MouseListener, MouseMotionListener {

	/**
	 * Always returns 0, whatever side is passed: a plain panel docks at no side.
	 */
	public int acceptsSide(int side) {
		return 0;
	}

	/**
	 * Loads both dock icons and wires the toggle and mouse handlers. Each call adds another action
	 * listener and another pair of mouse listeners.
	 */
	public void loadIcons() {
		final String imgPath = "/resources"+"/images"+"/";
		// The class used for resource lookup is loaded once and kept in a static field. If it
		// cannot be found, loadClass throws NoClassDefFoundError.
		Class cls = resourceClass == null ? (DockablePanel.resourceClass = loadClass("unnamed.CursorWindow")) : resourceClass;
		java.net.URL url = cls.getResource(imgPath+"tb_dock.gif");
		Image iconImage = Toolkit.getDefaultToolkit().getImage(url);
		dockIcon = new ImageIcon(iconImage);
		// Only the dock icon goes on the button here; the action listener swaps in the undock icon
		// when the panel is pinned.
		styleButton(dockButton, dockIcon, "Always On Top", "Dock");

		Class cls2 = resourceClass == null ? (DockablePanel.resourceClass = loadClass("unnamed.CursorWindow")) : resourceClass;
		java.net.URL url1 = cls2.getResource(imgPath+"tb_undock.gif");
		Image iconImage1 = Toolkit.getDefaultToolkit().getImage(url1);
		undockIcon = new ImageIcon(iconImage1);

		dockButton.addActionListener(new ActionListener() {
	        public final void actionPerformed(final ActionEvent e) {
	            // Each press flips the mode, and the icon and tooltip follow the new value.
	            pinned = !pinned;
	            if (pinned) {
	                dockButton.setIcon(undockIcon);
	                dockButton.setToolTipText("Auto Hide");
	            } else {
	                dockButton.setIcon(dockIcon);
	                dockButton.setToolTipText("Always On Top");
	            }
	            // The lock is left alone only when the panel is on side 4 (the side a drag docks
	            // to) and the options disallow auto hide.
	            if (AutoHidePanel.getInstance().getSide() != 4
	            		|| ClientApplet.getInstance().screen.frameStore.autoHide) {
	            	AutoHidePanel.getInstance().setLocked(pinned);
	            }
	            WindowGridPanel.focusView();
	        }
	    });
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	void onPopupPressed(MouseEvent evt) {
	}

	public void onResize() {

	}

    /**
	 * Called when the mouse is dragged.  Moves the panel with the mouse,
	 * keeping it inside the view.
	 *
	 * @param evt The MouseEvent object
	 */
	public void mouseDragged(MouseEvent evt) {
		/**
		 * Stop event from bubbling up through parent components.
		 */
        evt.consume();
        // Set before locking so that mouseReleased can tell a drag from a plain click.
        dragging = true;
        AutoHidePanel.getInstance().setLocked(dragging);

		//offset the drag by the offset we stored at the mouse push.
		Dimension viewSize = ClientApplet.getInstance().getViewSize();
		Dimension tbSize = this.getSize();
		Point location = this.getLocation();
		// The press offset keeps the grab point under the pointer. For example, at x=100, pressed
		// 20 px in, with the event at x=50: 100+50-20 = 130.
		int leftX = location.x + evt.getX() - dragOffsetX;
		int leftY = location.y + evt.getY() - dragOffsetY;

		//ensure we're not going off view edges
		if (leftX < 0) {
			leftX = 0;
		}
		if (leftY < 0) {
			leftY = 0;
		}
		// Right and bottom clamps run after left and top, so they win. A 400 px panel in a 300 px
		// view ends at x=-100.
		if (leftX + tbSize.getWidth() > viewSize.getWidth()) {
			leftX = (int)(viewSize.getWidth() - tbSize.getWidth());
		}
		if (leftY + tbSize.getHeight() > viewSize.getHeight()) {
			leftY = (int)(viewSize.getHeight() - tbSize.getHeight());
		}

		AutoHidePanel.getInstance().dock(4);
		setLocation(leftX, leftY);
	}

	/**
	 * Reports the pointer position to the auto hide panel.
	 *
	 * @param evt MouseEvent
	 */
	public void mouseMoved(MouseEvent evt) {
        evt.consume();
		// Event coordinates are relative to this panel. Adding its location gives the parent's
		// coordinates.
		int x = evt.getX() + getX();
		int y = evt.getY() + getY();
		AutoHidePanel.getInstance().onPointer(x, y);
	}

    /**
     * Hook for showing a popup menu; does nothing by default.
     */
    void showPopupMenu(MouseEvent evt) {
    }

	/**
	 * Called when a mouse button is clicked and released rapidly.
	 *
	 * @param evt The MouseEvent object
	 */
	public void mouseClicked(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			showPopupMenu(evt);
		}
	}

	/**
	 * Called when the mouse cursor is moved over the GUI component.
	 *
	 * @param me The MouseEvent object
	 */
	public void mouseEntered(MouseEvent me) {
	}

	/**
	 * Called when the mouse cursor is moved out of the GUI component.
	 *
	 * @param me The MouseEvent object
	 */
	public void mouseExited(MouseEvent me) {
	}

	/**
	 * Called when a mouse button is pushed.  Records the docking areas
	 * and the drag offset.
	 *
	 * @param evt The MouseEvent object
	 */
	public void mousePressed(MouseEvent evt) {
        // Docking targets are taken at press time and given the panel's current size.
        // mouseReleased tests against these rectangles.
        Point topLeft = AutoHidePanel.getInstance().computePosition(0);
        Point bottomRight = AutoHidePanel.getInstance().computePosition(2);
        Dimension tbSize = this.getSize();
        topRect = new Rectangle(topLeft);
        bottomRect = new Rectangle(bottomRight);
        topRect.setSize(tbSize);
        bottomRect.setSize(tbSize);

        // The press point inside the panel, used by mouseDragged to offset the move.
        dragOffsetX = evt.getX();
        dragOffsetY = evt.getY();
        if (evt.isPopupTrigger()) {
            showPopupMenu(evt);
        }
	}

	/**
	 * Called when a mouse button is released (after being pushed).
	 *
	 * @param evt The MouseEvent object
	 */
	public void mouseReleased(MouseEvent evt) {
		if (dragging) {
			Rectangle currentRect = new Rectangle(
					this.getX(), this.getY(),
					this.getWidth(), this.getHeight());

			// Top is tested first, so a position that meets both targets docks to the top.
			if (topRect.intersects(currentRect)){
				AutoHidePanel.getInstance().dock(0);
                AutoHidePanel.getInstance().setLocked(pinned);
			} else
			if (bottomRect.intersects(currentRect)){
				AutoHidePanel.getInstance().dock(2);
                AutoHidePanel.getInstance().setLocked(pinned);
			} else
			if (ClientApplet.getInstance().screen.frameStore.autoHide) {
                AutoHidePanel.getInstance().setLocked(pinned);
			} else {
                AutoHidePanel.getInstance().setLocked(true);
			}
		} else {
			// A click without a drag changes the lock only when the panel is on side 4.
			if (AutoHidePanel.getInstance().getSide() == 4) {
				if (ClientApplet.getInstance().screen.frameStore.autoHide) {
					AutoHidePanel.getInstance().setLocked(pinned);
				} else {
					AutoHidePanel.getInstance().setLocked(true);
				}
			}
			if (evt.isPopupTrigger()) {
				showPopupMenu(evt);
			}
		}
		// Cleared on every release so the next click is not treated as a drag.
		dragging = false;
	}

	/**
	 * Swaps the auto hide panel's content to other while keeping its side. The side is read before
	 * hide() so dock() restores it. Passing this is a no-op.
	 */
	final public void syncWith(final DockablePanel other) {
		if (other == this) {
			return;
		}
		int side = AutoHidePanel.getInstance().getSide();
		AutoHidePanel.getInstance().hide();
		AutoHidePanel.getInstance().setContent(other);
		AutoHidePanel.getInstance().dock(side);
		AutoHidePanel.getInstance().show();
	}

    public void onAutoHideChanged(boolean autoHide) {

    }

	/**
	 * The button gets the icon as given, with no border and an 18x18 preferred size. Its own mouse
	 * events never reach the panel, so entering it reports the pointer to the auto-hider: the
	 * toolbar stays up while the pointer is on any of its buttons.
	 */
	static void styleButton(JButton button, ImageIcon icon, String tip, String name) {
		BufferedImage bufferedImage = new BufferedImage(24, 24, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics2d = bufferedImage.createGraphics();
		graphics2d.setColor(Color.white);
		graphics2d.fillRect(0, 0, 24, 24);
		graphics2d.drawImage(icon.getImage(), 3, 3, icon.getIconWidth(), icon.getIconHeight(), null);
		graphics2d.setColor(Color.black);
		graphics2d.drawRect(0, 1, 23, 21);
		ImageIcon imageIcon = new ImageIcon(bufferedImage);
		button.setBorder(null);
		button.setMargin(new Insets(1, 1, 1, 1));
		button.setRolloverEnabled(false);
		button.setPreferredSize(new Dimension(18, 18));
		button.setText("");
		button.setOpaque(false);
		button.setIcon(icon);
		button.setToolTipText(tip);
		button.setActionCommand(name);
		button.addMouseListener(new MouseAdapter() {
			public final void mouseEntered(MouseEvent e) {
				AutoHidePanel autoHide = AutoHidePanel.getInstance();
				Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), autoHide.layer);
				autoHide.onPointer(p.x, p.y);
			}
		});
	}

	/**
	 * Turns the checked ClassNotFoundException into an error, keeping the cause.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	ImageIcon dockIcon, undockIcon;
	JButton dockButton = new JButton();

	boolean pinned = false;
	boolean dragging;

	Rectangle topRect;
	Rectangle bottomRect;

    /**
	 * Records the horizontal offset of the mouse's position from the panel's location,
	 * grabbed at the onset of a mouse drag.
	 */
	private int dragOffsetX = 0;

	/**
	 * Records the vertical offset of the mouse's position from the panel's location,
	 * grabbed at the onset of a mouse drag.
	 */
	private int dragOffsetY = 0;

    private static Class resourceClass;
}
