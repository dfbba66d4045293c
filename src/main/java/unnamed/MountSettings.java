package unnamed;

/**
 * What the MountDialog is set to do: mode 1 create an image, 2 mount an image, 3 map a folder;
 * the paths and size it uses, and the counters it shows while running.
 */
final class MountSettings {
	int mode;
	int bytesRead;
	int counter;
	ImageOperation operation = new ImageOperation();
	int sizeMb;
	String imagePath = "";
	String dirPath = "";
}
