/*
 * Builds a login form with absolute positioning: a dark title bar, username and password fields
 * each with a MaxLengthFilter(16), Login and Reset buttons between etched rules, and a status
 * panel at the bottom. A single Rectangle is reused and moved down the panel, so each component's
 * place depends on the ones placed before it. The preferred height is taken from where the status
 * panel ends. Login forwards clicks to the caller's listener, while Reset only clears the two
 * fields.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

final class LoginPanel extends JPanel {
	public static final Color BACKGROUND_COLOR = new Color(245, 250, 255);
	final JTextField usernameField = new JTextField(20);
	final JTextField passwordField = new JPasswordField(20);
	JButton loginButton;
	private JButton resetButton;
	ProgressBarPanel statusPanel;

	LoginPanel(String title, ActionListener listener) {
		Rectangle bounds = new Rectangle();
		Point point = new Point();

		// With a null layout, each component is shown only where its setBounds puts it.
		this.setLayout(null);
		JLabel label = new JLabel(title);
		// Style 0 is Font.PLAIN; the same font is reused for the status panel.
		Font defaultFont = new Font("SansSerif", 0, 20);
		label.setFont(defaultFont);
		// 0 is SwingConstants.CENTER, for both axes.
		label.setHorizontalAlignment(0);
		label.setVerticalAlignment(0);
		label.setOpaque(true);
		label.setBackground(new Color(50, 50, 50));
		label.setForeground(new Color(255, 255, 255));
		this.add(label);
		bounds.x = 3;
		bounds.y = 3;
		bounds.width = 295;
		bounds.height = 28;
		label.setBounds(bounds);

		bounds.x = 50;
		// The first row sits at y 43, the second at 73.
		bounds.y += 40;
		bounds.width = 70;
		bounds.height = 15;
		JLabel usernameLabel = new JLabel("Username:");
		this.add(usernameLabel);
		usernameLabel.setBounds(bounds);

		// The field starts 10 px right of its label: 50 + 70 + 10 = 130.
		bounds.x += bounds.width + 10;
		bounds.width = 110;
		bounds.height = 20;
		this.add(usernameField);
		usernameField.setBounds(bounds);
		usernameField.setFocusable(true);
		AbstractDocument usernameDoc = (AbstractDocument) usernameField.getDocument();
		usernameDoc.setDocumentFilter(new MaxLengthFilter(16));

		bounds.x = 50;
		bounds.y += 30;
		bounds.width = 70;
		bounds.height = 15;
		JLabel passwordLabel = new JLabel("Password:");
		this.add(passwordLabel);
		passwordLabel.setBounds(bounds);

		bounds.x += bounds.width + 10;
		bounds.width = 110;
		bounds.height = 20;
		this.add(passwordField);
		passwordField.setBounds(bounds);
		passwordField.setFocusable(true);
		AbstractDocument passwordDoc = (AbstractDocument) passwordField.getDocument();
		passwordDoc.setDocumentFilter(new MaxLengthFilter(16));
		point.x = 2;
		// The rule sits 12 px under the password row: 73 + 20 + 12 = 105. The buttons follow 8 px
		// lower, at y 113.
		point.y = bounds.y + bounds.height + 12;
		this.addSeparator(point, 296);
		bounds.x = 60;
		bounds.y = point.y + 8;
		bounds.width = 80;
		bounds.height = 22;
		this.loginButton = new JButton("Login");
		this.add(loginButton);
		loginButton.addActionListener(listener);
		loginButton.setBounds(bounds);
		loginButton.setFocusable(true);

		// Reset shares the Login row and size and starts at x 160.
		bounds.x += 100;
		this.resetButton = new JButton("Reset");
		this.add(resetButton);
		resetButton.setBounds(bounds);
		resetButton.setFocusable(true);
		// Clears only the two fields; the status panel is left as it is.
		resetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				passwordField.setText("");
				usernameField.setText("");
			}
		});

		point.y = bounds.y + bounds.height + 12;
		this.addSeparator(point, 296);
		this.statusPanel = new ProgressBarPanel();
		statusPanel.setFont(defaultFont);
		statusPanel.setPercent(0);
		statusPanel.setText("");
		statusPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		statusPanel.setBackground(Color.gray);

		bounds.x = point.x;
		// Measured from the button row, not from the second rule: 113 + 22 + 20 = 155.
		bounds.y = bounds.y + bounds.height + 20;
		bounds.width = 295;
		bounds.height = 18;
		statusPanel.setBounds(bounds);
		this.add(statusPanel);

		this.setBorder(BorderFactory.createRaisedBevelBorder());
		bounds.y = bounds.y + bounds.height + 5;
		// The preferred height works out to 155 + 18 + 5 = 178.
		this.setPreferredSize(new Dimension(300, bounds.y));
		this.setBackground(BACKGROUND_COLOR);
	}

	final void setButtonsEnabled(boolean flag) {
		loginButton.setEnabled(flag);
		resetButton.setEnabled(flag);
	}

	final void disableFields(boolean flag) {
		usernameField.setEnabled(false);
		passwordField.setEnabled(false);
	}

	/**
	 * Draws a horizontal rule as an empty label with an etched border, 296 px wide and 2 px high,
	 * at point.
	 */
	private void addSeparator(Point point, int width) {
		Rectangle bounds = new Rectangle();
		JLabel label = new JLabel();
		this.add(label);
		label.setBorder(BorderFactory.createEtchedBorder());
		bounds.x = point.x;
		bounds.y = point.y;
		bounds.width = 296;
		bounds.height = 2;
		label.setBounds(bounds);
	}
}
