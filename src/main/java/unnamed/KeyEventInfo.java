package unnamed;

/**
 * An event for the on-screen popup layer (LayerManager.processEvent): kind KIND_SHOW, KIND_HIDE or
 * KIND_KEY; keyCode is the key (a selection index for KIND_KEY, the item count for KIND_SHOW).
 */
final class KeyEventInfo {
	static final int KIND_SHOW = 1;
	static final int KIND_HIDE = 2;
	static final int KIND_MOVE = 3;
	/** Handed to the popup at once (LayerManager.processEvent). */
	static final int KIND_KEY = 6;

	int kind;
	int keyCode;

	KeyEventInfo(int kind, int keyCode) {
		this.kind = kind;
		this.keyCode = keyCode;
	}
}
