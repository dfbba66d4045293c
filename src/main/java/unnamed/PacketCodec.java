package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session's packet codec: AES (ECB, PKCS#5 padding) with the encoder key from the login, applied
 * after CounterCipher on the way out. Output is 1 to 16 bytes longer than the input (33 bytes become
 * 48), and decode reverses encode.
 */
public final class PacketCodec {
	private Cipher encoder;
	private Cipher decoder;

	/**
	 * encodeMode and decodeMode are Cipher modes (1 encrypt, 2 decrypt); key is 16, 24 or 32 bytes.
	 * params (an IV) is not used: every packet is coded on its own.
	 */
	public final void configure(int encodeMode, byte[] key, int decodeMode, Object params) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			this.encoder = Cipher.getInstance("AES/ECB/PKCS5Padding");
			this.encoder.init(encodeMode, spec);
			this.decoder = Cipher.getInstance("AES/ECB/PKCS5Padding");
			this.decoder.init(decodeMode, spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Returns the number of bytes written to out, or -1. in and out may be the same array. */
	public final synchronized int encode(byte[] in, int len, byte[] out) {
		return run(this.encoder, in, len, out);
	}

	/** Returns the number of bytes written to out, or -1 when in is not a packet of this key. */
	public final synchronized int decode(byte[] in, int len, byte[] out) {
		return run(this.decoder, in, len, out);
	}

	private static int run(Cipher cipher, byte[] in, int len, byte[] out) {
		try {
			return cipher.doFinal(in, 0, len, out, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}
}
