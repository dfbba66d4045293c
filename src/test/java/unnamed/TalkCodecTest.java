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
		assertFalse(Arrays.equals(Arrays.copyOf(gsm, 33), Arrays.copyOf(packet, 33)));

		AudioDecoder decoder = new AudioDecoder();
		Format rtp = new AudioFormat(AudioConfig.rtpEncodingName, 8000, 8, 1);
		// bytes past the last whole 48-byte chunk are ignored
		byte[] received = Arrays.copyOf(packet, packet.length + 5);
		byte[] played = bytes(run(decoder, rtp, received, received.length));

		byte[] expected = bytes(run(new JavaDecoder(), new AudioFormat(AudioFormat.GSM, 8000, 8, 1), gsm, gsm.length));
		assertEquals(960, expected.length);
		assertArrayEquals(expected, played);
	}
}
