/*
 * Shows imported macros in a MacroTableModel table with columns 1 to 5, and column 1 is titled
 * "Import". setMacros ticks every macro by giving it level 1. On Add, actionPerformed walks the
 * ticked macros, renames any whose name is taken, clears the messages of any that conflict,
 * appends them to the remote hotkey list and saves once. Both buttons hide and dispose the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Modal list of the macros read from a .mcr file. The ticked ones are added to the user macros:
 * a name already in use gets a number appended, and a hotkey that conflicts is dropped.
 */
final class ImportDialog extends JDialog implements ActionListener {
	private Vector macros = new Vector();
	private MacroTableModel model = new MacroTableModel(null);
	private JTable table = new JTable();

	ImportDialog(JDialog owner) {
		super(owner, true);
		this.table.setAutoCreateColumnsFromModel(false);
		this.table.setModel(this.model);
		MacroTableModel.setColumnName(1, "Import");
		MacroPanel.showColumns(this.table, 1, 5);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(this.table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton addButton = new JButton("Add");
		addButton.setActionCommand("Add");
		addButton.addActionListener(this);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		buttons.add(addButton);
		buttons.add(cancelButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** Shows the macros, all ticked. */
	final void setMacros(Vector macros) {
		this.macros = macros;
		for (int i = 0; i < macros.size(); i++)
			((Channel) macros.get(i)).setLevel(1, false);
		this.model.setEntries(macros);
	}

	public final void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Add")) {
			ShortcutSettings settings = ShortcutSettings.getInstance();
			Vector list = settings.getRemoteHotkeys();
			for (int i = 0; i < this.macros.size(); i++) {
				Channel macro = (Channel) this.macros.get(i);
				if (macro.getLevel() == 0)
					continue;
				String name = macro.name;
				// The suffix is always built from the original name, so "Copy" tries "Copy_1",
				// then "Copy_2", never "Copy_1_2".
				for (int n = 1; ShortcutSettings.nameInUse(list, macro, macro.name); n++)
					macro.name = new StringBuffer().append(name).append('_').append(n).toString();
				// A conflicting macro is still added, but with its messages cleared.
				if (settings.hasConflict(macro))
					macro.messages.clear();
				list.add(macro);
			}
			settings.save();
		}
		// Cancel reaches this too, so the dialog closes either way.
		setVisible(false);
		dispose();
	}
}
