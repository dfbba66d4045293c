package unnamed;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The client's side of the login.
 * <ul>
 * <li>clientHash: SHA-1 over the class-id key, the token (when there is one) and the protocol byte.</li>
 * <li>Server key (setServerKey): a 1024-bit RSA public key, the 128-byte big-endian modulus followed
 * by the 4-byte big-endian public exponent.</li>
 * <li>seal: the message (at most 127 bytes, first byte 0) is padded with random bytes to 128 and
 * raised to the public exponent (raw RSA), giving exactly 128 bytes.</li>
 * <li>Session keys (readSessionKeys): 8 bytes key, 8 bytes nonce key, 4 bytes little-endian counter
 * (the CounterCipher), then the 16-byte encoder key (the PacketCodec).</li>
 * </ul>
 */
public final class LoginSession {
	public static final int KEY_BYTES = 128 + 4;
	private static PublicKey serverKey;
	private static final SecureRandom random = new SecureRandom();

	public byte[] clientHash;
	public byte[] sessionKey = new byte[8];
	public byte[] sessionIv = new byte[8];
	public byte[] sessionNonce = new byte[4];
	public byte[] encoderKey = new byte[16];
	private byte[] hello;

	public LoginSession(byte[] clientKey, byte[] token, byte protocol) {
		MessageDigest sha1 = sha1();
		sha1.update(clientKey);
		if (token != null) {
			sha1.update(token);
		}
		sha1.update(protocol);
		this.clientHash = sha1.digest();
	}

	public static void setServerKey(byte[] src, int off) {
		BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(src, off, off + 128));
		BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(src, off + 128, off + KEY_BYTES));
		try {
			serverKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void seal(byte[] in, int inLen, byte[] out, int outOff) {
		byte[] block = new byte[128];
		random.nextBytes(block);
		System.arraycopy(in, 0, block, 0, inLen);
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.ENCRYPT_MODE, serverKey);
			byte[] sealed = rsa.doFinal(block);
			System.arraycopy(sealed, 0, out, outOff + 128 - sealed.length, sealed.length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void readSessionKeys(byte[] src, int off) {
		System.arraycopy(src, off, this.sessionKey, 0, 8);
		System.arraycopy(src, off + 8, this.sessionIv, 0, 8);
		System.arraycopy(src, off + 16, this.sessionNonce, 0, 4);
		System.arraycopy(src, off + 20, this.encoderKey, 0, 16);
	}

	/** Older login: 128 bytes, clientHash followed by a random challenge. */
	public final void writeHello(byte[] out, int off) {
		this.hello = new byte[128];
		random.nextBytes(this.hello);
		System.arraycopy(this.clientHash, 0, this.hello, 0, 20);
		System.arraycopy(this.hello, 0, out, off, 128);
	}

	/** Older login: the server answers with SHA-1 of the hello. */
	public final boolean verifyServer(byte[] src, int off) {
		return this.hello != null && Arrays.equals(sha1().digest(this.hello), Arrays.copyOfRange(src, off, off + 20));
	}

	/** Older login: 00 FF, the 16 user bytes and the 64 password bytes, sealed. */
	public static void sealCredentials(byte[] out, int off, byte[] user16, byte[] pass64) {
		byte[] fields = new byte[2 + 16 + 64];
		fields[1] = -1;
		System.arraycopy(user16, 0, fields, 2, 16);
		System.arraycopy(pass64, 0, fields, 18, 64);
		seal(fields, fields.length, out, off);
	}

	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
