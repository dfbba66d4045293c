/*
 * Plain record of a device's type code, label, write mode and writability.
 */
package unnamed;

final class ItemInfo {
	int deviceType;
	String label;
	int writeMode;

	boolean writable = false;
}
