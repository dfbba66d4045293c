package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frames the login messages: AES-128 in CBC mode with PKCS#5 padding, keyed by the first 16 bytes of
 * SHA-256 over keyBits (4 bytes, big-endian). A frame is a fresh 16-byte IV followed by the
 * ciphertext, so it is 17 to 32 bytes longer than the message.
 */
public final class LoginCipher {
	public int keyBits;
	private static final SecureRandom random = new SecureRandom();

	/** Writes the frame of in[0..len) to out and returns its length. */
	public final int encrypt(byte[] out, byte[] in, int len) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			System.arraycopy(iv, 0, out, 0, 16);
			return 16 + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(in, 0, len, out, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the message of the frame in[0..len) to out and returns its length, or -1 for a bad frame. */
	public final int decrypt(byte[] in, byte[] out, int len) {
		if (len < 32 || len % 16 != 0) {
			return -1;
		}
		try {
			byte[] iv = new byte[16];
			System.arraycopy(in, 0, iv, 0, 16);
			return cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, 16, len - 16, out, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(4).putInt(this.keyBits).array());
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
