package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.audio.custom.AudioConfig;
import app.audio.custom.RtpSender;
import stubs.StandInMicrophone;
import stubs.StandInMixerProvider;

/**
 * Talk between two clients, each in a JVM of its own (KvmManager and its parts are one per client,
 * and two clients on one host need two local addresses for the same RTP ports: the listener's host
 * name resolves to 127.0.0.2). Each client's receive loop is given what the device tells it: its
 * id and the user list. The talker switches its microphone (the stand-in, a 2 s 600 Hz tone spoken
 * at its pace) on, as a double-click on oneself does; the listener is told that the talker accepted
 * its request, plays the talker's stream when it comes and must hear at least 90% of the tone at
 * its pitch.
 */
public class TalkTest {
	private static final int HZ = 600;
	/** The length of the microphone's tone. */
	private static final int SECONDS = 2;

	/** A JVM of its own on this class path. */
	static ProcessBuilder client(String... args) {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	@Test(timeout = 90000)
	public void aTalkFromOneClientIsDecodedByTheOtherFromTheMicrophoneSamples() throws Exception {
		File hosts = File.createTempFile("hosts", null);
		hosts.deleteOnExit();
		Files.write(hosts.toPath(), ("127.0.0.2 " + InetAddress.getLocalHost().getHostName() + "\n").getBytes());
		Process listener = client("-Djdk.net.hosts.file=" + hosts, "unnamed.TalkTest", "2", InetAddress.getLocalHost().getHostAddress()).start();
		Process talker = null;
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(listener.getInputStream()));
			String line;
			while ((line = out.readLine()) != null && !line.startsWith("heard ")) {
				if (line.equals("listening")) {
					talker = client("unnamed.TalkTest", "1", "127.0.0.2").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				}
			}
			assertTrue("the listener ended without playing anything", line != null);
			double heard = Double.parseDouble(line.split(" ")[1]);
			assertTrue("seconds played at " + HZ + " Hz: " + heard + " of " + SECONDS, heard >= 0.9 * SECONDS);
		} finally {
			listener.destroy();
			if (talker != null) {
				talker.destroy();
			}
		}
	}

	@Test(timeout = 60000)
	public void aSenderWithNoMicrophoneOrNoSessionSaysItDoesNotTransmit() throws Exception {
		RtpSender sender = new RtpSender();
		// the user's own entry double-clicked before a microphone was set up
		assertFalse(sender.togglePause());
		File wav = File.createTempFile("mic", ".wav");
		wav.deleteOnExit();
		StandInMicrophone.install(StandInMicrophone.writeTone(wav, HZ, SECONDS));
		RtpSender.registerPlugins();
		// user 7's talk port, 9100 + 2 * 7, is already taken on this host: no RTP session can be made
		InetAddress host = InetAddress.getLocalHost();
		sender.configure(host.getHostAddress(), 7);
		try (DatagramSocket taken = new DatagramSocket(9114, host)) {
			assertFalse(sender.transmitMicrophone());
		}
	}

	private static void fromDevice(int command, int... payload) {
		byte[] frame = new byte[6 + payload.length];
		frame[1] = ByteWriter.CH_USER;
		frame[3] = (byte) command;
		frame[5] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			frame[6 + i] = (byte) payload[i];
		}
		new ByteWriter().dispatch(ByteWriter.KIND_CHANNEL, frame, frame.length);
	}

	/** One client: its user id (1 talks, 2 listens) and the other's address. */
	public static void main(String[] args) throws Exception {
		int me = Integer.parseInt(args[0]);
		Config.audioEnabled = true;
		AudioConfig.talkAddress = args[1];
		new WindowGridPanel(null);
		File wav = File.createTempFile("mic", ".wav");
		wav.deleteOnExit();
		StandInMicrophone.install(StandInMicrophone.writeTone(wav, HZ, SECONDS));
		fromDevice(ByteWriter.USER_STATE, me, 0, me);
		int[] users = new int[3 + 64];
		users[2] = 1;
		users[3] = 1;
		users[3 + 32] = 2;
		fromDevice(ByteWriter.USER_MESSAGE, users);
		KvmManager kvm = KvmManager.getInstance();
		if (me == 1) {
			HostEntry self = kvm.osd.getCurrentUser();
			while (self.getTalkState() != 1) {
				kvm.toggleTalk(self);
				Thread.sleep(100);
			}
			Thread.sleep(30000);
		} else {
			fromDevice(ByteWriter.USER_TALK_REPLY, 2, 1);
			System.out.println("listening");
			// 8000 Hz, 16-bit little-endian mono, as JMF's GSM decoder gives it: the tone and a second
			// of the silence after it
			for (int n = 0; n < 300 && StandInMixerProvider.recorded().length < 16000 * (SECONDS + 1); n++) {
				Thread.sleep(100);
			}
			byte[] pcm = StandInMixerProvider.recorded();
			// the 20 ms pieces that are loud and cross their middle as often as the tone (2 * HZ / 50)
			int pieces = 0;
			for (int at = 0; at + 320 <= pcm.length; at += 320) {
				int min = Short.MAX_VALUE, max = Short.MIN_VALUE, crossings = 0;
				for (int i = at; i < at + 320; i += 2) {
					min = Math.min(min, sample(pcm, i));
					max = Math.max(max, sample(pcm, i));
				}
				int middle = (min + max) / 2;
				for (int i = at + 2; i < at + 320; i += 2) {
					if (sample(pcm, i - 2) < middle != sample(pcm, i) < middle) {
						crossings++;
					}
				}
				if (max - min > 4000 && Math.abs(crossings - 2 * HZ / 50) <= 1) {
					pieces++;
				}
			}
			System.out.println("heard " + pieces / 50.0);
		}
		System.exit(0);
	}

	/** A 16-bit little-endian sample. */
	private static int sample(byte[] pcm, int i) {
		return pcm[i] & 0xFF | pcm[i + 1] << 8;
	}
}
