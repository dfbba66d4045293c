/*
 * Shows an on-screen keyboard in a non-modal dialog owned by the main frame and forwards its key
 * events to the canvas's control view and key sender. getInstance keeps one instance. onShow
 * builds the dialog on first display, after init has loaded the panel and adjusted the sizes, and
 * later calls only hide and reshow it. The panel language follows the canvas input locale when
 * that locale is Korean or Japanese.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JDialog;

public final class OnScreenKeyboard extends DialogWindow implements KeyListener {
	private static OnScreenKeyboard instance = null;
	public KeyboardPanel panel;
	private String lastLanguage = null;
	private Locale locale = new Locale("en", "US");
	private boolean initialized = false;
	private Point location = null;
	/**
	 * Dialog sizes in pixels; init adds 20 to each on macOS, and onShow runs init before it first
	 * sizes the dialog.
	 */
	private int collapsedWidth = 423;
	private int expandedWidth = 639;
	private int height = 224;
	private boolean expanded = false;
	public static OnScreenKeyboard getInstance() {
		if (instance == null) {
			instance = new OnScreenKeyboard();
		}

		return instance;
	}

private OnScreenKeyboard() {
		this.panel = new KeyboardPanel();
	}

final boolean isInitialized() {
		return this.initialized;
	}

/**
 * True while the keyboard dialog is on screen.
 */
final boolean isOpen() {
		return this.isShowing();
	}

/**
 * Runs once; a negative language index from the frame store falls back to 1.
 */
final void init() {
		if (this.initialized) {
			return;
		}

		this.initialized = true;
		this.panel.loadImages();
		int lang = ClientApplet.getInstance().screen.frameStore.languageIndex;
		if (lang < 0) {
			lang = 1;
		}

		this.panel.setKeyListener(this);
		this.panel.setLanguageIndex(lang);
		this.lastLanguage = this.panel.getLanguageName(lang);
		this.panel.expandButton.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent event) {
				OnScreenKeyboard.toggleExpanded(OnScreenKeyboard.this);
			}
		});
		if (ClientApplet.isMacOs()) {
			this.collapsedWidth += 20;
			this.expandedWidth += 20;
			this.height += 20;
		}

		super.register();
	}

	@Override
	final void onShow(boolean state) {
		if (state) {
			if (this.dialog != null) {
				this.dialog.setVisible(true);
				return;
			}

			this.init();
			Locale canvasLocale = ClientApplet.getInstance().mainFrame.layeredPane.getInputContext().getLocale();
			this.dialog = new JDialog(ClientApplet.getInstance().mainFrame.getFrame(), "On-screen Keyboard", false);
			// 0 is DO_NOTHING_ON_CLOSE, so closing goes through the listener below, which releases
			// held keys, hides the dialog and gives focus back to the control view.
			this.dialog.setDefaultCloseOperation(0);
			this.dialog.getContentPane().add(this.panel);
			this.dialog.setSize(this.collapsedWidth, this.height);
			this.dialog.addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent e) {
					OnScreenKeyboard.this.panel.releaseAllKeys();
					OnScreenKeyboard.this.dialog.setVisible(false);
					ClientApplet.getInstance().mainFrame.contentPanel.canvas.controlView.requestFocusInWindow();
				}
			});
			// English keeps the full locale name, such as en_US. Korean and Japanese always switch
			// the panel, while other languages switch it only away from a Korean or Japanese
			// layout.
			String lang = canvasLocale.getLanguage();
			if (lang.equals("en")) {
				lang = canvasLocale.toString();
			}

			if (!lang.equals("ko") && !lang.equals("ja")) {
				if (this.lastLanguage.equals("ko") || this.lastLanguage.equals("ja")) {
					this.panel.setLanguageByName(lang);
				}
			} else {
				this.lastLanguage = lang;
				this.panel.setLanguageByName(lang);
			}

			// The first placement is near the bottom-right of the content panel, sized for the
			// expanded width. For example, a panel 1024 wide at x 0 gives x 1024-639-20 = 365, and
			// negative values clamp to 0.
			if (this.location == null) {
				Rectangle canvasRect = ClientApplet.getInstance().mainFrame.contentPanel.getBounds();
				int x = canvasRect.width - this.expandedWidth - canvasRect.x - 20;
				int y = canvasRect.height - this.height - canvasRect.y - 80;
				if (x < 0) {
					x = 0;
				}

				if (y < 0) {
					y = 0;
				}

				this.location = new Point(x, y);
			}

			this.dialog.setLocation(this.location);
			this.dialog.setResizable(false);
			this.dialog.setVisible(true);
			// On each activation, the dialog's input method is switched to the main frame's locale
			// when the two differ.
			this.dialog.addWindowListener(new WindowAdapter() {
				public final void windowActivated(WindowEvent e) {
					Locale canvasLocale = ClientApplet.getInstance().mainFrame.getFrame().getInputContext().getLocale();
					if (!OnScreenKeyboard.this.dialog.getInputContext().getLocale().equals(canvasLocale)) {
						OnScreenKeyboard.this.dialog.getInputContext().selectInputMethod(canvasLocale);
					}

				}
			});
		} else {
			if (this.dialog != null) {
				this.location = this.dialog.getLocation();
				this.dialog.setVisible(false);
			}

		}
	}

final void clearPanel() {
		this.panel.releaseAllKeys();
	}

final void setModifiers(boolean num, boolean caps, boolean scroll) {
		if (this.panel != null) {
			// The panel takes the arguments in the order caps, scroll, num.
			this.panel.setLockIndicators(caps, scroll, num);
		}
	}

/**
 * Pressed and released keys go to the control view with the fixed en_US locale rather than the
 * system one.
 */
public final void keyPressed(KeyEvent event) {
		WindowGridPanel.getInstance().controlView.handleKeyEvent(event, this.locale);
	}

public final void keyReleased(KeyEvent event) {
		WindowGridPanel.getInstance().controlView.handleKeyEvent(event, this.locale);
	}

/**
 * Typed keys bypass the control view and go to the key sender with type 2.
 */
public final void keyTyped(KeyEvent event) {
		ClientApplet.getInstance().keySender.sendKeyEvent(2, event.getKeyCode(), event, null);
	}

	/**
	 * Switches between the two widths, shows ">" when collapsed and "<" when expanded, toggles the
	 * panel's latched state and returns focus to the panel. It uses the dialog, so it must run
	 * only after onShow has built it.
	 */
	static void toggleExpanded(OnScreenKeyboard keyboard) {
		int width;
		if (keyboard.expanded) {
			width = keyboard.collapsedWidth;
			keyboard.panel.expandButton.setText(">");
		} else {
			keyboard.panel.expandButton.setText("<");
			width = keyboard.expandedWidth;
		}

		keyboard.expanded = !keyboard.expanded;
		keyboard.dialog.setSize(width, keyboard.height);
		keyboard.panel.toggleLatched();
		keyboard.panel.requestFocus();
	}
}
