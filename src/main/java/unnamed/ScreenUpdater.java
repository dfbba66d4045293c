/*
 * Keeps one shared list of canvases, created lazily by getInstance; each ScreenPanel registers
 * itself when it is constructed, and update makes every registered panel flush its collected dirty
 * region.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes the canvases' collected dirty regions (ScreenPanel.addDirtyRegion) to the screen.
 */
final class ScreenUpdater {
	private static ScreenUpdater instance;
	private final List panels = new ArrayList();

	static synchronized ScreenUpdater getInstance() {
		if (instance == null) {
			instance = new ScreenUpdater();
		}
		return instance;
	}

	/**
	 * A panel that is already in the list is not added again, so it is flushed once per update.
	 */
	final synchronized void register(ScreenPanel panel) {
		if (!this.panels.contains(panel)) {
			this.panels.add(panel);
		}
	}

	final synchronized void unregister(ScreenPanel panel) {
		this.panels.remove(panel);
	}

	final synchronized void update() {
		for (int i = 0; i < this.panels.size(); i++) {
			((ScreenPanel) this.panels.get(i)).flushDirty();
		}
	}
}
