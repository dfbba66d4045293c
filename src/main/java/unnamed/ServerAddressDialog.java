/*
 * Asks the user for a server address in a small dialog and turns it into a URL from which a port
 * and a path are read. showDialog builds the dialog and then blocks, polling every 10 ms, until
 * closeDialog sets the closed flag. The OK button and the Enter key call closeDialog only once
 * parseAddress accepts the text, while Escape and the window's close box call it at once.
 * parseAddress normalises the text (backslashes, missing scheme, IPv6 brackets), builds serverUrl
 * and checks it through getPath and getPort, which callers also read afterwards.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public final class ServerAddressDialog {
	URL serverUrl = null;
	private JDialog dialog;
	/**
	 * Set only by closeDialog and polled by showDialog's wait loop; nothing resets it, so it stays
	 * true once a dialog of this instance has closed.
	 */
	private boolean closed = false;
	/**
	 * The raw text last passed to parseAddress, stored before any check so that getPort can search
	 * it for ":80".
	 */
	private String addressText;

    ServerAddressDialog() {
        // Fills the static placeholder, so later getPath calls in any instance can answer for an
        // address that has no path.
        if (Config.useDefaultPath) {
            placeholder = "O0O0O0O";
        }
    }

    public final int getPort() {
		// An explicit ":80" in the typed text keeps the URL's port as it is. Because only the text
		// is searched, "host:8080" also takes this branch and yields 8080.
		if (addressText.indexOf(":80") > 0) {
			return serverUrl.getPort();
		}
		int port;
        // Otherwise port 80, or no port (-1), becomes 9000. So "host" gives 9000, "host:7000"
        // gives 7000, and "host:0" gives 0, which parseAddress rejects.
        if (serverUrl.getPort()==80 || serverUrl.getPort()==-1) {
            port = 9000;
        } else {
            port = serverUrl.getPort();
        }
		return port;
	}

	public final String getPath() {
		String path = serverUrl.getFile();
		if (path.length() < 2) {
            if (Config.useDefaultPath) {
                return placeholder;
            }
			return null;
		}
		return path.substring(1);
	}

	public final void closeDialog() {
		dialog.setVisible(false);
		dialog.dispose();
		closed = true;
	}

    /**
     * Parse server URL from user-supplied address.
     * @param addr String
     * @return int 0 on success, -1 on failure
     */
	@SuppressWarnings({"SpellCheckingInspection"})
	public final int parseAddress(String addr) {
		addressText = addr;
		if (addr.length() < 2) {
			// Returns without a message box, unlike the later failures.
			return -1;
		}
		addr = addr.replace('\\', '/');
		int http = addr.indexOf("http://");
		int startIndex;
        if (http < 0) {
            int https = addr.indexOf("https://");
            if (https < 0) {
                startIndex = 0;
            } else {
                startIndex = 8;
            }
        } else {
			startIndex = (3+4);
		}

		int portIndex = addr.indexOf(":", startIndex);

		// With no colon after the scheme, endIndex stays 0 and the bracket step below is skipped.
		int endIndex = 0;
		if (portIndex > 0) {
			endIndex = addr.indexOf("/", portIndex);
		}
		if (endIndex < 0) {
			endIndex = addr.length();
		}
		String hostPart;
		// an IPv6 host needs square brackets in the URL
		if (portIndex>=0 && portIndex<endIndex) {
			hostPart = addr.substring(startIndex, endIndex);
			int firstColon = hostPart.indexOf(":");
			if (firstColon >= 0) {
				int secondColon = hostPart.indexOf(":", firstColon + 1);
				if (secondColon >= 0) {
					if (hostPart.charAt(0) != '[') {
						addr = addr.substring(0, startIndex)+"["+hostPart+"]"+ addr.substring(endIndex);
					}
				}
			}
		}

		if (startIndex == 0) {
			// Text with no scheme is read as http.
			addr = ("http://"+addr);
		}
		try {
			// MalformedURLException from the URL constructor is an IOException, so it lands in
			// this catch.
			serverUrl = new URL(addr);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Invalid server address.");
			return -1;
		}
		// serverUrl is already assigned here, so a rejection below still leaves it non-null.
		if (this.getPath() == null) {
			JOptionPane.showMessageDialog(null, "Invalid server address.");
			return -1;
		}
		if (this.getPort() == 0) {
			JOptionPane.showMessageDialog(null, "Invalid server port.");
			return -1;
		}
		return 0;
	}

    /**
     * Shows the address dialog and waits until it is closed.
     * @param parent JFrame
     * @return int 0 if a valid address was entered, else -1
     */
    public final int showDialog(JFrame parent) {
		 //Create a new dialog box
		 dialog = new JDialog(parent, "Address Input");
		 JLabel addressLabel = new JLabel("  Enter Address:");
		 JTextPane addressPane = new JTextPane();
		 JButton okButton = new JButton("OK");
		 //when the user closes the window, the dialog is closed.
		 dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					closeDialog();
				}
		 });

		 // A rejected entry leaves the dialog open; parseAddress has already said why, except for
		 // text under two characters.
		 okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String addr = addressPane.getText();
					if (parseAddress(addr) == 0) {
						closeDialog();
						return;
					}
				}
		 });
		 addressPane.addKeyListener(new KeyAdapter() {
			 public void keyTyped(KeyEvent e) {
				 if (e.getKeyChar() == '\n') {
					String addr = addressPane.getText();
					// Line breaks are blanked and the text trimmed before parsing; on failure the
					// cleaned text is written back into the pane.
					addr = addr.replace('\n', ' ');
					addr = addr.replace('\r', ' ');
					addr = addr.trim();
					if (parseAddress(addr) == 0) {
						closeDialog();
						return;
					} else {
						addressPane.setText(addr);
					}
				 }
				 if (e.getKeyChar() == '\033') {
					 closeDialog();
					 return;
				 }
			 }
		 });
		 JPanel dialogPanel = new JPanel();
		 dialogPanel.setLayout(new BorderLayout());

		 Container dialogContainer = dialog.getContentPane();
		 dialog.setLocationRelativeTo(null);
		 dialog.setResizable(false);
		 dialog.setSize(400, 53);

		 dialogContainer.add(dialogPanel);
		 dialogPanel.add(addressLabel, BorderLayout.WEST);
		 dialogPanel.add(addressPane, BorderLayout.CENTER);
		 dialogPanel.add(okButton, BorderLayout.EAST);

		 // center the dialog on the screen
		 Window centeredWindow = dialog;
		 Dimension frameSize = centeredWindow.getSize();
		 Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		 centeredWindow.setLocation(0 + ((int) screenSize.getWidth() / 2 - (int) frameSize.getWidth() / 2),
				0 + ((int) screenSize.getHeight() / 2 - (int) frameSize.getHeight() / 2));
		 // This dialog is not modal, so show returns at once and the loop below does the waiting;
		 // an interrupt ends the wait early.
		 dialog.show();

		 while (!closed) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		 dialog.dispose();
		 dialog = null;
		 System.gc();
		 System.runFinalization();
		 // -1 if no address was accepted, or the path or the port is missing.
		 if (this.serverUrl == null || this.getPath() == null || this.getPort() == 0) {
			// Closing the window after a rejected entry can leave serverUrl set, which is why path
			// and port are checked again here.
			return -1;
		 }
		 return 0;
	}

    /**
     * Static, so it is shared by all instances and stays null unless some instance was built while
     * Config.useDefaultPath was set.
     */
    private static String placeholder;
}
