package unnamed;

import java.awt.Rectangle;

import javax.swing.JLabel;

public final class LabelCell {

	public final JLabel prepareLabel() {
		label.setBounds(bounds);
		return label;
	}

	public final void setBounds(int i, int j, int k, int l) {
		bounds = new Rectangle(i, j, k, l);
	}

	public LabelCell() {
		label = new JLabel();
	}

	public final void init(int i, int j, int k, int l, int i1, char c, int j1, int k1, JLabel jlabel) {
		bounds = new Rectangle(i, j, k, l);
		index = i1;
		symbol = c;
		group = k1;
		kind = j1;
		label = jlabel;
	}

	public int index;
	char symbol;
	int group;
	int kind;
	JLabel label;
	Rectangle bounds;
}
