/*
 * Sends an open file from its own thread as opcode-50 blocks built by FileTransfer.sendDataBlock,
 * each holding up to 1024 bytes read from offset 0 of the shared RandomAccessFile; any exception
 * ends the run with the failure frame.
 */
package unnamed;

import java.io.RandomAccessFile;

final class ChunkSender extends Thread {
    private final RandomAccessFile file;
    private final byte[] id;
    private final FileTransfer transfer;

    ChunkSender(FileTransfer transfer, RandomAccessFile file, byte[] id) {
        this.transfer = transfer;
        this.file = file;
        this.id = id;
    }

    public final void run() {
        try {
            this.file.seek(0L);
            byte[] chunk = new byte[1024];
            // The length is read once and cast to int; the block that moves the pointer to it
            // carries the last flag, and an empty file sends no block.
            int length = (int) this.file.length();
            long milestone = System.currentTimeMillis();
            while (this.file.getFilePointer() < length) {
                int read = this.file.read(chunk);
                int isLast;
                if (this.file.getFilePointer() < length) {
                    isLast = 0;
                } else {
                    isLast = 1;
                }
                this.transfer.sendDataBlock(50, this.id, chunk, 0, read, (byte) isLast);
                if (System.currentTimeMillis() - milestone > 300L) {
                    ClientApplet.sleepMillis(5);
                    milestone = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            // the opcode-181 failure frame, as for a file that cannot be read at all
            this.transfer.sendFileChunks(this.id, null, -1);
        }

    }
}
