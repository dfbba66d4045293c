/*
 * Pairs a label with an int value; priority always starts at 2.
 */
package unnamed;

final class NamedEntry {
	public String label;
	int value;
	int priority;

	public NamedEntry(String label, int value, int extra) {
		this.label = label;
		this.value = value;
		this.priority = 2;
	}
}
