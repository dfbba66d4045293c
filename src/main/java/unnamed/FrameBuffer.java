package unnamed;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A layer's picture (LayerManager.getFrame gives the base layer, whose image a snapshot saves),
 * and the store of the user's settings: flush writes the settings and the resource cache to one
 * file, load reads them back. The macro lists are kept by ShortcutSettings alone.
 */
public interface FrameBuffer {
	Image getImage();

	/** Where the settings are kept. */
	File STORE = new File(System.getProperty("user.home"), ".remote-console.settings");

	static void flush(DeviceSettings settings) {
		if (settings == null) {
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STORE));
			try {
				out.writeObject(settings);
				ResourceCache.getInstance().save(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Settings that cannot be written are kept for this session only.
		}
	}

	/** The saved settings, or defaults when none were saved or the file cannot be read. */
	static DeviceSettings load() {
		if (STORE.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE));
				try {
					DeviceSettings settings = (DeviceSettings) in.readObject();
					ResourceCache.getInstance().restore(in);
					return settings;
				} finally {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return new DeviceSettings();
	}
}
