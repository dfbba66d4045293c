/*
 * Tests Rc4Cipher: two ciphers set with the same 256-byte key turn each frame one seals into a
 * different byte string that the other opens back to the plain bytes, frame after frame, and a
 * 16-byte key is refused with InvalidKeyException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.security.InvalidKeyException;
import java.util.Arrays;

import org.junit.Test;

public class Rc4CipherTest {
	/**
	 * Builds the 256 key bytes as n * 7 + seed, cut to a byte; with seed 3, key[0] is 3 and
	 * key[40] is 283 - 256 = 27.
	 */
	private static Rc4Cipher cipher(byte seed) throws Exception {
		byte[] key = new byte[256];
		for (int n = 0; n < key.length; n++)
			key[n] = (byte) (n * 7 + seed);
		Rc4Cipher c = new Rc4Cipher();
		c.setKey(key);
		return c;
	}

	@Test
	public void framesEncryptedInTurnAreReadInTurnByThePeer() throws Exception {
		// Both ends must start from the same key so that their streams stay in step across the
		// frames.
		Rc4Cipher sender = cipher((byte) 3), receiver = cipher((byte) 3);
		byte[][] frames = { "first frame".getBytes(), "second".getBytes(), "and the third one".getBytes() };
		for (byte[] plain : frames) {
			byte[] sealed = new byte[plain.length];
			sender.process(plain, 0, plain.length, sealed, 0);
			assertFalse(Arrays.equals(plain, sealed));
			byte[] opened = new byte[sealed.length];
			receiver.process(sealed, 0, sealed.length, opened, 0);
			assertArrayEquals(plain, opened);
		}
	}

	@Test(expected = InvalidKeyException.class)
	public void keyMustBe256Bytes() throws Exception {
		new Rc4Cipher().setKey(new byte[16]);
	}
}
