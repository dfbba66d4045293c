package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.RunningClient.client;
import static unnamed.RunningClient.onEdt;
import static unnamed.RunningClient.waitFor;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SoundHandler;
import stubs.StandInDevice;
import stubs.StandInMixerProvider;

/** The device's sound played by the client, and the Speaker button, against the stand-in device. */
public class SoundTest {
	@BeforeClass
	public static void startClient() throws Exception {
		RunningClient.start();
	}

	/**
	 * Slides a window of part's length over all and compares each range; for a 10-byte array and a
	 * 4-byte part it tries starts 0 through 6.
	 */
	private static boolean contains(byte[] all, byte[] part) {
		for (int i = 0; i + part.length <= all.length; i++) {
			if (Arrays.equals(all, i, i + part.length, part, 0, part.length)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theDevicesToneAfterLoginReachesThePlayerOutput() throws Exception {
		byte[] tone = SoundHandler.tone();
		waitFor("tone at the player output", () -> contains(StandInMixerProvider.recorded(), tone));
	}

	@Test
	public void speakerSendsMuteThenUnmute() throws Exception {
		// muting while the tone after login still comes would cut it short for the test above
		waitFor("tone at the player output", () -> contains(StandInMixerProvider.recorded(), SoundHandler.tone()));
		SoundHandler sound = (SoundHandler) StandInDevice.HANDLERS.stream().filter(SoundHandler.class::isInstance).findFirst().get();
		// Only Speaker lines said after this mark count, so earlier lines cannot satisfy the
		// checks.
		int mark = sound.said.size();
		CursorWindow toolbar = client.mainFrame.floatingToolbar;
		for (int n = 0; n < 2; n++) {
			onEdt(() -> toolbar.actionPerformed(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, "SOUND")));
		}
		waitFor("two Speaker messages", () -> sound.said.subList(mark, sound.said.size()).stream().filter(s -> s.startsWith("Speaker")).count() >= 2);
		// The wait only needs two Speaker lines, but the assertion needs exactly these two, in
		// this order.
		List<String> speaker = sound.said.subList(mark, sound.said.size()).stream().filter(s -> s.startsWith("Speaker")).collect(Collectors.toList());
		assertEquals(Arrays.asList("Speaker muted", "Speaker on"), speaker);
	}
}
