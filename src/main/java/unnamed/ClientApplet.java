/*
 * Runs a remote-console client from start to finish. The constructor sets static feature flags
 * from the product model id and detects the OS, and an optional launch config then supplies host,
 * port, credentials and a loading dialog. init derives a 12-byte client key, gets credentials and
 * connects, optionally logging in first through an HTTPS tunnel. An encrypted login yields a
 * session cipher and packet codec, then init builds the window, input and decoder objects and runs
 * the receive loop on the calling thread. stop tears the session down and either exits the process
 * or returns to the logout page, depending on clientMode.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class ClientApplet extends Applet implements ActionListener {
	/**
	 * Set true by the constructor. When it is true and no launch config was applied, init forces
	 * the login prompt and port 9000; it also makes init pass initWidth and initHeight to the
	 * window.
	 */
	private static boolean offlineMode = false;
	public static boolean debugMode = false;
	public static boolean membersEnabled = true;
	public static boolean fromLoginPage = false;

	private static boolean loggedIn = false;

	/**
	 * Copied into protocol, which is sent as the second byte of the tag-6 login field and of the
	 * resume request.
	 */
	private static int securityLevel = 3;
	public static boolean fixedSize = false;

	public static int windowWidth = 1024;
	public static int windowHeight = 768;

	/**
	 * The most recently constructed client; inner callbacks and stop reach the client through
	 * getInstance.
	 */
	private static ClientApplet instance = null;

	public ConnectionHolder connection;

	private int maxWidth;

	private int maxHeight;
	private Dimension preferredSize;
	public Dimension maxSize;
	public Dimension frameSize;
	public RfbFrameDecoder screen;
	public ByteWriter receiveLoop;
	public InputHandler inputHandler;
	public KeyEventEncoder keySender;

	public CounterCipher sessionCipher;

	public PacketCodec packetEncoder;

	private LoginCipher keyCipher;
	private byte[] clientKey;

	public ClientWindow mainFrame;
	public KeyboardDialog keyPad;
	public boolean stopped;
	private byte protocol;

	private int initWidth;
	private int initHeight;
	public LoadingDialog loadingScreen;

	Socket socket;

	private String sessionToken;
	public String username;
	public String password;
	private String serverHost;
	int serverPort;

	/**
	 * When false, init shows the modal login dialog instead of using the stored username and
	 * password.
	 */
	private boolean autoLogin;

	private boolean ready;
	/**
	 * Set only by applyLaunchConfig; without it, offline mode makes init prompt for credentials.
	 */
	private boolean configured;

	private static boolean isSolaris = false;
	private static boolean isWindows = false;
	private static boolean isMac = false;

	private LaunchConfig launchConfig;

	private HttpsTunnelClient tunnel;

	/**
	 * Holds bytes read from the tunnel; bufferStart to bufferEnd is the unread part, which init
	 * later hands to the direct connection.
	 */
	private byte[] readBuffer;

	private int bufferStart;

	private int bufferEnd;

	/**
	 * Zero means tunnel I/O while ProductConfig.useTunnel is set; sendResumeRequest sets it to 1,
	 * which switches every I/O helper to the direct connection.
	 */
	private int bypassBuffer;
	FileTransfer fileTransfer;
	/**
	 * Mode 1 is standalone: failures and stop exit the process. Other modes report through
	 * LogoutApplet instead, and mode 2 also gets onClientShown and listener removal on stop.
	 */
	int clientMode;
	AudioPlayer audioPlayer;

	/**
	 * True only for model ids 12 and 18, a narrower set than the constructor's test, which also
	 * enables members mode for 19 and 21.
	 */
	public static boolean isMembersWorld() {
		if (ProductConfig.modelId == 12 || ProductConfig.modelId == 18) {
			return true;
		}
		return false;
	}

	final int getClientMode() {
		return this.clientMode;
	}

	static boolean isSolarisOs() {
		return isSolaris;
	}

	static boolean isWindowsOs() {
		return isWindows;
	}

	static boolean isMacOs() {
		return isMac;
	}

	/**
	 * Reads ProductConfig.modelId, so that must be set before construction. Example for OS
	 * detection: "Windows 10" sets only isWindows; "SunOS" sets none, because only an exact
	 * case-insensitive "Solaris" matches.
	 */
	public ClientApplet() {
		offlineMode = true;

		ProductConfig.legacyProtocol = false;
		ProductConfig.extendedLogin = true;

		if ((ProductConfig.modelId == 12) || (ProductConfig.modelId == 18) || (ProductConfig.modelId == 19)
				|| (ProductConfig.modelId == 21)) {
			membersEnabled = true;
			ProductConfig.membersMode = true;
		} else {
			membersEnabled = false;
			ProductConfig.membersMode = false;
		}

		if (ProductConfig.modelId == 2) {
			ProductConfig.extendedMenu = false;
			ProductConfig.extendedControls = false;
		} else if ((ProductConfig.modelId == 5) || (ProductConfig.modelId == 13) || (ProductConfig.modelId == 4)) {
			ProductConfig.extendedControls = false;
		}
		securityLevel = 3;
		offlineMode = true;
		if (ProductConfig.modelId == 13) {
			ProductConfig.setFeature(20, 0);
		}
		this.maxWidth = 1600;
		this.maxHeight = 1200;
		this.preferredSize = new Dimension();
		this.maxSize = new Dimension();
		this.frameSize = new Dimension();

		this.stopped = false;

		this.initWidth = 800;
		this.initHeight = 600;

		this.username = "";
		this.ready = false;

		this.clientMode = 1;

		this.tunnel = null;
		this.readBuffer = new byte[8096];
		this.bufferStart = 0;
		this.bufferEnd = 0;
		this.bypassBuffer = 0;

		instance = this;

		this.sessionToken = "8B5UM7030FEYKMPE2B32";

		String osName = System.getProperty("os.name");
		// Each match returns at once, so at most one OS flag is set.
		if (osName.equalsIgnoreCase("Solaris")) {
			isSolaris = true;
			return;
		}
		if (osName.startsWith("Windows")) {
			isWindows = true;
			return;
		}
		if (osName.startsWith("Mac")) {
			isMac = true;
		}
	}

	public static ClientApplet getInstance() {
		return instance;
	}

	public final boolean isReady() {
		return this.ready;
	}

	/**
	 * Must run before init to take effect. A config port of zero makes init derive the port from
	 * the client key. Sizes are zeroed, so in offline mode setInitialSize receives 0 by 0.
	 */
	public final void applyLaunchConfig(LaunchConfig config) {
		this.launchConfig = config;
		this.loadingScreen = ((LoadingDialog) config.loadingDialog);
		if (this.loadingScreen != null) {
			this.ready = false;
		} else {
			this.ready = false;
		}
		this.socket = ((Socket) config.socket);
		if (this.loadingScreen != null) {
			// The loading dialog's cancel closes the socket, stops the client and ends the
			// process.
			ShutdownHook exitAction = new ShutdownHook() {
				public final void cancel() {
					try {
						if (ClientApplet.this.socket != null) {
							ClientApplet.this.socket.close();
						}
					} catch (IOException ignored) {
					}
					ClientApplet.getInstance().stop();
					System.exit(0);
				}
			};
			this.loadingScreen.cancelHandler = exitAction;
		}
		this.serverPort = 0;
		this.configured = true;
		this.sessionToken = config.sessionId;
		// Any login type other than PROMPT_LOGIN logs in automatically with the config's
		// credentials.
		if (config.loginType == LaunchConfig.PROMPT_LOGIN) {
			this.autoLogin = false;
		} else {
			this.autoLogin = true;
		}
		this.sessionToken = "8B5UM7030FEYKMPE2B32";
		this.username = config.username;
		this.password = config.password;
		this.serverHost = config.host;
		this.serverPort = config.port;
		this.initWidth = 0;
		this.initHeight = 0;
	}

	public final String resolveResourcePath(String name) {
		// getResource returns null for a missing name, which makes this throw. A resource inside a
		// jar is reduced to the jar path; for example, "file:/C:/app/client.jar!/font.dat" becomes
		// "C:/app/client.jar" on Windows, and "file:/opt/app/client.jar!/font.dat" becomes
		// "/opt/app/client.jar" elsewhere.
		String path = getClass().getResource(name).getPath();
		// Cutting 6 characters keeps the drive letter on Windows; cutting 5 keeps the leading
		// slash elsewhere.
		if (path.startsWith("file:/")) {
			path = path.substring(isWindows ? 6 : 5);
		}
		int index = path.indexOf('!');
		if (index != -1) {
			path = path.substring(0, index);
		}
		return path;
	}

	public final void loadFontsAndRun() {
		// Fonts are loaded before init builds any window.
		FontData.load("font32.dat", "font16.dat", "extfont.fnt");

		// The whole client start-up, login and receive loop run inside this call.
		init();
	}

	public final void actionPerformed(ActionEvent event) {
	}

	/**
	 * An interrupt only ends the sleep early; the exception is swallowed, so the thread's
	 * interrupt status stays cleared.
	 */
	public static void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}

	// Always sleeps for the shortest possible interval; the arguments are ignored.
	public static void sleepBriefly(int millis, int nanos) {
		try {
			Thread.sleep(0L, 1);
		} catch (InterruptedException ignored) {
		}
	}

	public final Dimension getViewSize() {
		// The view is 2 pixels shorter than the content panel.
		Dimension size = this.mainFrame.contentPanel.getSize();
		return new Dimension(size.width, size.height - 2);
	}

	public final void init() {
		// securityLevel is 3 after construction, so protocol starts as 3.
		this.protocol = (byte) securityLevel;

		this.audioPlayer = new AudioPlayer();
		this.audioPlayer.open();
		// Audio starts only if open succeeded; otherwise the client continues without sound.
		if (audioPlayer.opened) {
			audioPlayer.line.start();
			audioPlayer.running = true;
			audioPlayer.start();
		}
		// When prompting with a socket passed in, the server host becomes that socket's peer
		// address, replacing any config host.
		if (!this.autoLogin && (this.socket != null)) {
			this.serverHost = this.socket.getInetAddress().getHostAddress().toString();
		}
		String classId = "CLSIDACS9K#00112233445566778899aabbccddeeff";
		classId = classId.trim();
		// The key loop reads up to index 34 (23 + 11), so at least 35 characters are needed.
		if (classId.length() < 35) {
			JOptionPane.showMessageDialog(null, new StringBuffer().append("Invalid class parameter. ").append(classId).toString());
			System.exit(-1);
		}
		// Each key byte is built from two hex digits of the class id: low nibble at 11+i, high nibble at 23+i.
		this.clientKey = new byte[12];
		// Only digits and uppercase A to F are mapped. Example: a low character '3' and a high
		// character 'C' give 3 + (12 << 4) = 0xC3.
		for (int i = 0; i < 12; i++) {
			int lowNibble = classId.charAt(i + 11);
			int highNibble = classId.charAt(i + 23);
			if ((lowNibble >= 48) && (lowNibble <= 57)) {
				lowNibble -= 48;
			}
			if ((lowNibble >= 65) && (lowNibble <= 70)) {
				lowNibble = lowNibble + 10 - 65;
			}
			if ((highNibble >= 48) && (highNibble <= 57)) {
				highNibble -= 48;
			}
			if ((highNibble >= 65) && (highNibble <= 70)) {
				highNibble = highNibble + 10 - 65;
			}
			this.clientKey[i] = ((byte) (lowNibble + (highNibble << 4)));
		}
		if (this.serverPort == 0) {
			// Key byte 10 is the low byte and 11 the high one. Example: 0x28 and 0x23 give 0x2328
			// = 9000.
			this.serverPort = ((this.clientKey[11] & 0xFF) << 8) + (this.clientKey[10] & 0xFF);
		}
		if (fromLoginPage) {
			this.autoLogin = true;
			this.protocol = (byte) securityLevel;
		} else if ((offlineMode) && (!this.configured)) {
			// Without a launch config the login dialog asks for the username and password.
			this.autoLogin = false;
			this.protocol = (byte) securityLevel;
			this.serverPort = 9000;
		}
		this.keyCipher = new LoginCipher();
		this.keyCipher.keyBits = 3968;
		// The dialog is modal, so show blocks until it closes; a result of 0 means no credentials,
		// and the process exits.
		if (!this.autoLogin) {
			JFrame frame = new JFrame();
			LoginDialog loginDialog = null;
			if (this.loadingScreen != null) {
				this.loadingScreen.stopProgress();
			}
			loginDialog = new LoginDialog(frame, true);
			loginDialog.setLocationRelativeTo(frame);
			loginDialog.show();
			if (loginDialog.getResult() == 0) {
				loginDialog.dispose();
				JOptionPane.showMessageDialog(null, "User ID (username and password) is required.\nTry again later please.");
				if (this.connection != null) {
					this.connection.connection.disconnect();
				}
				try {
					if (this.socket != null) {
						this.socket.close();
					}
				} catch (IOException ignored) {
				}
				System.exit(0);
			}
			this.username = loginDialog.usernameField.getText();
			this.password = new String(loginDialog.passwordField.getPassword());
			loginDialog.dispose();
		}
		boolean connected = true;
		// The tunnel carries a full login to the same host and port. Success sets loggedIn, so the
		// credential login on the direct connection below is skipped. The tunnel is closed
		// whichever way the login ends.
		if (ProductConfig.useTunnel) {
			String host = this.serverHost;
			int port = this.serverPort;
			this.tunnel = new HttpsTunnelClient();
			if (this.tunnel.connect(host, port) < 0) {
				connected = false;
			} else {
				LoginSession session;
				if (this.sessionToken != null) {
					session = new LoginSession(this.clientKey, this.sessionToken.getBytes(), this.protocol);
				} else {
					session = new LoginSession(this.clientKey, null, this.protocol);
				}
				if (!login(session, this.username, this.password)) {
					connected = false;
				} else {
					loggedIn = true;
				}
				this.tunnel.disconnect();
			}
		}
		if (connected) {
			this.connection = new ConnectionHolder(this, this.serverHost, this.serverPort);
		}
		// When the tunnel fails, connection stays unassigned and only the first test is evaluated.
		if ((!connected) || (!this.connection.connected)) {
			showMessage("Error", new StringBuffer().append("Cannot connect to server.").append(this.serverHost).append(":").append(this.serverPort)
					.toString());

			// Outside standalone mode a failure releases the logout page's session and returns
			// instead of exiting.
			if (this.clientMode != 1) {
				LogoutApplet.getInstance().releaseSession();
				return;
			}
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (IOException ignored) {
			}
			System.exit(-1);
		}
		if (this.clientMode == 1) {
			if (this.loadingScreen != null) {
				this.loadingScreen.setStatusText("Login authenticating...");
				// A bar already past 40 percent restarts from zero for the authentication phase.
				if (this.loadingScreen.progressBar.percent > 40) {
					this.loadingScreen.progressBar.setPercent(0);
				}
				this.loadingScreen.startProgress();
			}
		} else {
			LogoutApplet.getInstance().setStatus("Login authenticating...");
		}
		// loggedIn is static, so a tunnel login earlier in the process also skips this step.
		if (!loggedIn) {
			boolean authenticated;
			try {
				// An exception during login counts as a failed login.
				authenticated = loginWithCredentials(this.username, this.password);
			} catch (Exception e) {
				authenticated = false;
			}
			if (!authenticated) {
				if (this.clientMode == 1) {
					if (this.loadingScreen != null) {
						this.loadingScreen.stopProgress();
					}
					try {
						if (this.socket != null) {
							this.socket.close();
						}
					} catch (Exception ignored) {
					}
				}
				this.connection.connection.disconnect();
				showMessage("Error", "Login failed.");
				if (this.clientMode != 1) {
					LogoutApplet.getInstance().releaseSession();
					return;
				}
				System.exit(0);
			}
		}
		if (this.clientMode == 1) {
			if (this.loadingScreen != null) {
				this.loadingScreen.setStatusText("Initializing...");
			}
		} else {
			LogoutApplet.getInstance().setStatus("Initializing...");
		}
		if (ProductConfig.sendInitPacket && !loggedIn) {
			// No init payload is available here, so the packet is never sent.
			byte[] initPayload = null;
			if (initPayload != null) {
				byte[] initPacket = new byte[82];
				initPacket[0] = 36;
				initPacket[1] = 0;
				initPacket[2] = 0;
				initPacket[3] = 3;
				initPacket[4] = 0;
				initPacket[5] = 0;
				System.arraycopy(initPayload, 0, initPacket, 6, 32);
				instance.connection.connection.writeAll(initPacket, 38);
			}
		}
		// Marked authenticated before any window, input or decoder object is created.
		this.connection.authenticated = true;
		this.keyPad = new KeyboardDialog(this, "Key Pad", 1, 10);
		// Placeholder size; it is replaced after the frame is shown.
		this.preferredSize.width = 640;
		this.preferredSize.height = 400;
		this.maxSize.width = this.maxWidth;
		this.maxSize.height = this.maxHeight;
		this.inputHandler = new InputHandler(this);
		this.mainFrame = new ClientWindow(this);
		this.screen = new RfbFrameDecoder(this);
		this.keySender = new KeyEventEncoder(this);
		// The receive loop decodes into the screen and uses the shared resource cache.
		this.receiveLoop = new ByteWriter();
		this.receiveLoop.decoder = this.screen;
		this.receiveLoop.resourceCache = ResourceCache.getInstance();
		// Reads time out after 20 seconds from here on.
		this.connection.connection.setReadTimeout(20000);
		System.gc();
		this.keyPad.layoutKeys(this.keyPad);
		this.keyPad.pack();
		if (offlineMode) {
			this.mainFrame.setInitialSize(this.initWidth, this.initHeight);
		}
		this.mainFrame.build();
		try {
			// The loading screen is hidden on the Swing thread; invokeAndWait blocks until that is
			// done, and interruptions or failures are ignored.
			if (SwingUtilities.isEventDispatchThread()) {
				if (this.loadingScreen != null) {
					this.loadingScreen.setShown(false);
				}
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					public final void run() {
						if (ClientApplet.this.loadingScreen != null) {
							ClientApplet.this.loadingScreen.setShown(false);
						}
					}
				});
			}
		} catch (InterruptedException | InvocationTargetException ignored) {
		}
		if (this.clientMode == 2) {
			LogoutApplet.getInstance().onClientShown();
		}
		this.mainFrame.floatingToolbar.setHost(this.serverHost);
		this.mainFrame.setContainerVisible(true);
		// Read after the frame is visible, so it reflects the laid-out panel.
		this.preferredSize = getViewSize();
		this.mainFrame.contentPanel.canvas.setSize(this.preferredSize);
		this.mainFrame.contentPanel.canvas.refreshLayout();
		this.keySender.start();
		// Focus-traversal keys (Tab and the like) are not used locally: they go to the device.
		javax.swing.FocusManager.setCurrentManager(new KeyIgnoringFocusManager());
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				if (this.clientMode == 1) {
					this.mainFrame.setEmbedded(false);
				}
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					public final void run() {
						if (ClientApplet.this.getClientMode() == 1) {
							ClientApplet.this.mainFrame.setEmbedded(false);
						}
					}
				});
			}
		} catch (InterruptedException | InvocationTargetException ignored) {
		}
		// Installs the cipher and codec built by whichever login ran, tunnel or direct.
		this.connection.connection.setCodecs(this.packetEncoder, this.sessionCipher);
		this.fileTransfer = new FileTransfer();
		FileTransfer transfer = this.fileTransfer;
		transfer.link = this.connection;
		transfer.timeZoneInfo = new byte[2];
		transfer.extraInfo = new byte[2];
		// Time zone: 0x80 marker, 0x40 daylight saving, 0x20 negative offset, then 13 bits of offset minutes.
		int offsetMinutes = TimeZone.getDefault().getRawOffset() / 60000;
		transfer.timeZoneInfo[0] = -128;
		if (TimeZone.getDefault().inDaylightTime(new Date())) {
			transfer.timeZoneInfo[0] |= 0x40;
		}
		if (offsetMinutes < 0) {
			transfer.timeZoneInfo[0] |= 0x20;
			offsetMinutes = -offsetMinutes;
		}
		transfer.timeZoneInfo[1] = (byte) offsetMinutes;
		transfer.timeZoneInfo[0] |= (byte) (offsetMinutes >> 8 & 0x1f);
		transfer.busy = false;
		DynamicStreamBuffer streamBuffer = transfer.streamBuffer;
		EncryptedProtocolSocket channel = this.connection.getPrimaryConnection();
		// The stream buffer is bound to the primary connection only once, when it has no handler
		// yet.
		if (streamBuffer.handler == null) {
			streamBuffer.channel = channel;
			streamBuffer.handler = new StreamHandler();
			streamBuffer.handler.buffer = streamBuffer;
		}
		// The receive loop and the file transfer share one stream buffer.
		instance.receiveLoop.streamBuffer = transfer.streamBuffer;
		System.gc();
		TerminalScreen.getInstance().clear();
		this.fileTransfer.textCodec.init(1024, 768);
		if (ProductConfig.useTunnel) {
			// Bytes the tunnel read but the login did not consume become the direct connection's
			// first input.
			this.connection.connection.setInputData(this.readBuffer, this.bufferStart, this.bufferEnd - this.bufferStart);
			// The direct connection names the tunnel's session (the LoginSession's key and token) and
			// then sends the handshake.
			sendResumeRequest(this.clientKey, this.sessionToken.getBytes());
		} else {
			this.fileTransfer.sendHandshake();
		}
		// The receive loop runs on the calling thread, so init does not return until the loop ends.
		this.receiveLoop.run();
	}

	/**
	 * Teardown order: clear the stream buffer and on-screen keyboard, wait 500 ms, disconnect,
	 * dispose dialogs and windows, then close the socket. Any exception skips the rest of the
	 * teardown, but the exit or logout-page step below still runs.
	 */
	public final void stop() {
		try {
			// Set before the connection is closed, so the receive loop sees a stop, not a lost connection.
			this.stopped = true;
			DynamicStreamBuffer streamBuffer;
			if ((streamBuffer = this.receiveLoop.transfer.streamBuffer) != null) {
				streamBuffer.clear();
			}
			OnScreenKeyboard.getInstance().clearPanel();
			sleepMillisAlt(500);
			this.connection.connection.disconnect();
			this.connection.connection.disconnect();

			this.keyPad.setVisible(false);
			this.keyPad.dispose();
			this.inputHandler.shutdown();
			if (this.mainFrame.floatingToolbar.statusWindow != null) {
				this.mainFrame.floatingToolbar.statusWindow.setVisible(false);
				this.mainFrame.floatingToolbar.statusWindow.dispose();
			}
			this.mainFrame.setContainerVisible(false);
			ClientWindow window;
			if ((window = this.mainFrame).messageOsd != null) {
				window.messageOsd.close();
			}
			window.contentPanel.canvas.release();
			window.messageOsd = null;
			window.getFrame().dispose();
			// In mode 2 the host container is kept and only its component listeners are removed.
			if (window.client.clientMode == 2) {
				Container container = window.getContainer();
				ComponentListener[] listeners = container.getComponentListeners();
				for (int i = 0; i < listeners.length; i++) {
					container.removeComponentListener(listeners[i]);
				}
			}
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (IOException ignored) {
				}
			}
		} catch (Exception ignored) {
		}
		if (this.clientMode == 1) {
			System.exit(0);
		} else {
			LogoutApplet.getInstance().showLogoutPage();
		}
	}

	/**
	 * Goes through the tunnel while useTunnel is set and bypassBuffer is zero, otherwise through
	 * the direct connection. A negative result means the send failed.
	 */
	private int sendBytes(byte[] data, int offset, int length) {
		if ((ProductConfig.useTunnel) && (this.bypassBuffer == 0)) {
			return this.tunnel.write(data, 0, length);
		}
		return this.connection.connection.writeBytes(data, 0, length);
	}

	/**
	 * Tunnel reads refill the buffer only when it is empty, with one read. If fewer than length
	 * bytes are buffered, the result is -1. Example: with 10 unread bytes, a request for 2 copies
	 * them and advances bufferStart by 2; a request for 20 fails.
	 */
	private int readFully(byte[] data, int length) {
		if ((ProductConfig.useTunnel) && (this.bypassBuffer == 0)) {
			if (this.bufferStart == this.bufferEnd) {
				this.bufferEnd = this.tunnel.read(this.readBuffer, this.readBuffer.length);
				this.bufferStart = 0;
			}
			if (this.bufferEnd - this.bufferStart >= length) {
				System.arraycopy(this.readBuffer, this.bufferStart, data, 0, length);
				this.bufferStart += length;
				return length;
			}
			return -1;
		}
		return this.connection.connection.readBytes(data, length);
	}

	/**
	 * Per InetAddress.getAddress, the array has 4 bytes for IPv4 and 16 for IPv6; login checks for
	 * 16.
	 */
	private byte[] getLocalAddressBytes() {
		if ((ProductConfig.useTunnel) && (this.bypassBuffer == 0)) {
			return this.tunnel.socket.getLocalAddress().getAddress();
		}
		return this.connection.getAddressBytes();
	}

	/**
	 * Two framed exchanges over sendBytes and readFully, each frame being a two-byte little-endian
	 * length plus data encrypted with keyCipher. The first sends the signature string and client
	 * signature; its reply supplies the server key from offset 256. The second sends tagged
	 * fields, and its reply supplies the session keys for sessionCipher and packetEncoder. Any
	 * send, size, read or decrypt failure returns false.
	 */
	private boolean login(LoginSession session, String user, String pass) {
		byte[] packet = new byte[5120];
		byte[] encrypted = new byte[5120];
		byte[] plain = new byte[5120];
		byte[] signature;
		System.arraycopy(signature = "QVRFTiBDQU5BREEgVEVDSE5PTE9HSUVT".getBytes(), 0, packet, 0, signature.length);
		int length = signature.length;
		System.arraycopy(ProductConfig.clientSignature, 0, packet, signature.length, ProductConfig.clientSignature.length);
		length += ProductConfig.clientSignature.length;
		int sentLength = this.keyCipher.encrypt(encrypted, packet, length);
		System.arraycopy(encrypted, 0, packet, 2, sentLength);
		// Example: 300 encrypted bytes (0x012C) give packet[0] = 0x2C and packet[1] = 0x01.
		packet[0] = ((byte) sentLength);
		packet[1] = ((byte) (sentLength >>> 8));
		if (sendBytes(packet, 0, sentLength + 2) < 0) {
			return false;
		}
		if (readFully(packet, 2) < 0) {
			return false;
		}
		int received = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
		// Lengths above 5120 are refused before reading, so a reply cannot overrun the buffers.
		if (received > encrypted.length || readFully(encrypted, received) < 0) {
			return false;
		}
		try {
			received = this.keyCipher.decrypt(encrypted, plain, received);
		} catch (Exception ignored) {
		}
		if (received < 0) {
			return false;
		}
		System.arraycopy(plain, 0, packet, 0, 4);
		LoginSession.setServerKey(plain, 256);
		// Zeroing the first 128 bytes of both buffers means the six bytes later taken from
		// encrypted for tag 4 are all zero.
		for (int k = 0; k < 128; k++) {
			packet[k] = 0;
			encrypted[k] = 0;
		}
		// The field list starts with 0x00 0xFF, and tagged fields begin at offset 2.
		packet[0] = 0;
		packet[1] = -1;
		byte[] value;
		int valueLength;
		// Username and password are cut to 16 bytes each. Example: "admin" is written as 01 'a'
		// 'd' 'm' 'i' 'n' 00, moving the offset from 2 to 9.
		if ((valueLength = (value = user.getBytes()).length) > 16) {
			valueLength = 16;
		}
		int offset = appendField(1, value, valueLength, packet, 2);
		if ((valueLength = (value = pass.getBytes()).length) > 16) {
			valueLength = 16;
		}
		offset = appendField(2, value, valueLength, packet, offset);
		// The inner call runs first: tag 3 carries 4 local address bytes, then tag 4 carries six
		// zero bytes.
		offset = appendField(4, encrypted, 6, packet, appendField(3, getLocalAddressBytes(), 4, packet, offset));
		offset = appendField(5, session.clientHash, 20, packet, offset);

		encrypted[0] = 0;
		encrypted[1] = this.protocol;
		offset = appendField(6, encrypted, 2, packet, offset);
		// An IPv6 local address also goes whole into tag 7, padded with zeros to 32 bytes.
		if ((value = getLocalAddressBytes()).length == 16) {
			byte[] address = new byte[32];
			System.arraycopy(value, 0, address, 0, 16);
			offset = appendField(7, address, address.length, packet, offset);
		}
		if ((this.launchConfig != null) && (this.launchConfig.loginType == LaunchConfig.SESSION_LOGIN)) {
			offset = appendField(8, this.launchConfig.sessionId.getBytes(), this.launchConfig.sessionId.length(), packet, offset);
		}
		// A zero ends the field list; seal writes into plain, of which 128 bytes are encrypted.
		packet[offset] = 0;
		LoginSession.seal(packet, ++offset, plain, 0);
		sentLength = this.keyCipher.encrypt(encrypted, plain, 128);
		System.arraycopy(encrypted, 0, packet, 2, sentLength);
		packet[0] = ((byte) sentLength);
		packet[1] = ((byte) (sentLength >>> 8));
		if (sendBytes(packet, 0, sentLength + 2) < 0) {
			return false;
		}
		if (readFully(packet, 2) < 0) {
			return false;
		}
		received = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
		if (received > encrypted.length || readFully(encrypted, received) < 0) {
			return false;
		}
		if (this.keyCipher.decrypt(encrypted, plain, received) < 0) {
			return false;
		}
		session.readSessionKeys(plain, 0);

		this.sessionCipher = new CounterCipher(session.sessionKey, session.sessionIv, session.sessionNonce);

		this.packetEncoder = new PacketCodec();
		this.packetEncoder.configure(1, session.encoderKey, 2, null);

		return true;
	}

	// Writes a tag byte and the value; tags below 3 are followed by a terminating zero.
	private static int appendField(int tag, byte[] value, int length, byte[] out, int offset) {
		out[(offset++)] = ((byte) tag);
		System.arraycopy(value, 0, out, offset, length);
		offset += length;
		// Example: tag 3 with 4 bytes at offset 9 returns 14, since tags 3 and above get no
		// terminator.
		if (tag < 3) {
			out[(offset++)] = 0;
		}
		return offset;
	}

	final void sendResumeRequest(byte[] clientId, byte[] sessionData) {
		// Setting this makes sendBytes, readFully and getLocalAddressBytes use the direct
		// connection from now on, even when the tunnel is configured.
		this.bypassBuffer = 1;
		byte[] fields = new byte[4096];
		byte[] packet = new byte[4096];

		// Same field layout as the login: 0x00 0xFF, then tag 3 address, tag 6 protocol and tag 8
		// session data.
		int i = 0;
		fields[(i++)] = 0;
		fields[(i++)] = -1;
		i = appendField(3, getLocalAddressBytes(), 4, fields, i);
		// The first two bytes of packet serve as the tag-6 value before packet is reused as
		// output.
		packet[0] = 0;
		packet[1] = this.protocol;
		i = appendField(6, packet, 2, fields, i);
		i = appendField(8, sessionData, sessionData.length, fields, i);

		// The fields are encrypted with the session cipher into packet, then the packet codec
		// encodes them back into fields. i holds the length after each stage.
		i = this.sessionCipher.encrypt(packet, 0, fields, 0, i);

		i = this.packetEncoder.encode(packet, i, fields);
		byte[] signature;
		System.arraycopy(signature = "QVRFTiBDQU5BREEgVEVDSE5PTE9HSUVT".getBytes(), 0, packet, 0, signature.length);
		int j = signature.length;
		System.arraycopy(ProductConfig.clientSignature, 0, packet, j, ProductConfig.clientSignature.length);
		j += ProductConfig.clientSignature.length;

		// Plaintext layout: signature string, client signature, the integer 1, client id, then the
		// encoded fields. The whole block is encrypted with keyCipher.
		ByteUtil.putInt(packet, j, 1);
		j += 4;
		System.arraycopy(clientId, 0, packet, j, clientId.length);
		j += clientId.length;
		System.arraycopy(fields, 0, packet, j, i);
		j += i;

		i = this.keyCipher.encrypt(fields, packet, j);

		System.arraycopy(fields, 0, packet, 6, i);
		// A resume frame starts with four 0xFF bytes, then a little-endian length at bytes 4 and
		// 5; the send result is not checked.
		packet[0] = -1;
		packet[1] = -1;
		packet[2] = -1;
		packet[3] = -1;
		packet[4] = ((byte) i);
		packet[5] = ((byte) (i >>> 8));
		sendBytes(packet, 0, i + 6);
		// Waits 100 ms before the handshake goes out on the direct connection.
		sleepMillisAlt(100);
		this.fileTransfer.sendHandshake();
	}

	/**
	 * The constructor sets extendedLogin, so login is normally delegated with a 60-second timeout,
	 * then reset to 20 seconds. Otherwise an older exchange runs: hello, server verification,
	 * public key, credentials, session keys. Each failure reports a message and returns false.
	 */
	private boolean loginWithCredentials(String user, String pass) {
		this.connection.connection.setReadTimeout(20000);

		this.keyCipher.keyBits = 3968;
		LoginSession session;
		if (this.sessionToken != null) {
			session = new LoginSession(this.clientKey, this.sessionToken.getBytes(), this.protocol);
		} else {
			session = new LoginSession(this.clientKey, null, this.protocol);
		}
		if (ProductConfig.extendedLogin) {
			this.connection.connection.setReadTimeout(60000);
			boolean result = login(session, user, pass);
			this.connection.connection.setReadTimeout(20000);
			return result;
		}
		byte[] packet = new byte[5120];
		byte[] encrypted = new byte[5120];
		byte[] plain = new byte[5120];

		// The hello is written into plain, and 128 bytes of it are encrypted.
		session.writeHello(plain, 0);
		int i = this.keyCipher.encrypt(encrypted, plain, 128);
		System.arraycopy(encrypted, 0, packet, 2, i);
		packet[0] = ((byte) i);
		packet[1] = ((byte) (i >>> 8));
		if (this.connection.connection.writeAll(packet, i + 2) < 0) {
			showMessage("Error", "Send client ID error.");
			return false;
		}
		if (this.connection.connection.readBytes(packet, 2) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		i = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
		if (i > encrypted.length || this.connection.connection.readBytes(encrypted, i) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		if (this.keyCipher.decrypt(encrypted, plain, i) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		if (!session.verifyServer(plain, 0)) {
			showMessage("Error", "Invalid server.");
			return false;
		}
		// A second frame follows the verified reply and carries the server key, read here from
		// offset 0.
		if (this.connection.connection.readBytes(packet, 2) < 0) {
			showMessage("Error", "Receive public key error.");
			return false;
		}
		i = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
		if (i > encrypted.length || this.connection.connection.readBytes(encrypted, i) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		try {
			i = this.keyCipher.decrypt(encrypted, plain, i);
		} catch (Exception e) {
			return false;
		}
		if (i < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		LoginSession.setServerKey(plain, 0);
		// Characters are cast to bytes, keeping their low 8 bits. After the password come 0x00,
		// 0x40 and four address bytes. Example: "pw" fills indices 0 to 7 with p, w, 00, 40, a0,
		// a1, a2, a3.
		byte[] userBytes = new byte[16];
		byte[] passBytes = new byte[64];
		for (int j = 0; j < 16; j++) {
			userBytes[j] = 0;
		}
		for (int j = 0; j < 64; j++) {
			passBytes[j] = 0;
		}
		for (int j = 0; j < user.length(); j++) {
			userBytes[j] = ((byte) user.charAt(j));
		}
		int j;
		for (j = 0; j < pass.length(); j++) {
			passBytes[j] = ((byte) pass.charAt(j));
		}
		byte[] address = this.connection.getAddressBytes();
		passBytes[(j++)] = 0;
		passBytes[(j++)] = 64;
		passBytes[(j++)] = address[0];
		passBytes[(j++)] = address[1];
		passBytes[(j++)] = address[2];
		passBytes[j] = address[3];

		LoginSession.sealCredentials(plain, 0, userBytes, passBytes);

		i = this.keyCipher.encrypt(encrypted, plain, 128);
		System.arraycopy(encrypted, 0, packet, 2, i);
		packet[0] = ((byte) i);
		packet[1] = ((byte) (i >>> 8));
		if (this.connection.connection.writeAll(packet, i + 2) < 0) {
			showMessage("Error", "Send client ID error.");
			return false;
		}
		if (this.connection.connection.readBytes(packet, 2) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		int m = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
		if (m > encrypted.length || this.connection.connection.readBytes(encrypted, m) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		if (this.keyCipher.decrypt(encrypted, plain, m) < 0) {
			showMessage("Error", "Server not responding.");
			return false;
		}
		// Same key setup as the end of login.
		session.readSessionKeys(plain, 0);

		this.sessionCipher = new CounterCipher(session.sessionKey, session.sessionIv, session.sessionNonce);
		this.packetEncoder = new PacketCodec();
		this.packetEncoder.configure(1, session.encoderKey, 2, null);
		return true;
	}

	/**
	 * Mode 1 shows a modal error dialog, parented to the active frame or a new one. Other modes
	 * set the logout page's status. The screen is flushed afterwards either way.
	 */
	public final void showMessage(String title, String message) {
		if (this.clientMode == 1) {
			JFrame frame;
			if (ClientWindow.getActiveFrame() != null) {
				frame = ClientWindow.getActiveFrame();
			} else {
				frame = new JFrame();
			}
			JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
		} else {
			LogoutApplet.getInstance().setStatus(message);
		}
		refreshPanels();
	}

	/**
	 * Does nothing until init has created the screen.
	 */
	public final void refreshPanels() {
		if (this.screen != null) {
			FrameBuffer.flush(this.screen.frameStore);
		}
	}

	public static void sleepMillisAlt(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Sets automatic login with the given host and zero sizes, then runs the whole client on the
	 * calling thread; the call returns only when the receive loop ends.
	 */
	final void connectToHost(String host) {
		this.autoLogin = true;
		LogoutApplet.getInstance().setStatus("Init...");
		this.serverHost = host;
		this.initWidth = 0;
		this.initHeight = 0;
		loadFontsAndRun();
	}
}
