package unnamed;

final class ItemInfo {
	int index;
	String label;
	int count;

	boolean modified = false;
}
