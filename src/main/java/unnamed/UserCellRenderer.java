package unnamed;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Draws one entry of the message board's user list: the name, with an icon for the user that holds
 * KVM, the one that holds KM, or one whose chat is off.
 */
public final class UserCellRenderer extends DefaultListCellRenderer {
	static ImageIcon occupiedIcon = loadIcon("user_occupied.gif");
	static ImageIcon singleOperateIcon = loadIcon("user_single.gif");
	static ImageIcon busyIcon = loadIcon("user_busy.gif");

	private static ImageIcon loadIcon(String name) {
		return new ImageIcon(Toolkit.getDefaultToolkit().getImage(UserCellRenderer.class.getResource("/resources/images/" + name)));
	}

	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof HostEntry) {
			HostEntry entry = (HostEntry) value;
			if (entry.holdsKvm()) {
				setIcon(occupiedIcon);
			} else if (entry.holdsKm()) {
				setIcon(singleOperateIcon);
			} else if (entry.isChatOff()) {
				setIcon(busyIcon);
			}
		}
		return this;
	}
}
