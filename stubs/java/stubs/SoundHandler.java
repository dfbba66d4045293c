/*
 * The stand-in device's sound, one of its MessageHandlers (not the device's own code):
 * - after login it sends the client a short tone as sound messages, what AudioPlayer plays:
 *   channel ByteWriter.CH_SOUND, [00 07][00 00][PCM: 22050 Hz, 16-bit big-endian, stereo], at most
 *   1200 bytes of PCM each;
 * - it prints the Speaker state the client sends: [00 06][00 07][07 00 00 00][1 muted / 0 on];
 * - it relays the talk request and answer between the clients of one device (user commands 11 and
 *   12, KvmManager's payloads): a request goes to every other client as USER_TALK_REQUEST
 *   [requester][target], an accepted answer as USER_TALK_REPLY [requester][responder]; each client
 *   keeps only what names itself. A refusal is only printed: KvmManager.onTalkAccepted would start
 *   playback on any answer.
 */
package stubs;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ByteWriter;

public final class SoundHandler implements MessageHandler {
	static final int TONE_HZ = 440;
	/** Half a second: more than the 250 ms AudioPlayer buffers before it plays. */
	static final double TONE_SECONDS = 0.5;
	private static final List<DeviceSession> sessions = new CopyOnWriteArrayList<>();
	/** Every line printed, without the "device [port]: " prefix, for tests to read. */
	public final List<String> said = new CopyOnWriteArrayList<>();

	/** The tone's PCM as the device sends it. */
	public static byte[] tone() {
		int frames = (int) (22050 * TONE_SECONDS);
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * i / 22050.0));
			pcm[4 * i] = pcm[4 * i + 2] = (byte) (s >> 8);
			pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) s;
		}
		return pcm;
	}

	public void started(DeviceSession session) throws IOException {
		sessions.add(session);
		byte[] pcm = tone();
		int count = 0;
		for (int off = 0; off < pcm.length; off += 1200, count++) {
			int n = Math.min(1200, pcm.length - off);
			byte[] body = new byte[4 + n];
			body[1] = (byte) ByteWriter.CH_SOUND;
			System.arraycopy(pcm, off, body, 4, n);
			session.sendFrame(ByteWriter.KIND_CHANNEL, body, body.length);
		}
		say(session, "sent a " + TONE_SECONDS + " s " + TONE_HZ + " Hz tone as " + count + " sound messages");
	}

	public void ended(DeviceSession session) {
		sessions.remove(session);
	}

	public boolean handle(DeviceSession session, DeviceSession.Message m) {
		byte[] d = m.data;
		if (m.kind != ByteWriter.KIND_CHANNEL || d.length < 9 || d[0] != 0) {
			return false;
		}
		if (d[1] == ByteWriter.CH_MEDIA && d[3] == 7 && d[4] == 7) {
			say(session, "Speaker " + (d[8] != 0 ? "muted" : "on"));
			return true;
		}
		int command = (d[2] & 0xFF) << 8 | d[3] & 0xFF;
		if (d[1] != ByteWriter.CH_USER || d.length < 14
				|| command != ByteWriter.USER_TALK_REQUEST && command != ByteWriter.USER_TALK_REPLY) {
			return false;
		}
		int from = d[6] & 0xFF, to = d[8] & 0xFF;
		boolean accepted = command == ByteWriter.USER_TALK_REQUEST || d[13] != 0;
		String what = command == ByteWriter.USER_TALK_REQUEST ? "user " + from + " asks user " + to + " to talk"
				: "user " + to + (accepted ? " accepts" : " refuses") + " the talk request of user " + from;
		int relayed = 0;
		for (DeviceSession other : sessions) {
			if (accepted && other != session && other.socket.getLocalPort() == session.socket.getLocalPort()) {
				try {
					other.sendFrame(ByteWriter.KIND_CHANNEL, new byte[] { 0, ByteWriter.CH_USER, 0, (byte) command, 0, 2, (byte) from, (byte) to }, 8);
					relayed++;
				} catch (IOException e) {
					// that client has just gone
				}
			}
		}
		say(session, what + (accepted ? "; relayed to " + relayed + " other client(s)" : ""));
		return true;
	}

	private void say(DeviceSession session, String text) {
		this.said.add(text);
		session.say(text);
	}
}
