/*
 * RC4 stream cipher. setKey copies a 256-byte key and runs the key schedule, and it must come
 * before process. process XORs the input with keystream, keeping i, j and the state between calls,
 * so successive calls continue one stream. Encrypting and decrypting are the same operation.
 */
package unnamed;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

public final class Rc4Cipher {
	private byte sBox[] = null;
	private int i = 0;
	private int j = 0;
	private byte key[] = null;

	public final void setKey(byte[] pkey) throws InvalidKeyException {
		if (pkey.length != 256)
			throw new InvalidKeyException();
		key = new byte[pkey.length];
		System.arraycopy(pkey, 0, key, 0, pkey.length);
		initState(key);

	}

	// output is always written from index 0 of the output array
	public final void process(byte input[], int inputOffset, int length, byte output[], int outputOffset) throws ShortBufferException {
		// The output check ignores outputOffset, which fits writing from index 0.
		if (inputOffset + length > input.length)
			throw new ShortBufferException();
		if (length + 0 > output.length)
			throw new ShortBufferException();
		for (int l = 0; l < length; l++) {
			this.i = this.i + 1 & 0xff;
			// The byte is signed, but masking the sum keeps it right: a byte of -3 (253) plus j =
			// 10 gives 7, the same as (253 + 10) % 256.
			this.j = sBox[this.i] + this.j & 0xff;
			byte tmp = sBox[this.i];
			sBox[this.i] = sBox[this.j];
			sBox[this.j] = tmp;
			// Addition binds tighter than &, so the two state bytes are summed and then masked to
			// an index from 0 to 255.
			output[l] = (byte) (input[l + inputOffset] ^ sBox[sBox[this.i] + sBox[this.j] & 0xff]);
		}

	}

	// key scheduling
	private void initState(byte newKey[]) {
		key = newKey;
		i = 0;
		j = 0;
		// Setting a new key reuses the existing state array.
		if (sBox == null)
			sBox = new byte[256];
		for (int i = 0; i < 256; i++)
			sBox[i] = (byte) i;

		int j = 0;
		int k = 0;
		for (int l = 0; l < 256; l++) {
			j = (key[k] & 0xff) + sBox[l] + j & 0xff;
			byte tmp = sBox[l];
			sBox[l] = sBox[j];
			sBox[j] = tmp;
			// The key index wraps around; with the required 256-byte key, k always equals l.
			k = (k + 1) % key.length;
		}

	}
}
