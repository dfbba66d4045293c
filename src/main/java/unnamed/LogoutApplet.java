/*
 * Runs a browser login page that reads host, port, labels and session settings from applet
 * parameters, builds the login form, and starts a ClientApplet session on a background thread. The
 * session starts at start() when a session id is given, and otherwise when the form fires an
 * action. The state field tracks the session: 0 before login, 1 once startSession begins
 * connecting, 2 when destroy finds a live session, and 3 after teardown. showLogoutPage then sends
 * the browser to a logout page beside the document. After init, the static instance field exposes
 * the applet.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public final class LogoutApplet extends JApplet implements ActionListener {
	private ClientApplet session;
	/**
	 * Set in init to the applet that last ran it; null before any init.
	 */
	private static LogoutApplet instance = null;
	private LogoPanel loginPanel;
	private JPanel contentPanel;
	private JPanel logoutPanel;
	private LayoutManager layout;
	private int state;
	private Container contentPane;
	private LaunchConfig config;
	private boolean switchEnabled;
	private String serverHost;
	private int serverPort;
	private String productName;
	private String logoutMessage;
	private String serialNumber;
	private String sessionId;
	private String logoutFunction;
	private String switchOsdFunction;
	private static Color backgroundColor;

	static {
		new Color(245, 250, 255);
		backgroundColor = new Color(230, 230, 230);
	}

	static LogoutApplet getInstance() {
		return instance;
	}

	final boolean isSwitchEnabled() {
		return switchEnabled;
	}

	public LogoutApplet() {
		byte[] bytes = new byte[15];
		bytes[0] = -42;
		bytes[1] = -52;
		bytes[2] = -60;
		bytes[3] = -78;
		bytes[4] = -62;
		bytes[5] = -58;
		bytes[6] = -80;
		bytes[7] = -56;
		bytes[8] = -80;
		bytes[9] = -78;
		bytes[10] = -73;
		bytes[11] = -58;
		bytes[12] = -58;
		bytes[13] = -62;
		bytes[14] = -74;

		new LineBorder(Color.black);
		this.contentPanel = new JPanel();
		this.logoutPanel = new JPanel();
		this.config = new LaunchConfig();
		this.switchEnabled = false;
		// Defaults that init keeps for host, port, product name, logout message and serial number
		// when their parameters are absent.
		this.serverHost = "10.0.0.116";
		this.serverPort = 9000;
		this.productName = "KN8140";
		this.logoutMessage = "You have successfully logged out. Thank you for choosing the KN8140.";
		this.serialNumber = "8B5UM7030FEYKMPE2B32";
		this.sessionId = "abcdefghijklmnop";
		this.logoutFunction = null;
		this.switchOsdFunction = null;
		this.layout = this.getLayout();
		// Only this BorderLayout is kept; init installs it on the content pane.
		this.layout = new BorderLayout();
		this.state = 0;
		this.contentPane = this.getContentPane();
	}

	/**
	 * Needs init to have built loginPanel first; called earlier it throws a NullPointerException.
	 */
	final void setStatus(String status) {
		this.loginPanel.form.statusPanel.setText(status);
		this.loginPanel.form.statusPanel.invalidate();
		this.loginPanel.form.statusPanel.revalidate();
		this.loginPanel.form.statusPanel.validate();
	}

	public final void init() {
		String parameter = this.getParameter("host");
		this.serverHost = parameter == null ? this.serverHost : this.getParameter("host");
		parameter = this.getParameter("port");
		if (parameter != null) {
			// A non-numeric port parameter makes parseInt throw NumberFormatException out of init.
			this.serverPort = Integer.parseInt(parameter);
		}

		parameter = this.getParameter("productname");
		this.productName = parameter == null ? this.productName : this.getParameter("productname");
		parameter = this.getParameter("logoutmsg");
		this.logoutMessage = parameter == null ? this.logoutMessage : this.getParameter("logoutmsg");
		parameter = this.getParameter("serialnumber");
		this.serialNumber = parameter == null ? this.serialNumber : this.getParameter("serialnumber");
		// These three are overwritten unconditionally, so each becomes null when its parameter is
		// missing, and the default session id is lost.
		this.sessionId = this.getParameter("sessionid");
		this.logoutFunction = this.getParameter("logoutfunction");
		this.switchOsdFunction = this.getParameter("switchosdfunction");
		// The switch feature needs both function parameters; one alone leaves it off.
		if (this.logoutFunction != null && this.switchOsdFunction != null) {
			this.switchEnabled = true;
		} else {
			this.switchEnabled = false;
		}

		instance = this;
		ClientApplet.fromLoginPage = true;
		LogoutApplet panel = this;
		this.contentPane.setLayout(panel.layout);
		panel.loginPanel = new LogoPanel(panel.productName, panel);
		panel.contentPanel.add(panel.loginPanel);
		panel.contentPanel.setBackground(backgroundColor);
		panel.logoutPanel.setBackground(backgroundColor);
		// Builds the logout box with a null layout and absolute bounds: a 380x28 title bar at
		// (3,3), a message line at y=50, the centred product logo, and a footer line below the
		// logo.
		JPanel logoutBox = new JPanel();
		final JPanel box = logoutBox;
		final String title = panel.productName;
		final String message = panel.logoutMessage;
		JPanel framedBox = logoutBox;
		logoutBox.setBackground(LoginPanel.BACKGROUND_COLOR);
		box.setLayout(null);
		JLabel titleLabel = new JLabel(title + " Logout");
		Font font = new Font("SansSerif", 0, 20);
		JLabel label = titleLabel;
		titleLabel.setFont(font);
		label.setHorizontalAlignment(0);
		label.setVerticalAlignment(0);
		label.setOpaque(true);
		label.setBackground(new Color(50, 50, 50));
		label.setForeground(new Color(255, 255, 255));
		box.add(label);
		Rectangle bounds = new Rectangle();
		bounds.x = 3;
		bounds.y = 3;
		bounds.width = 380;
		bounds.height = 28;
		label.setBounds(bounds);
		bounds.y = 50;
		label = new JLabel();
		font = new Font("SansSerif", 0, 10);
		// setBounds copies the rectangle's fields, so this one Rectangle can be reused and changed
		// for each later label.
		Rectangle boundsRef = bounds;
		final JLabel messageLabel = label;
		label.setHorizontalAlignment(0);
		messageLabel.setFont(font);
		messageLabel.setBounds(boundsRef);
		messageLabel.setText(message);
		box.add(messageLabel);
		boundsRef.y += 80;
		Dimension boxSize = new Dimension(386, 80);
		URL logoUrl = LogoPanel.class.getResource("resources/images/product_logo.gif");
		ImageIcon logoIcon = new ImageIcon(logoUrl);
		// Centres the logo in the 386-pixel box; a 100-pixel-wide logo gets x = (386 - 100) / 2 =
		// 143. Its top is the 28-pixel title height plus 120, which gives 148.
		bounds.x = (boxSize.width - logoIcon.getIconWidth()) / 2;
		bounds.y = bounds.height + 120;
		bounds.width = logoIcon.getIconWidth();
		bounds.height = logoIcon.getIconHeight();
		JLabel logoLabel = new JLabel();
		logoLabel.setIcon(logoIcon);
		box.add(logoLabel);
		logoLabel.setBounds(bounds);
		JLabel footerLabel = new JLabel();
		boundsRef = bounds;
		// The footer sits 10 pixels below the logo. Its x = (386 - 380) / 2 = 3.
		bounds.y += bounds.height + 10;
		bounds.width = 380;
		bounds.x = (boxSize.width - bounds.width) / 2;
		bounds.height = 20;
		box.add(footerLabel);
		Font footerFont = new Font("SansSerif", 0, 10);
		footerLabel.setHorizontalAlignment(0);
		footerLabel.setFont(footerFont);
		footerLabel.setBounds(bounds);
		footerLabel.setText(DeviceModel.footerText);
		// boundsRef is the same object as bounds, so the height is the footer top plus 20 plus 5.
		// A 50-pixel logo gives 148 + 50 + 10 = 208, and then 233.
		Dimension preferredSize = new Dimension(boxSize.width, boundsRef.y + bounds.height + 5);
		framedBox.setBorder(BorderFactory.createEtchedBorder());
		framedBox.setPreferredSize(preferredSize);
		panel.logoutPanel.add(box);
		panel.contentPane.add(panel.contentPanel);
		panel.setBackground(backgroundColor);
		panel.setStatus("Enter username and password");
		// Pressing Enter in the form activates the login button.
		panel.contentPanel.getRootPane().setDefaultButton(panel.loginPanel.form.loginButton);
		panel.loginPanel.setUsername("");
		panel.loginPanel.setPassword("");
		this.config.sessionId = this.sessionId;
		this.config.port = this.serverPort;
		this.config.host = this.serverHost;
		// Placeholder credentials; actionPerformed replaces them with the typed values before a
		// password login.
		this.config.username = "nouse";
		this.config.password = "nouse";
		// sessions whose id starts with the default id log in with built-in credentials
		if (this.sessionId != null) {
			if (this.sessionId.indexOf("abcdefghijklmnop") == 0) {
				this.config.username = "administrator";
				this.config.password = "password";
			}
		}
	}

	/**
	 * Requires init first. With a session id the form is locked and a session starts at once;
	 * without one, login waits for the form's action.
	 */
	public final void start() {
		this.loginPanel.form.usernameField.grabFocus();
		this.loginPanel.form.usernameField.requestFocusInWindow();
		if (this.sessionId != null) {
			this.config.loginType = LaunchConfig.SESSION_LOGIN;
			this.loginPanel.form.setButtonsEnabled(false);
			this.loginPanel.form.disableFields(false);
			this.startSessionThread();
		} else {
			this.config.loginType = LaunchConfig.PASSWORD_LOGIN;
		}

	}

	/**
	 * Runs on the worker thread from startSessionThread, so these Swing calls happen off the event
	 * dispatch thread. State becomes 1 before connectToHost, so a destroy during the connect
	 * already sees a live session.
	 */
	final void startSession() {
		this.loginPanel.form.setButtonsEnabled(false);
		this.loginPanel.setAnimating(true);
		this.session = new ClientApplet();
		this.session.applyLaunchConfig(this.config);
		this.session.clientMode = 2;
		this.session.username = this.config.username;
		this.session.password = this.config.password;
		this.session.serverPort = this.serverPort;
		System.out.println(this.session.resolveResourcePath("LogoutApplet.class"));
		this.state = 1;
		this.session.connectToHost(this.serverHost);
	}

	/**
	 * Each call starts a new thread, and each run replaces the session field with a fresh
	 * ClientApplet.
	 */
	private void startSessionThread() {
		Thread worker = new Thread() {
			public final void run() {
				LogoutApplet.this.startSession();
			}
		};
		worker.start();
	}

	/**
	 * Puts the login panel back as the only content and clears both fields for a new attempt.
	 */
	final void resetLogin() {
		this.loginPanel.setAnimating(false);
		this.contentPane.removeAll();
		this.contentPane.add(this.contentPanel);
		this.loginPanel.setUsername("");
		this.loginPanel.setPassword("");
		this.setStatus("Enter username and password");
	}

	// the client window is up: the form stops its animation
	final void onClientShown() {
		this.loginPanel.setAnimating(false);
	}

	/**
	 * Buttons are re-enabled only for password logins; with a session id the form stays locked.
	 */
	final void releaseSession() {
		this.loginPanel.setAnimating(false);
		this.session = null;
		if (this.sessionId == null) {
			this.loginPanel.form.setButtonsEnabled(true);
		}

		// Runs finalizers and asks for garbage collection so the dropped session's memory can be
		// reclaimed.
		System.runFinalization();
		System.gc();
	}

	/**
	 * The session is stopped only when destroy has marked it state 2; other callers just drop it.
	 * State ends as 3 either way.
	 */
	final void showLogoutPage() {
		if (this.session != null && this.state == 2) {
			this.state = 3;
			this.session.stop();
		}

		this.state = 3;
		this.session = null;
		System.runFinalization();
		System.gc();
		URL pageUrl = this.getDocumentBase();

		try {
			String base = pageUrl.toString();
			// Takes whichever separator comes later and replaces the page name: a base ending in
			// /app/index.htm becomes /app/Logout.htm, or /app/Logoutc.htm with a session id.
			int cut = base.lastIndexOf("/");
			int backslash = base.lastIndexOf("\\");
			cut = cut > backslash ? cut : backslash;
			backslash = cut;
			String page = "/Logout.htm";
			if (this.sessionId != null) {
				page = "/Logoutc.htm";
			}

			page = base.substring(0, backslash) + page;
			pageUrl = new URL(page);
		} catch (MalformedURLException e) {
			;
		}

		// When a logout function parameter was given, the browser is not sent anywhere.
		if (this.logoutFunction == null) {
			this.getAppletContext().showDocument(pageUrl, "_self");
		}

	}

	public final void destroy() {
		// A live session is marked 2 so that showLogoutPage stops it before navigating.
		if (this.state == 1) {
			this.state = 2;
			this.showLogoutPage();
		}

		super.destroy();
	}

	final void showHelp() {
		URL helpUrl = this.getDocumentBase();

		try {
			String url = helpUrl.toString();
			// Prefers the last backslash and falls back to the last slash. It keeps the separator
			// and appends help.htm, and with neither separator the URL is used as it is.
			int separator = url.lastIndexOf("\\");
			if (separator == -1) {
				separator = url.lastIndexOf("/");
			}

			if (separator != -1) {
				url = url.substring(0, separator + 1) + "help.htm";
			}

			helpUrl = new URL(url);
			System.out.println("new url:" + helpUrl);
		} catch (MalformedURLException e) {
			;
		}

		// The named target makes the browser reuse one help window.
		this.getAppletContext().showDocument(helpUrl, "helpwindow");
	}

	/**
	 * Copies the typed credentials into config, clears the password field, and starts a session
	 * thread; startSession then passes the credentials to the client.
	 */
	public final void actionPerformed(ActionEvent event) {
		String username = this.loginPanel.form.usernameField.getText();
		String password = this.loginPanel.form.passwordField.getText();
		this.config.username = username;
		this.config.password = password;
		this.loginPanel.setPassword("");
		this.startSessionThread();
	}
}
