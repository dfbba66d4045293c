/*
 * Stand-in for JMF's native G.723 encoder, which the cross-platform jmf 2.1.1e jar does not ship.
 * RtpSender only constructs one and throws it away, so this plain stand-in has just the no-argument
 * constructor and does nothing.
 */
package com.ibm.media.codec.audio.g723;

public class NativeEncoder {
	public NativeEncoder() {
	}
}
