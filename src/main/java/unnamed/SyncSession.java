package unnamed;

/**
 * State of the session that CursorWindow.beginSession starts: the two flags taken from bits 0 and 1
 * of its argument.
 */
public final class SyncSession {
	private static SyncSession instance;
	boolean firstFlag;
	boolean secondFlag;

	public static synchronized SyncSession getInstance() {
		if (instance == null) {
			instance = new SyncSession();
		}
		return instance;
	}

	public final void setFlags(boolean first, boolean second) {
		this.firstFlag = first;
		this.secondFlag = second;
	}
}
