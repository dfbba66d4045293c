package unnamed;

/**
 * What the device model offers, and the line shown under the product logo.
 */
public final class DeviceModel {
	public static String footerText = "";
	/** Title of the motion sensitivity controls in the video settings. */
	public static String motionTitle = "";
	public static boolean refreshSupported;
	public static boolean transparencySupported = true;
	public static boolean toleranceSupported = true;
	/** Users of the device may talk to each other. */
	public static boolean active = true;
}
