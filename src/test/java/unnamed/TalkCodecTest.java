/*
 * Tests the talk codecs with JMF buffers. The first test encodes PCM to 33-byte GSM frames with
 * CustomAudioEncoder and turns them into 48-byte chunks with AudioPacketizer. It then checks that
 * AudioDecoder gives the same PCM as JMF's own GSM decoder working on the plain frames; the
 * packetizer and decoder are both given the same 32-byte key first. The second test checks that
 * frames held back for a packet come out unchanged at end of media, or once a grown packet size
 * has filled up.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.junit.Test;

import app.audio.custom.AudioConfig;
import app.audio.custom.AudioDecoder;
import app.audio.custom.AudioPacketizer;
import app.audio.custom.CustomAudioEncoder;

import com.ibm.media.codec.audio.gsm.JavaDecoder;

public class TalkCodecTest {
	private static final AudioFormat PCM = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
			AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);

	/**
	 * Sets the input format and the first output format the codec offers for it, opens the codec,
	 * then processes one buffer. The codec stays open, so callers can go on calling process with
	 * more input.
	 */
	private static Buffer run(Codec codec, Format in, byte[] data, int len) throws Exception {
		codec.setInputFormat(in);
		codec.setOutputFormat(codec.getSupportedOutputFormats(in)[0]);
		codec.open();
		Buffer input = new Buffer(), output = new Buffer();
		input.setFormat(in);
		input.setData(data);
		input.setLength(len);
		codec.process(input, output);
		return output;
	}

	private static byte[] bytes(Buffer b) {
		// Copies only the valid range, offset to offset plus length, of the buffer's byte array.
		return Arrays.copyOfRange((byte[]) b.getData(), b.getOffset(), b.getOffset() + b.getLength());
	}

	@Test
	public void gsmFramesPackedForRtpDecodeToTheSamePcmAsTheFramesThemselves() throws Exception {
		byte[] key = new byte[32];
		for (int n = 0; n < key.length; n++)
			key[n] = (byte) n;
		AudioPacketizer.setCodecConfig(key);
		AudioDecoder.setCodecConfig(key);
		// 60 ms of a 440 Hz tone: three 160-sample GSM frames
		byte[] pcm = new byte[960];
		for (int n = 0; n < 480; n++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
			pcm[2 * n] = (byte) s;
			pcm[2 * n + 1] = (byte) (s >> 8);
		}
		CustomAudioEncoder encoder = new CustomAudioEncoder();
		byte[] gsm = bytes(run(encoder, PCM, pcm, pcm.length));
		assertEquals(99, gsm.length);

		AudioPacketizer packetizer = new AudioPacketizer();
		Format custom = packetizer.getSupportedInputFormats()[0];
		byte[] packet = bytes(run(packetizer, custom, gsm, gsm.length));
		assertEquals(3 * 48, packet.length);
		// The first chunk does not begin with the raw GSM frame, so the packet is not just the
		// frames copied.
		assertFalse(Arrays.equals(Arrays.copyOf(gsm, 33), Arrays.copyOf(packet, 33)));

		AudioDecoder decoder = new AudioDecoder();
		Format rtp = new AudioFormat(AudioConfig.rtpEncodingName, 8000, 8, 1);
		// bytes past the last whole 48-byte chunk are ignored
		byte[] received = Arrays.copyOf(packet, packet.length + 5);
		byte[] played = bytes(run(decoder, rtp, received, received.length));

		// The JMF GSM decoder run on the raw frames gives the PCM to compare with.
		byte[] expected = bytes(run(new JavaDecoder(), new AudioFormat(AudioFormat.GSM, 8000, 8, 1), gsm, gsm.length));
		assertEquals(960, expected.length);
		assertArrayEquals(expected, played);
	}

	/**
	 * A buffer holding a copy of data from index from up to to, with the end-of-media flag set as
	 * given.
	 */
	private static Buffer frames(Format format, byte[] data, int from, int to, boolean end) {
		Buffer b = new Buffer();
		b.setFormat(format);
		b.setData(Arrays.copyOfRange(data, from, to));
		b.setLength(to - from);
		b.setEOM(end);
		return b;
	}

	@Test
	public void framesHeldBackForAPacketGoOutWholeAtTheEndAndAfterThePacketGrows() throws Exception {
		// 18 frames of 33 bytes, 594 in all, each byte its index cut to a byte.
		byte[] gsm = new byte[18 * 33];
		for (int n = 0; n < gsm.length; n++)
			gsm[n] = (byte) n;
		AudioPacketizer reference = new AudioPacketizer();
		Format custom = reference.getSupportedInputFormats()[0];

		// the packet holds three frames: one is held back, the last one comes with the end of media
		AudioPacketizer packetizer = new AudioPacketizer();
		Buffer packet = run(packetizer, custom, gsm, 33);
		packetizer.process(frames(custom, gsm, 33, 66, true), packet);
		// Length 0 only sets up the reference; the next call gives it both frames at once, with
		// end of media.
		Buffer whole = run(reference, custom, gsm, 0);
		reference.process(frames(custom, gsm, 0, 66, true), whole);
		assertEquals(2 * 48, whole.getLength());
		assertArrayEquals(bytes(whole), bytes(packet));

		// the packet grows from 330 to 600 bytes (18 frames): 17 frames are held back
		packetizer = new AudioPacketizer();
		// Processing an empty buffer opens the packetizer before its packet size is changed.
		run(packetizer, custom, gsm, 0);
		packetizer.setPacketSize(330);
		packetizer.setPacketSize(600);
		packet = new Buffer();
		packetizer.process(frames(custom, gsm, 0, 17 * 33, false), packet);
		// The 18th frame completes the packet, so all 18 frames go out in this call as 18 × 48 =
		// 864 bytes.
		packetizer.process(frames(custom, gsm, 17 * 33, 18 * 33, false), packet);
		reference = new AudioPacketizer();
		run(reference, custom, gsm, 0);
		reference.setPacketSize(600);
		Buffer expected = new Buffer();
		reference.process(frames(custom, gsm, 0, 18 * 33, false), expected);
		assertEquals(18 * 48, expected.getLength());
		assertArrayEquals(bytes(expected), bytes(packet));
	}
}
