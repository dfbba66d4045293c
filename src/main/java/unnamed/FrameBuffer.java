package unnamed;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A layer's picture (LayerManager.getFrame gives the base layer, whose image a snapshot saves),
 * and the store of the user's settings: flush writes the settings, the shortcuts and the resource
 * cache to one file, load reads them back.
 */
public interface FrameBuffer {
	Image getImage();

	/** Where the settings are kept; a test may point it elsewhere. */
	File[] STORE = { new File(System.getProperty("user.home"), ".remote-console.settings") };

	static void flush(DeviceSettings settings) {
		if (settings == null) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STORE[0]))) {
			out.writeObject(settings);
			ShortcutSettings.getInstance().writeSettings(out);
			ResourceCache.getInstance().save(out);
		} catch (Exception e) {
			// Settings that cannot be written are kept for this session only.
		}
	}

	/** The saved settings, or defaults when none were saved or the file cannot be read. */
	static DeviceSettings load() {
		if (STORE[0].isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE[0]))) {
				DeviceSettings settings = (DeviceSettings) in.readObject();
				ShortcutSettings.getInstance().readSettings(in);
				ResourceCache.getInstance().restore(in);
				return settings;
			} catch (Exception e) {
			}
		}
		return new DeviceSettings();
	}
}
