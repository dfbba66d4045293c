package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on single 64-bit blocks with the current 8-byte key (any 8 bytes are a key: the parity bits
 * are ignored).
 */
public class BlockCipher {
	private final Cipher des;
	private SecretKeySpec key;

	public BlockCipher() {
		try {
			this.des = Cipher.getInstance("DES/ECB/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void setKey(byte[] key8) {
		this.key = new SecretKeySpec(key8, 0, 8, "DES");
	}

	public final void encryptBlock(byte[] out8, byte[] in8) {
		run(Cipher.ENCRYPT_MODE, out8, in8);
	}

	public final void decryptBlock(byte[] out8, byte[] in8) {
		run(Cipher.DECRYPT_MODE, out8, in8);
	}

	private void run(int mode, byte[] out8, byte[] in8) {
		try {
			this.des.init(mode, this.key);
			this.des.doFinal(in8, 0, 8, out8, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
