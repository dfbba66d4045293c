/*
 * Pairs a JLabel with a rectangle and key data (code, character, location, group). prepareLabel
 * applies the stored bounds to the label and returns it. bounds stays null until setBounds or init
 * runs, so one of them must come first. init replaces the label made by the constructor.
 */
package unnamed;

import java.awt.Rectangle;

import javax.swing.JLabel;

public final class LabelCell {

	public final JLabel prepareLabel() {
		label.setBounds(bounds);
		return label;
	}

	public final void setBounds(int x, int y, int width, int height) {
		bounds = new Rectangle(x, y, width, height);
	}

	public LabelCell() {
		label = new JLabel();
	}

	public final void init(int x, int y, int width, int height, int keyCode, char keyChar, int location, int group, JLabel label) {
		bounds = new Rectangle(x, y, width, height);
		this.keyCode = keyCode;
		symbol = keyChar;
		this.group = group;
		this.location = location;
		this.label = label;
	}

	public int keyCode;
	char symbol;
	int group;
	int location;
	JLabel label;
	Rectangle bounds;
}
