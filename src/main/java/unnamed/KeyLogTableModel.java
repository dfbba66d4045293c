package unnamed;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table of a macro's recorded events (Placement: y key code, width location, height 32769 press
 * or 32770 release, x delay in ms) for the event editor.
 */
final class KeyLogTableModel extends AbstractTableModel {
	static final class Column {
		String name;
		int width;

		Column(String name, int width) {
			this.name = name;
			this.width = width;
		}
	}

	static Column[] columns = {
		new Column("Key", 140),
		new Column("Action", 100),
		new Column("Delay (ms)", 100),
	};

	private Vector events = new Vector();

	final void setEvents(Vector events) {
		this.events = events;
		fireTableDataChanged();
	}

	public final int getRowCount() {
		return this.events.size();
	}

	public final int getColumnCount() {
		return columns.length;
	}

	public final String getColumnName(int column) {
		return columns[column].name;
	}

	public final Object getValueAt(int row, int column) {
		Placement event = (Placement) this.events.get(row);
		if (column == 0)
			return ShortcutSettings.describeKey(event.y);
		if (column == 1)
			return event.height == 32769 ? "Press" : "Release";
		return String.valueOf(event.x);
	}
}
