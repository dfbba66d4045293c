package unnamed;

/**
 * Ties the session's stream handler to the socket it writes through. ClientApplet wires it once
 * after login (when no handler is set) and clears it when the session stops.
 */
public final class DynamicStreamBuffer {
	StreamHandler handler;
	EncryptedProtocolSocket channel;

	public final void clear() {
		if (this.handler != null) {
			this.handler.buffer = null;
		}
		this.handler = null;
		this.channel = null;
	}
}
