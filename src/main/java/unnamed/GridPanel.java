package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A panel laid out by GridBagLayout, filled cell by cell.
 */
public class GridPanel extends JPanel {
	public GridPanel() {
		super(new GridBagLayout());
	}

	/**
	 * Places c at the given row and column, spanning width columns and height rows; fill takes the
	 * GridBagConstraints values.
	 */
	public final void addComponent(Component c, int row, int col, int width, int height, int fill, double weightx, double weighty) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = row;
		constraints.gridx = col;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		constraints.fill = fill;
		constraints.weightx = weightx;
		constraints.weighty = weighty;
		add(c, constraints);
	}
}
