/*
 * Checks the cipher layers that the login and the session rely on. LoginCipher frames round-trip
 * only when both ends use the same keyBits. LoginSession.seal yields an unpadded 128-byte RSA
 * block that the matching private key opens. Two CounterCipher instances built alike stay in step
 * and honour offsets. PacketCodec pads to whole blocks and refuses a foreign key. The sealing test
 * stores the server key in LoginSession's static state with setServerKey before it calls seal.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

/** The rules the login and the session frames rest on. */
public class LoginCryptoTest {
	/**
	 * The two ends of a test are separate instances that share only the keyBits value set here.
	 */
	private static LoginCipher frames(int keyBits) {
		LoginCipher c = new LoginCipher();
		c.keyBits = keyBits;
		return c;
	}

	@Test
	public void aLoginFrameIsReadByTheOtherSideOnlyWithTheSameKeyBits() {
		byte[] message = "client hello with its signature".getBytes();
		byte[] frame = new byte[100];
		// n is the frame length that encrypt reports; decrypt must be given that same length.
		int n = frames(3968).encrypt(frame, message, message.length);
		// The frame's leading bytes must differ from the message, so encrypt did not just copy the
		// plain text through.
		assertFalse(Arrays.equals(message, Arrays.copyOf(frame, message.length)));
		byte[] plain = new byte[100];
		assertEquals(message.length, frames(3968).decrypt(frame, plain, n));
		assertArrayEquals(message, Arrays.copyOf(plain, message.length));
		// A mismatch is reported as a negative count rather than an exception, and a 4096-bit
		// reader cannot open a 3968-bit frame.
		assertTrue(frames(4096).decrypt(frame, plain, n) < 0);
	}

	@Test
	public void sealedCredentialsAre128BytesThatOnlyTheServerKeyOpens() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey key = (RSAPublicKey) pair.getPublic();
		// Reply layout: 256 leading bytes, then the 128 modulus bytes, then the exponent
		// right-aligned to end at offset 256 + 132; the array therefore needs KEY_BYTES of at
		// least 132.
		byte[] reply = new byte[256 + LoginSession.KEY_BYTES];
		byte[] modulus = key.getModulus().toByteArray();
		// toByteArray can prepend a zero sign byte, giving 129 bytes for a 1024-bit modulus;
		// taking the last 128 drops it.
		System.arraycopy(modulus, modulus.length - 128, reply, 256, 128);
		byte[] exponent = key.getPublicExponent().toByteArray();
		// Right-aligns the exponent within its 4 bytes; for example, an exponent of 65537 gives
		// the three bytes 1, 0, 1 at offsets 385 to 387.
		System.arraycopy(exponent, 0, reply, 256 + 132 - exponent.length, exponent.length);
		LoginSession.setServerKey(reply, 256);

		byte[] fields = { 0, -1, 1, 'u', 0, 2, 'p', 'w', 0, 0 };
		byte[] out = new byte[140];
		LoginSession.seal(fields, fields.length, out, 4);
		// Bytes 132 to 139 stay zero, so seal writes exactly 128 bytes from offset 4.
		assertArrayEquals(new byte[8], Arrays.copyOfRange(out, 132, 140));
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// With NoPadding the private key returns the raw block, which must begin with the ten
		// field bytes.
		byte[] opened = rsa.doFinal(Arrays.copyOfRange(out, 4, 132));
		assertArrayEquals(fields, Arrays.copyOf(opened, fields.length));
	}

	@Test
	public void counterCipherStaysInStepOverSeveralFrames() {
		// Both ends start from identical key, nonce and counter.
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 }, nonce = { 9, 8, 7, 6, 5, 4, 3, 2 }, counter = { 1, 0, 0, 0 };
		CounterCipher client = new CounterCipher(key, nonce, counter);
		CounterCipher device = new CounterCipher(key, nonce, counter);
		byte[] first = null;
		// Each call advances the keystream. The same 16 'A' bytes must therefore seal differently
		// after the first frame, and the device opens them only if it advanced by the same amount.
		for (int frame = 0; frame < 3; frame++) {
			byte[] plain = new byte[16];
			Arrays.fill(plain, (byte) 0x41);
			byte[] sealed = new byte[16];
			client.encrypt(sealed, 0, plain, 0, 16);
			if (first == null) {
				first = sealed;
			} else {
				assertFalse(Arrays.equals(first, sealed));
			}
			byte[] opened = new byte[16];
			device.decrypt(opened, sealed, 0, 16);
			assertArrayEquals(plain, opened);
		}
	}

	@Test
	public void counterCipherDecryptsFromTheGivenOffset() {
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 }, nonce = { 9, 8, 7, 6, 5, 4, 3, 2 }, counter = { 1, 0, 0, 0 };
		byte[] plain = "sixteen bytes ok".getBytes();
		byte[] framed = new byte[4 + 16];
		// encrypt writes at destination offset 4, and decrypt is told to read from that same
		// source offset.
		new CounterCipher(key, nonce, counter).encrypt(framed, 4, plain, 0, 16);
		byte[] opened = new byte[16];
		new CounterCipher(key, nonce, counter).decrypt(opened, framed, 4, 16);
		assertArrayEquals(plain, opened);
	}

	@Test
	public void packetCodecPadsToWholeBlocksAndOnlyItsKeyDecodes() {
		PacketCodec client = new PacketCodec(), other = new PacketCodec();
		client.configure(Cipher.ENCRYPT_MODE, new byte[16], Cipher.DECRYPT_MODE, null);
		other.configure(Cipher.ENCRYPT_MODE, "another key 16 b".getBytes(), Cipher.DECRYPT_MODE, null);
		byte[] in = new byte[33], out = new byte[64], back = new byte[64];
		Arrays.fill(in, (byte) 7);
		// 33 bytes pad up to three 16-byte blocks, which is 48; decode then returns the original
		// 33.
		assertEquals(48, client.encode(in, 33, out));
		assertEquals(33, client.decode(out, 48, back));
		assertArrayEquals(in, Arrays.copyOf(back, 33));
		// A codec keyed with different bytes returns -1 instead of data.
		assertEquals(-1, other.decode(out, 48, back));
	}
}
