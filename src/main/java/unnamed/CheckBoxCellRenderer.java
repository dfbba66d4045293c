/*
 * The renderer returns itself for every cell it paints, so each call must set the tick, enabled
 * state, colours and border afresh; skipping any of them would leave the previous cell's look on
 * the next one.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Renders an Integer write mode as a labelled check box: 1 ticked, 0 unticked, -1 (cannot be
 * changed) disabled and unticked.
 */
final class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
	CheckBoxCellRenderer(String text) {
		super(text);
		setOpaque(true);
	}

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Any value that is not an Integer, null included, counts as -1, so the box shows disabled
		// and unticked instead of throwing.
		int mode = value instanceof Integer ? ((Integer) value).intValue() : -1;
		setSelected(mode == 1);
		setEnabled(mode >= 0);
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
		setBorderPainted(hasFocus);
		return this;
	}
}
