/*
 * Holds a 2048-bit two's-complement integer in 64 ints, most significant word at index 0, and
 * changes it in place by clearing, loading, random filling, negation, absolute value and one-bit
 * left shifts.
 */
package unnamed;

public final class BigNumber
{
	int[] words;

	public BigNumber() {
		this.words = new int[64];
	}

	final boolean isNegative() {
		return 0 > this.words[0];
	}

	/**
	 * Zeroes the upper 33 words and fills only the lower 31 at random, so word 0 stays zero and
	 * the result is never negative.
	 */
	final void randomize() {
		for (int i = 0; i < 33; ++i) {
			this.words[i] = 0;
		}
		for (int i = 33; i < 64; ++i) {
			this.words[i] = (int)(65536.0 * Math.random() * 65536.0 * Math.random());
		}
	}

	/**
	 * Right-aligns the first n entries of array in the last n words and zeroes the words above
	 * them.
	 */
	final void setFromArray(final int[] array, final int n) {
		int n2 = 0;
		for (int i = 0; i < 64 - n; ++i) {
			this.words[i] = 0;
		}
		for (int k = 64 - n; k < 64; ++k) {
			this.words[k] = array[n2++];
		}
	}

	final void clear() {
		for (int i = 0; i < 64; ++i) {
			this.words[i] = 0;
		}
	}

	/**
	 * Two's complement: every word is inverted, then one is added at index 63, carrying toward
	 * index 0 only while a word wraps to zero.
	 */
	final void negate() {
		int n = 64;
		for (int i = 0; i < 64; ++i) {
			this.words[i] = ~this.words[i];
		}
		int n2 = 1;
		while (n2 == 1 && n > 0) {
			final int[] array = this.words;
			final int n3 = --n;
			final int n4 = array[n3] + n2;
			array[n3] = n4;
			n2 = ((0 == n4) ? 1 : 0);
		}
	}

	final void abs() {
		if (this.isNegative()) {
			this.negate();
		}
	}

	/**
	 * Shifts the whole number left one bit from index 63 upward, ORing the carry-in n into the
	 * lowest bit, and returns the top bit shifted out.
	 */
	final int shiftLeft(int n) {
		int n2 = 64;
		while (--n2 >= 0) {
			final int n3 = (0 > this.words[n2]) ? 1 : 0;
			this.words[n2] = (this.words[n2] << 1 | n);
			n = n3;
		}
		return n;
	}
}
