package unnamed;

/** Holds the one MountSettings of the program. */
final class Settings {
	private static final MountSettings current = new MountSettings();

	private Settings() {
	}

	static MountSettings getCurrent() {
		return current;
	}
}
