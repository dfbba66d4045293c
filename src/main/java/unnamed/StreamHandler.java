package unnamed;

/**
 * The handler attached to a DynamicStreamBuffer; it keeps the buffer it serves.
 */
public final class StreamHandler {
	DynamicStreamBuffer buffer;
}
