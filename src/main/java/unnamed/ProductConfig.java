package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings of the product build that ClientApplet reads before and during the login. The user's
 * choices come from client.properties in the working directory, when there is one (useTunnel=true).
 */
public final class ProductConfig {
	private static final Properties settings = new Properties();
	static {
		try {
			FileInputStream in = new FileInputStream("client.properties");
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no settings file: the defaults below
		}
	}

	public static int modelId;
	public static boolean legacyProtocol;
	public static boolean extendedLogin = true;
	public static boolean membersMode;
	public static boolean extendedMenu = true;
	public static boolean extendedControls = true;
	/** Log in through HttpsTunnelClient before the direct connection. */
	public static boolean useTunnel = Boolean.parseBoolean(settings.getProperty("useTunnel"));
	public static boolean sendInitPacket;
	/** Sent after the fixed 32 bytes of the client hello; this build adds no signature bytes. */
	public static byte[] clientSignature = new byte[0];

	/** Sets one entry of the feature table Config.isEnabled reads; 0 switches the feature off. */
	public static void setFeature(int feature, int value) {
		Config.features[feature] = value != 0;
	}
}
