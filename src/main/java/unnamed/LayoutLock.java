package unnamed;

/**
 * Set while the view is laid out for a remote picture (WindowGridPanel.setViewBounds); zoom is
 * offered only then. release() clears it so that the next layout applies a new zoom.
 */
final class LayoutLock {
	private static boolean locked;

	private LayoutLock() {
	}

	static synchronized boolean isLocked() {
		return locked;
	}

	static synchronized void lock() {
		locked = true;
	}

	static synchronized void release() {
		locked = false;
	}
}
