/*
 * Adapts a list of Channel macros to a Swing table, with an optional filter over it. While shown
 * is null every entry appears in list order; otherwise each row is looked up through toModelIndex.
 * Edits to the enable box, name or play mode change the Channel in place, then save the shortcut
 * settings and refresh the panel. setEntries and search both drop or rebuild the filter and fire a
 * full data change, so the table re-reads every row.
 */
package unnamed;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Table of a macro list (Channel entries). Model columns: 0 row number, 1 enable check box,
 * 2 name, 3 hotkey, 4 the macro's keys, 5 play mode. A search narrows the rows shown;
 * toModelIndex maps a shown row back to its list index.
 */
final class MacroTableModel extends AbstractTableModel {
	static final class Column {
		String name;
		int width;
		int alignment;

		Column(String name, int width, int alignment) {
			this.name = name;
			this.width = width;
			this.alignment = alignment;
		}
	}

	static Column[] columns = {
		new Column("No.", 30, SwingConstants.CENTER),
		new Column("Enable", 50, SwingConstants.CENTER),
		new Column("Name", 110, SwingConstants.LEFT),
		new Column("Hotkey", 90, SwingConstants.LEFT),
		new Column("Macro", 110, SwingConstants.LEFT),
		new Column("Play Mode", 90, SwingConstants.LEFT),
	};

	/** Play modes in Channel.mode order: 0 without wait, 1 with the recorded timing. */
	static Object[] comboChoices = { "Without wait", "With Time Control" };

	private MacroPanel panel;
	private Vector entries = new Vector();
	/**
	 * Null means no filter; otherwise it holds indices into entries in ascending order, built by
	 * search and dropped by setEntries.
	 */
	private Vector shown = null;
	private boolean editable = false;

	MacroTableModel(MacroPanel panel) {
		this.panel = panel;
	}

	static void setColumnName(int column, String name) {
		columns[column].name = name;
	}

	final void setEntries(Vector entries) {
		this.entries = entries;
		this.shown = null;
		fireTableDataChanged();
	}

	final void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** Shows only the entries whose name (type 0) or hotkey (type 1) contains the text; empty text shows all. */
	final void search(int type, String text) {
		// Clearing first makes null or empty text show all entries. Matching ignores case and
		// finds the text anywhere in the value, and a null value never matches. Example: "co"
		// matches the name "Copy All" at list index 3, so shown becomes [3] and row 0 maps to
		// index 3.
		this.shown = null;
		if (text != null && text.length() > 0) {
			this.shown = new Vector();
			String wanted = text.toLowerCase();
			for (int i = 0; i < this.entries.size(); i++) {
				Channel macro = (Channel) this.entries.get(i);
				String value = type == 1 ? ShortcutSettings.describeSequence(macro.messages) : macro.name;
				if (value != null && value.toLowerCase().indexOf(wanted) >= 0)
					this.shown.add(new Integer(i));
			}
		}
		fireTableDataChanged();
	}

	final int toModelIndex(int row) {
		if (row < 0 || row >= getRowCount())
			return -1;
		return this.shown == null ? row : ((Integer) this.shown.get(row)).intValue();
	}

	public final int getRowCount() {
		return this.shown == null ? this.entries.size() : this.shown.size();
	}

	public final int getColumnCount() {
		return columns.length;
	}

	public final String getColumnName(int column) {
		return columns[column].name;
	}

	public final Class getColumnClass(int column) {
		return column == 1 ? Boolean.class : String.class;
	}

	public final boolean isCellEditable(int row, int column) {
		// The enable box can always be toggled; the name and play mode only after
		// setEditable(true).
		return column == 1 || (this.editable && (column == 2 || column == 5));
	}

	public final Object getValueAt(int row, int column) {
		Channel macro = (Channel) this.entries.get(toModelIndex(row));
		switch (column) {
		case 0:
			// Numbers count shown rows, not list indices, so a filtered table is numbered from 1
			// again.
			return String.valueOf(row + 1);
		case 1:
			return Boolean.valueOf(macro.getLevel() != 0);
		case 2:
			return macro.name;
		case 3:
			return ShortcutSettings.describeSequence(macro.messages);
		case 4:
			return ShortcutSettings.describeSequence(macro.pending);
		default:
			// Any mode other than 1 shows as the first choice.
			return comboChoices[macro.mode == 1 ? 1 : 0];
		}
	}

	public final void setValueAt(Object value, int row, int column) {
		int index = toModelIndex(row);
		if (index < 0)
			return;
		Channel macro = (Channel) this.entries.get(index);
		if (column == 1) {
			macro.setLevel(((Boolean) value).booleanValue() ? 1 : 0, true);
		} else if (column == 2) {
			String name = ((String) value).trim();
			// The name is trimmed before the check, and a rejected name leaves the macro unchanged
			// and skips the save.
			if (name.length() == 0 || ShortcutSettings.nameInUse(this.entries, macro, name)) {
				if (this.panel != null)
					this.panel.showError(new StringBuffer().append("The name \"").append(name)
							.append("\" is empty or in use").toString());
				return;
			}
			macro.name = name;
		} else if (column == 5) {
			// Any value but the second choice stores mode 0.
			macro.mode = comboChoices[1].equals(value) ? 1 : 0;
		} else {
			return;
		}
		// Without a panel an edit changes the Channel but is not saved.
		if (this.panel != null) {
			ShortcutSettings.getInstance().save();
			this.panel.refresh();
		}
	}
}
