/*
 * Byte channel contract: bulk reads and writes of a given length, plus integer reads.
 */
package unnamed;

public abstract interface BlockSource {
    public abstract int read(byte[] data, int len);

    public abstract int write(byte[] data, int len);

    public abstract int readInt();
}
