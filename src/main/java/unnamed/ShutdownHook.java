package unnamed;

/**
 * What the loading window runs when the user cancels it.
 */
public interface ShutdownHook {
	void cancel();
}
