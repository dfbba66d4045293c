package unnamed;

/**
 * Settings of the product build that ClientApplet reads before and during the login.
 */
public final class ProductConfig {
	public static int modelId;
	public static boolean legacyProtocol;
	public static boolean extendedLogin = true;
	public static boolean membersMode;
	public static boolean extendedMenu = true;
	public static boolean extendedControls = true;
	/** Log in through HttpsTunnelClient before the direct connection. */
	public static boolean useTunnel;
	public static boolean sendInitPacket;
	/** Sent after the fixed 32 bytes of the client hello; this build adds no signature bytes. */
	public static byte[] clientSignature = new byte[0];

	/** Sets one entry of the feature table Config.isEnabled reads; 0 switches the feature off. */
	public static void setParameter(int feature, int value) {
		Config.features[feature] = value != 0;
	}
}
