/*
 * Encrypts and decrypts data in 8-byte blocks. For each block, a counter block is encrypted under
 * the nonce to give a per-block key in state. The data is then run through the inherited block
 * cipher twice, first under the fixed key and then under that per-block key, and decrypt undoes
 * the two steps in reverse order. Encryption and decryption keep separate counters that both start
 * from the value given to init, so each side must handle its blocks in the same order. work and
 * state are shared scratch arrays, and encrypt is synchronized on the instance.
 */
package unnamed;

public final class CounterCipher extends BlockCipher {
	private byte[] key = new byte[8];
	private byte[] nonce = new byte[8];
	private int counter;
	private int blockCounter;

	public CounterCipher(byte[] key, byte[] keyb, byte[] counterBytes) {
		init(key, keyb, counterBytes);
	}

	public final void init(byte[] keyBytes, byte[] nonceBytes, byte[] counterBytes) {
		for (int i = 0; i < 8; ++i) {
			this.key[i] = keyBytes[i];
			this.nonce[i] = nonceBytes[i];
		}

		// The counter is read low byte first: bytes 01 02 00 00 give 0x0201 = 513.
		this.counter = (counterBytes[0] & 255) | (counterBytes[1] & 255) << 8 | (counterBytes[2] & 255) << 16
				| (counterBytes[3] & 255) << 24;
		this.blockCounter = this.counter;
	}

	private byte[] inBlock = new byte[8];
	private byte[] outBlock = new byte[8];

	public final synchronized int encrypt(byte[] output, int outputOffset, byte[] input, int inputOffset, int length) {
		int blocks = 0;
		// Length is rounded up to whole blocks: 20 bytes gives 3 blocks, and 24 is returned.
		if (length % 8 > 0) {
			blocks = length / 8 + 1;
		} else {
			blocks = length / 8;
		}

		for (int block = 0; block < blocks; ++block) {
			int i;
			for (i = 0; i < 8; ++i) {
				this.inBlock[i] = input[(block << 3) + i + inputOffset];
			}

			byte[] result = this.outBlock;
			byte[] source = this.inBlock;
			CounterCipher cipher = this;

			// counter block: four zero bytes followed by the counter, low byte first
			cipher.work[3] = 0;
			cipher.work[2] = 0;
			cipher.work[1] = 0;
			cipher.work[0] = 0;
			cipher.work[4] = (byte) cipher.counter;
			cipher.work[5] = (byte) (cipher.counter >>> 8);
			cipher.work[6] = (byte) (cipher.counter >>> 16);
			cipher.work[7] = (byte) (cipher.counter >>> 24);
			++cipher.counter;
			// The per-block key lands in state and is used as the key for the second pass at 159.
			setKey(cipher.nonce);
			encryptBlock(cipher.state, cipher.work);

			int j;
			for (j = 0; j < 8; ++j) {
				cipher.work[j] = source[j];
			}

			setKey(cipher.key);
			encryptBlock(result, cipher.work);

			for (j = 0; j < 8; ++j) {
				cipher.work[j] = result[j];
			}

			setKey(cipher.state);
			encryptBlock(result, cipher.work);

			for (i = 0; i < 8; ++i) {
				output[(block << 3) + i + outputOffset] = this.outBlock[i];
			}
		}

		return blocks << 3;
	}


	public final void decrypt(byte[] output, byte[] input, int offset, int length) {
		// Only whole blocks are handled: 20 bytes gives 2 blocks, and the last 4 bytes are not
		// touched.
		int blocks = length / 8;

		for (int block = 0; block < blocks; ++block) {
			int i;
			for (i = 0; i < 8; ++i) {
				this.inBlock[i] = input[(block << 3) + i + offset];
			}

			byte[] result = this.outBlock;
			byte[] source = this.inBlock;
			CounterCipher cipher = this;

			// counter block: four zero bytes followed by the counter, low byte first
			cipher.work[3] = 0;
			cipher.work[2] = 0;
			cipher.work[1] = 0;
			cipher.work[0] = 0;
			cipher.work[4] = (byte) cipher.blockCounter;
			cipher.work[5] = (byte) (cipher.blockCounter >>> 8);
			cipher.work[6] = (byte) (cipher.blockCounter >>> 16);
			cipher.work[7] = (byte) (cipher.blockCounter >>> 24);
			++cipher.blockCounter;
			setKey(cipher.nonce);
			encryptBlock(cipher.state, cipher.work);

			int j;
			for (j = 0; j < 8; ++j) {
				cipher.work[j] = source[j];
			}

			// Reverse order of encrypt: the per-block key is undone first, then the fixed key.
			setKey(cipher.state);
			decryptBlock(result, cipher.work);

			for (j = 0; j < 8; ++j) {
				cipher.work[j] = result[j];
			}

			setKey(cipher.key);
			decryptBlock(result, cipher.work);

			for (i = 0; i < 8; ++i) {
				output[(block << 3) + i] = this.outBlock[i];
			}
		}

	}

	/**
	 * Scratch block that is overwritten three times for each block processed.
	 */
	private byte[] work = new byte[8];

	/**
	 * Per-block key derived from the counter and the nonce.
	 */
	private byte[] state = new byte[8];

}
