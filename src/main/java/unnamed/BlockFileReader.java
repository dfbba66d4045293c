/*
 * Serves a local file as read-only 2048-byte blocks. sendCommand opens the file and returns its
 * length, and a successful call is needed before getBlock or readBlock, which fill and return one
 * shared buffer. reset closes the file. The other interface methods return false or 0, or do
 * nothing.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class BlockFileReader implements DeviceIo {

    /** file to read */
    private RandomAccessFile file;

    /** read buffer for the file */
    private byte[] blockBuffer = new byte[2048];

    /** file length */
    private long fileLength;

    /** last block accessed */
    private int currentBlock;

    /**
     * Open the file for reading
     * @return the file length, or -2 if the file cannot be opened
     */
    public final long sendCommand(final FatVolume volume, final String pathInDevice, final int flags) {
        try {
            file = new RandomAccessFile(pathInDevice, "r");
            fileLength = file.length();
            // Starting at -100 forces a seek on the first read: for block 0, -100 + 1 = -99, which
            // is not 0. A block number left over from an earlier file therefore cannot skip the
            // seek.
            currentBlock = -100;
            return fileLength;
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }
        // Reached when opening the file or reading its length fails.
        return -2;
    }

    public final boolean isReady() {
        return false;
    }

    public final boolean isAvailable(final int block) {
        return false;
    }

    public final void setActive(final boolean active) {
    }

    public final void reset() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
        file = null;
    }

    public final int flush() {
        return 0;
    }

    public final byte[] getBlock(final int block) {
        return readBlock(block);
    }

    public final int fetchBlock(final int block, final byte[] dataBuffer, final int offset) {
        return 0;
    }

    public final void readBlockInto(final int block, final byte[] data, final int offset) {
    }

    public final int sendBlock(final int size, final byte[] data, final int offset) {
        return 0;
    }

    public final int receiveBlock(final int size, final byte[] data, final int offset) {
        return 0;
    }

    public final boolean isWritable() {
        return false;
    }

    public final void setData(final byte[] data) {
    }

    public final void setBytes(final byte[] data, final int size) {
    }

    /**
     * Read a real block from file
     * @param block the block to read, start at 0
     * @return the block buffer
     */
    public final byte[] readBlock(final int block) {
        try {
            // Reading the block right after the previous one skips the seek, because readFully
            // left the pointer at its start. Block 3 seeks to 3 << 11 = 6144.
            if (currentBlock + 1 != block) {
                file.seek((long) block << 11);
            }
            currentBlock = block;
            file.readFully(blockBuffer);
        } catch (IOException e) {
        }
        // The same array comes back on every call and is overwritten by the next read. An
        // IOException is swallowed and the buffer is returned as it stands.
        return blockBuffer;
    }
}
