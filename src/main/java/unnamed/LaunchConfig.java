package unnamed;

import java.net.Socket;

/**
 * What a start class hands to ClientApplet.applyLaunchConfig: where to connect, who logs in and how.
 */
public final class LaunchConfig {
	/** Log in with username and password as given. */
	public static final int PASSWORD_LOGIN = 0;
	/** Ask for username and password in the LoginDialog first. */
	public static final int PROMPT_LOGIN = 1;
	/** Log in with username and password and also send sessionId (login field 8). */
	public static final int SESSION_LOGIN = 2;

	public LoadingDialog loadingDialog;
	public Socket socket;
	public int loginType = PASSWORD_LOGIN;
	public String sessionId;
	public String username;
	public String password;
	public String host;
	/** 0 takes the port from the built-in class id. */
	public int port;
}
