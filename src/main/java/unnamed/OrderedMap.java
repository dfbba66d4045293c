/*
 * A LinkedHashMap whose put, remove and clear just call the inherited versions, so entries keep
 * insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class OrderedMap extends LinkedHashMap {
	public final Object remove(Object key) {
		return super.remove(key);
	}

	public final Object put(Object key, Object value) {
		return super.put(key, value);
	}

	public final void clear() {
		super.clear();
	}
}
