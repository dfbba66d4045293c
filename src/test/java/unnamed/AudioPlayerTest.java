/*
 * Runs an AudioPlayer thread over the recorder in StandInMixerProvider and checks which enqueued
 * bytes it plays. A 9-byte packet with header 0 yields its first 4 PCM bytes, a header-1 packet
 * yields none, and each 1302-byte header-0 packet yields 1200.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stubs.StandInMixerProvider;

public class AudioPlayerTest {
	/**
	 * Builds a packet from the header as two big-endian bytes, followed by pcmLength copies of
	 * value.
	 */
	private static byte[] packet(int header, int pcmLength, int value) {
		byte[] p = new byte[2 + pcmLength];
		p[0] = (byte) (header >> 8);
		p[1] = (byte) header;
		for (int n = 2; n < p.length; n++)
			p[n] = (byte) value;
		return p;
	}

	@Test
	public void anOddLengthPacketDoesNotStopPlaybackAndOnlyZeroHeaderedPacketsPlay() throws Exception {
		int mark = StandInMixerProvider.recorded().length;
		AudioPlayer player = new AudioPlayer();
		assertTrue(player.open());
		player.line.start();
		player.running = true;
		player.setDaemon(true);
		player.start();
		player.enqueue(packet(0, 7, 1), 9);
		player.enqueue(packet(1, 1200, 9), 1202);
		int expected = 4;
		// past the 22050-byte prebuffer, and longer than the 1200 bytes a packet holds
		for (int n = 0; n < 20; n++, expected += 1200)
			player.enqueue(packet(0, 1300, 2), 1302);
		// Polls up to 50 times 100 ms until 4 + 20 × 1200 = 24004 new bytes are recorded after
		// mark.
		for (int n = 0; n < 50 && StandInMixerProvider.recorded().length < mark + expected; n++)
			Thread.sleep(100);
		player.running = false;
		byte[] played = Arrays.copyOfRange(StandInMixerProvider.recorded(), mark, StandInMixerProvider.recorded().length);
		assertEquals(expected, played.length);
		for (int n = 0; n < played.length; n++)
			assertEquals(n < 4 ? 1 : 2, played[n]);
	}
}
