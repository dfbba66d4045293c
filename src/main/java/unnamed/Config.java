package unnamed;

import java.util.Arrays;

/**
 * Product settings: ConfigLoader fills them from its built-in list; the rest keep these defaults.
 */
public final class Config {
	public static int serverId;
	public static boolean curvesAlgorithm;
	/** Window title suffix and the small text on the splash image. */
	public static String version = "";
	public static int smallTextX;
	public static int smallTextY;
	/** Product name: the large text on the splash image. */
	public static String largeText = "";
	public static int largeTextX;
	public static int largeTextY;
	/** Several users share the device (KvmManager lists them). */
	public static boolean kvmEnabled = true;
	public static boolean usbEnabled;
	public static boolean audioEnabled;
	/** The address dialog accepts an address without a path. */
	public static boolean useDefaultPath;
	public static boolean keepAliveEnabled = true;
	/** Short frames (writeFrame) go out through the session cipher and codec. */
	public static boolean encodeFrames = true;
	public static boolean debugMode;
	public static boolean nativeKeyMap;

	/** Feature table, indexed by feature number; every feature is on unless switched off. */
	static final boolean[] features = new boolean[64];
	static {
		Arrays.fill(features, true);
	}

	public static boolean isEnabled(int feature) {
		return feature >= 0 && feature < features.length && features[feature];
	}
}
