/*
 * Paints Boolean cells with one centred check box that it returns for every cell, so each call
 * resets the tick and the selection colours from that cell's value.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Boolean table cell as a check box.
 */
final class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
	CheckBoxRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Null or any non-Boolean value shows as unticked rather than failing the cast.
		setSelected(value instanceof Boolean && ((Boolean) value).booleanValue());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}
}
