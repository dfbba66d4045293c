/*
 * A singleton that keeps resource files by name in insertion order and passes their bytes on to
 * FontData or to image icons. Entries are created with a fixed capacity and filled through
 * appendData. save and restore write and read the revision, version and entry map in the same
 * order over object streams. isModified reports whether the revision or version differs from the
 * copy last saved or restored. Image lookup falls back from the cache to a classpath file under
 * /resources/keyimg/, then to an empty placeholder icon.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public final class ResourceCache implements Serializable {
	private static ResourceCache instance = new ResourceCache();
	int savedRevision;
	int revision;
	int version;
	private int savedVersion;
	private Map entries;
	private ImageIcon placeholderIcon;
	private static Class resourceClass;

	static ResourceCache getInstance() {
		return instance;
	}

	private ResourceCache() {
		// -1 marks that no revision or version is known yet.
		this.savedRevision = -1;
		this.revision = -1;
		this.version = -1;
		this.savedVersion = -1;
		this.entries = new LinkedHashMap();
		this.placeholderIcon = new ImageIcon();
	}

	final CacheEntry createEntry(int id, int size, String name) {
		CacheEntry entry;
		(entry = new CacheEntry()).data = new byte[size];
		entry.name = name;
		entry.length = 0;
		// A second entry with the same name replaces the first in the map.
		this.entries.put(entry.name, entry);
		return entry;
	}

	public static void appendData(CacheEntry entry, byte[] data, int count) {
		// Bytes past the capacity make arraycopy throw IndexOutOfBoundsException, and length is
		// left unchanged.
		System.arraycopy(data, 0, entry.data, entry.length, count);
		entry.length += count;
	}

	public final void loadFonts() {
		int previousRevision = this.revision;
		// revision stays -1 unless more than 20 entries exist, for example 21. That includes the
		// early return when font32.dat is missing.
		this.revision = -1;
		Object font32;
		// font32.dat is required: without it no font is set and the on-screen keyboard is not
		// initialized.
		if ((font32 = this.entries.get("font32.dat")) == null) {
			return;
		} else {
			FontData.font32 = ((CacheEntry) font32).data;
			Object font16;
			if ((font16 = this.entries.get("font16.dat")) != null) {
				FontData.font16 = ((CacheEntry) font16).data;
			}

			Object extFont;
			if ((extFont = this.entries.get("extfont.fnt")) != null) {
				FontData.extFont = ((CacheEntry) extFont).data;
				FontData.initExtFont();
			}

			if (this.entries.size() > 20) {
				this.revision = previousRevision;
			}

			OnScreenKeyboard.getInstance().init();
		}
	}

	public final void loadDynamicFont() {
		Object dynamicFont;
		if ((dynamicFont = this.entries.get("dynamic.fnt")) == null) {
			return;
		} else {
			FontData.dynamicFont = ((CacheEntry) dynamicFont).data;
			FontData.initDynamicFont();
		}
	}

	public final ImageIcon getImage(String name) {
		CacheEntry entry;
		if ((entry = (CacheEntry) this.entries.get(name)) != null) {
			// A new icon is decoded from the cached bytes on each call.
			return new ImageIcon(entry.data);
		} else {
			URL resource;
			// The class is looked up once and kept in resourceClass for later lookups.
			if ((resource = (resourceClass == null ? (resourceClass = loadClass("unnamed.ResourceCache")) : resourceClass).getResource((new StringBuffer()).append("/resources/keyimg/").append(name).toString())) != null) {
				return new ImageIcon(resource);
			} else {
				return this.placeholderIcon;
			}
		}
	}

	final void save(ObjectOutputStream out) throws IOException {
		// The revision is marked as saved before writing. restore must read the revision, the
		// version and the map in that same order.
		this.savedRevision = this.revision;
		out.writeInt(this.savedRevision);
		out.writeInt(this.version);
		out.writeObject(this.entries);
	}

	public final void restore(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int storedRevision = in.readInt();
		int storedVersion = in.readInt();
		this.entries = (Map) in.readObject();
		this.savedRevision = storedRevision;
		this.savedVersion = storedVersion;
		Object font32 = this.entries.get("font32.dat");
		Object font16 = this.entries.get("font16.dat");
		Object extFont = this.entries.get("extfont.fnt");
		boolean fontsComplete = true;
		// Members worlds also need font16.dat and extfont.fnt for the cache to count as complete.
		if (ClientApplet.isMembersWorld() && (font16 == null || extFont == null)) {
			fontsComplete = false;
		}

		// An incomplete cache resets version, savedVersion and savedRevision to -1, but revision
		// keeps its value.
		if (this.entries == null || this.entries.size() == 0 || font32 == null || fontsComplete == false) {
			this.version = -1;
			this.savedVersion = -1;
			this.savedRevision = -1;
		}

		// The dynamic font is loaded from the restored map even when it was judged incomplete.
		this.loadDynamicFont();
	}

	public final boolean isModified() {
		if (this.savedRevision != this.revision) {
			return true;
		} else if (this.savedVersion != this.version) {
			return true;
		}
		return false;
	}

	/**
	 * A missing class becomes a NoClassDefFoundError that wraps the ClassNotFoundException,
	 * rethrown without a checked declaration.
	 */
	private static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * T is erased at runtime, so the cast does nothing and any throwable is thrown undeclared. The
	 * return type lets callers write "throw sneakyThrow(t)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * As an inner class, each entry also refers to its enclosing ResourceCache, which
	 * serialization writes along with it.
	 */
	final class CacheEntry implements Serializable {
		String name;
		int length;
		byte[] data;
	}
}
