/* Stand-in (not the device's own code), part of stubs.StandInDevice: the parts of the stand-in device: each answers some of the client's messages. */
package stubs;

/**
 * One part of the stand-in device: it may answer the client's messages.
 */
public interface MessageHandler {
	/** Called once the client's handshake has arrived. */
	default void started(DeviceSession session) throws java.io.IOException {
	}

	/** Called once the session has ended (also when it never started). */
	default void ended(DeviceSession session) {
	}

	/** Returns true when it took the message (then it is not printed). */
	boolean handle(DeviceSession session, DeviceSession.Message message) throws java.io.IOException;
}
