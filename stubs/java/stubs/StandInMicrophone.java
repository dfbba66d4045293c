/*
 * Stand-in for a microphone: this machine has no sound card, and JMF lists a capture device only when
 * one is registered. install() gives the stand-in sound card (StandInMixerProvider) a microphone line
 * that speaks a WAV file at the pace it is spoken, and registers it with JMF's CaptureDeviceManager as
 * a Java Sound capture device, so the client's RtpSender.transmitMicrophone() finds it and sends that
 * file's sound as if spoken. main() installs it (the WAV named by the system property standin.mic.wav,
 * else a 10 s 440 Hz tone written to a temporary file), turns talk on (Config.audioEnabled: the
 * client's built-in product settings say "Support Audio false") and then starts the client with its
 * arguments.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class StandInMicrophone {
	public static final String NAME = "Stand-in microphone";

	/**
	 * Gives the stand-in sound card a microphone that speaks the WAV file and registers it with JMF as
	 * a sound card's capture device (Java Sound at 8000 Hz 16-bit mono) that offers LINEAR 8000 Hz
	 * 8-bit mono, the format the client asks for.
	 */
	public static void install(File wav) {
		StandInMixerProvider.microphone = wav;
		CaptureDeviceInfo info = new CaptureDeviceInfo(NAME, new MediaLocator("javasound://8000/16/1"),
				new Format[] { new javax.media.format.AudioFormat(javax.media.format.AudioFormat.LINEAR, 8000, 8, 1) });
		CaptureDeviceManager.addDevice(info);
	}

	/** Writes seconds of a sine tone at hz as an 8000 Hz 8-bit mono WAV file. */
	public static File writeTone(File wav, int hz, double seconds) throws IOException {
		int n = (int) (8000 * seconds);
		byte[] pcm = new byte[n];
		for (int i = 0; i < n; i++) {
			pcm[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000.0));
		}
		javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000f, 8, 1, false, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, n), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	public static void main(String[] args) throws Exception {
		String path = System.getProperty("standin.mic.wav");
		File wav;
		if (path != null) {
			wav = new File(path);
		} else {
			wav = File.createTempFile("standin-mic", ".wav");
			wav.deleteOnExit();
			writeTone(wav, 440, 10.0);
		}
		install(wav);
		unnamed.ConfigLoader.getInstance();
		unnamed.Config.audioEnabled = true;
		unnamed.Launcher.main(args);
	}
}
