/*
 * Builds binary frames and writes them to the device connection held in link: the handshake,
 * session checks, file info, status and data messages, and text and command messages. Frames start
 * with a two-byte outer length of the bytes after it, its high bits ORed with 208, then a
 * big-endian inner length two smaller and an opcode byte. File exchange is keyed by the 16-bit
 * value in the first two bytes of an object id: processOpenRequest puts an opened file or the
 * image catalog into openFiles for sendOpenFile and streamOpenFile to read, and promptSaveFile
 * puts an output stream into streams for writeFileData to fill. Both Swing dialogs share
 * lastDirectory.
 */
package unnamed;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class FileTransfer {
    /**
     * Holds the device connection every frame is written to, and the session map that openSession
     * and releaseSessions keep.
     */
    ConnectionHolder link;
    /**
     * Copied into the handshake right after its opcode; this and extraInfo must be set before
     * sendHandshake.
     */
    byte[] timeZoneInfo;
    byte[] extraInfo;
    /**
     * Cleared by sendHandshake just before the handshake goes out.
     */
    boolean busy;
    short counter;
    /**
     * Maps the 16-bit id of an object id to what processOpenRequest opened: a RandomAccessFile, or
     * the catalog for disk images.
     */
    HashMap openFiles;
    /**
     * Maps the 16-bit id to the FileOutputStream promptSaveFile opened; writeFileData removes the
     * entry when the last piece arrives or a write fails.
     */
    HashMap streams;
    /**
     * Start folder for both file dialogs, updated to the chosen folder or to the chosen file's
     * parent.
     */
    private String lastDirectory = ".";
    /**
     * Takes image operations in processOpenRequest; a negative result from submit counts as
     * failure, and getEntry looks the mount up by id.
     */
    StreamChannel catalog;
    DynamicStreamBuffer streamBuffer = new DynamicStreamBuffer();
    /**
     * Rasterizes glyphs for sendEncodedText.
     */
    PixelFontRenderer textCodec = new PixelFontRenderer();


    public FileTransfer() {
        this.openFiles = new LinkedHashMap();
        this.streams = new LinkedHashMap();
        this.catalog = new StreamChannel();
    }


    /**
     * Writes each byte as two lowercase hex digits, zero-padded, so {0x0A, 0xFF} gives "0aff"; an
     * index past the array ends the loop and returns the digits built so far.
     */
    private static String toHex(byte[] data, int offset, int length) {
        String result = "";

        try {
            for (int i = 0; i < length; ++i) {
                int value = data[i] & 255;
                String hex;
                if ((hex = Integer.toHexString(value)).length() == 1) {
                    hex = "0" + hex;
                }
                result = result + hex;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return result;
    }

    /**
     * Gives the connectionMap key for a session key; null gives an empty string.
     */
    public static Object bytesToHex(byte[] data) {
        return data == null ? new String("") : toHex(data, 0, data.length);
    }

    /**
     * Reads the first two bytes big-endian; the mask drops the sign extension of data[0], so
     * {0xFF, 0xFE} gives 65534 and {0x01, 0x02} gives 258.
     */
    public static int readUnsignedShort(byte[] data) {
        int value = data[0] << 8 | data[1] & 255;
        value &= 0xFFFF;
        return value;
    }

    /**
     * Reads four bytes big-endian from offset; each mask keeps only its byte's slot, so
     * sign-extended bytes don't spill into the others.
     */
    public static int readInt(byte[] data, int offset) {
        int value = data[offset] << 24 & -16777216 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
        return value;
    }


    /**
     * Every byte after the first two is counted in payloadLen: 2 inner-length bytes, opcode 32,
     * the time zone, the extra bytes, 4 seconds, 1 revision and 4 version bytes.
     */
    final void sendHandshake() {
        int payloadLen = this.timeZoneInfo.length + this.extraInfo.length + 4 + 3 + 1 + 4;
        byte[] buffer = new byte[payloadLen + 10];
        int pos = 0;
        buffer[pos++] = (byte) payloadLen;
        // The second byte keeps only bits 8 and 9 of the length, ORed with 208; larger lengths
        // lose their upper bits.
        buffer[pos++] = (byte) (payloadLen >> 8 & 3);
        buffer[1] |= (byte) 208;
        buffer[pos++] = (byte) (payloadLen - 2 >> 8);
        buffer[pos++] = (byte) (payloadLen - 2);
        buffer[pos++] = 32;
        System.arraycopy(this.timeZoneInfo, 0, buffer, pos, this.timeZoneInfo.length);
        pos += this.timeZoneInfo.length;
        System.arraycopy(this.extraInfo, 0, buffer, pos, this.extraInfo.length);
        pos += this.extraInfo.length;
        long timestamp = System.currentTimeMillis();
        // Seconds since the epoch; only the low 32 bits go out, highest byte first.
        timestamp /= 1000L;
        buffer[pos++] = (byte) ((int) (timestamp >> 24 & 255L));
        buffer[pos++] = (byte) ((int) (timestamp >> 16 & 255L));
        buffer[pos++] = (byte) ((int) (timestamp >> 8 & 255L));
        buffer[pos++] = (byte) ((int) (timestamp & 255L));
        buffer[pos++] = (byte) ResourceCache.getInstance().savedRevision;
        ByteWriter.writeInt(ResourceCache.getInstance().version, buffer, pos);
        pos += 4;
        this.busy = false;
        this.link.connection.writeAll(buffer, pos);
    }

    /**
     * Sends the 38-byte opcode-38 frame with the first 32 bytes of key and a flag: 1 for a session
     * that opened, 0 for one that failed or was released. Outer length 36 and inner length 34
     * count the bytes after each.
     */
    final void sendCheck(byte[] key, byte flag) {
        byte[] buffer = new byte[46];
        int pos = 0;
        buffer[pos++] = 36;
        buffer[pos++] = 0;
        buffer[1] |= (byte) 208;
        buffer[pos++] = 0;
        buffer[pos++] = 34;
        buffer[pos++] = 38;
        System.arraycopy(key, 0, buffer, pos, 32);
        pos += 32;
        buffer[pos++] = flag;
        this.link.connection.writeAll(buffer, pos);
    }

    /**
     * Releases every session in connectionMap except the first in iteration order, sending check 0
     * for each.
     */
    private void releaseSessions() {
        if (this.link.connectionMap.size() > 1) {
            // The array is rebuilt on each pass; after a removal i steps back so the entry that
            // shifted into slot i is not skipped.
            for (int i = 1; i < this.link.connectionMap.size(); ++i) {
                EncryptedProtocolSocket socket;
                if ((socket = (EncryptedProtocolSocket) this.link.connectionMap.values().toArray()[i]) != null) {
                    this.sendCheck(socket.getKey(), (byte) 0);
                    this.link.release(socket);
                    // released sessions leave the map, so a later call does not report them again
                    this.link.connectionMap.values().remove(socket);
                    --i;
                }
            }

        }
    }

    /**
     * Connects to the IPv4 address packed in ip, highest byte first, and makes the new socket both
     * primary and secondary connection. encSeed must hold at least 20 bytes: 8 seed, 8 nonce and 4
     * counter bytes for the CounterCipher. Returns 0 after check 1, or -1 after check 0 when an
     * IOException occurs.
     */
    final int openSession(int ip, int port, byte[] key, byte[] encSeed, byte[] payload, byte[] sessionKey) {
        EncryptedProtocolSocket socket = new EncryptedProtocolSocket();
        // The unsigned shift keeps the top octet in 0-255.
        int o1 = ip >>> 24;
        int o2 = ip >> 16 & 255;
        int o3 = ip >> 8 & 255;
        int o4 = ip & 255;
        byte[] seed = new byte[8];
        byte[] nonce = new byte[8];
        byte[] ctr = new byte[4];
        System.arraycopy(encSeed, 0, seed, 0, 8);
        System.arraycopy(encSeed, 8, nonce, 0, 8);
        System.arraycopy(encSeed, 16, ctr, 0, 4);
        String host = new StringBuffer().append(o1)
                .append('.')
                .append(o2)
                .append('.')
                .append(o3)
                .append('.')
                .append(o4)
                .toString();

        try {
            // Older sessions are released before connecting, so check 0 goes out for them even if
            // this connect fails.
            this.releaseSessions();
            socket.connect(host, port, false);
            CounterCipher cipher = new CounterCipher(seed, nonce, ctr);
            PacketCodec codec;
            (codec = new PacketCodec()).configure(1, payload, 2, null);
            socket.setCodecs(codec, cipher);
            // First message: a two-byte length, low byte first, then sessionKey and key; keys of
            // 16 and 32 bytes give length 48 and a 50-byte write.
            byte[] packet = new byte[2 + sessionKey.length + key.length];
            int sz = sessionKey.length + key.length;
            packet[0] = (byte) sz;
            packet[1] = (byte) (sz >> 8);
            System.arraycopy(sessionKey, 0, packet, 2, sessionKey.length);
            System.arraycopy(key, 0, packet, 2 + sessionKey.length, key.length);
            socket.writeAll(packet, sz + 2);
            this.link.setSecondaryConnection(socket);
            this.link.setPrimaryConnection(socket);
            socket.setKey(key);
            // Registered under the hex of key, where releaseSessions finds it on the next
            // openSession.
            this.link.connectionMap.put(bytesToHex(key), socket);
            this.sendCheck(key, (byte) 1);
            return 0;
        } catch (IOException ignored) {
            this.sendCheck(key, (byte) 0);
            return -1;
        }
    }

    /**
     * Frames one data block: opcode, the two tag bytes, the last flag and len bytes from src. For
     * len 1024 and opcode 50, total is 1030 and 1032 bytes are written.
     */
    final void sendDataBlock(int opcode, byte[] tag, byte[] src, int srcPos, int len, byte isLast) {
        int total = len + 6;
        byte[] packet = new byte[total + 10];
        int pos = 0;
        // opcode 53 carries one extra zero byte after the tag
        if (opcode == 53) {
            ++total;
        }
        packet[pos++] = (byte) total;
        packet[pos++] = (byte) (total >> 8 & 7);
        packet[1] |= (byte) 208;
        packet[pos++] = (byte) (total - 2 >> 8);
        packet[pos++] = (byte) (total - 2);
        packet[pos++] = (byte) opcode;
        packet[pos++] = tag[0];
        packet[pos++] = tag[1];
        if (opcode == 53) {
            packet[pos++] = 0;
        }

        packet[pos++] = isLast;
        // A len of 0 sends a block with no data.
        if (len > 0) {
            System.arraycopy(src, srcPos, packet, pos, len);
        }

        pos += len;
        this.link.connection.writeAll(packet, pos);
    }

    /**
     * A totalLen of -1 sends the 9-byte opcode-181 failure frame; otherwise data is cut into
     * opcode-53 blocks of up to 1024 bytes, so 2500 bytes go out as 1024, 1024 and 452 with the
     * last flag on the third. A totalLen of 0 sends nothing.
     */
    final void sendFileChunks(byte[] objectId, byte[] data, int totalLen) {
        if (totalLen == -1) {
            byte[] errPkt = new byte[17];
            int idx = 0;
            errPkt[idx++] = 7;
            errPkt[idx++] = 0;
            errPkt[1] |= (byte) 208;
            errPkt[idx++] = 0;
            errPkt[idx++] = 5;
            errPkt[idx++] = (byte) 181;
            errPkt[idx++] = objectId[0];
            errPkt[idx++] = objectId[1];
            errPkt[idx++] = 1;
            errPkt[idx++] = 1;
            this.link.connection.writeAll(errPkt, idx);
        } else {
            int offset = 0;
            long milestone = System.currentTimeMillis();

            while (offset < totalLen) {
                int chunkSize = totalLen - offset > 1024 ? 1024 : totalLen - offset;
                byte isLast = (byte) (offset + chunkSize == totalLen ? 1 : 0);
                this.sendDataBlock(53, objectId, data, offset, chunkSize, isLast);
                offset += chunkSize;
                long elapsed = System.currentTimeMillis() - milestone;
                // After each 500 ms of sending, the loop pauses 5 ms.
                if (elapsed >= 500L) {
                    ClientApplet.sleepMillis(5);
                    milestone = System.currentTimeMillis();
                }
            }
        }

    }

    /**
     * Answers an open request with opcode 176. A nonzero status sends only the 8-byte frame with
     * the status; status 0 adds the 4-byte type, a 16-bit field, a 64-bit field as two big-endian
     * halves, and the label in the platform's default charset.
     */
    private void sendFileInfo(byte[] objectId, int status, int type, int sizeLow, long sizeHigh, String label) {
        int total;
        int idx;
        byte[] nameBytes;
        if (status != 0) {
            byte[] errPkt = new byte[16];
            idx = 0;
            errPkt[idx++] = 6;
            errPkt[idx++] = 0;
            errPkt[1] |= (byte) 208;
            errPkt[idx++] = 0;
            errPkt[idx++] = 4;
            errPkt[idx++] = (byte) 176;
            errPkt[idx++] = objectId[0];
            errPkt[idx++] = objectId[1];
            errPkt[idx++] = (byte) status;
            this.link.connection.writeAll(errPkt, 8);
        } else {
            nameBytes = label.getBytes();
            // total counts the 20 fixed bytes after the outer length plus the name.
            total = 16 + 4 + nameBytes.length;
            byte[] packet = new byte[total + 10];
            idx = 0;
            packet[idx++] = (byte) total;
            packet[idx++] = (byte) (total >> 8 & 3);
            packet[1] |= (byte) 208;
            packet[idx++] = (byte) (total - 2 >> 8);
            packet[idx++] = (byte) (total - 2);
            packet[idx++] = (byte) 176;
            packet[idx++] = objectId[0];
            packet[idx++] = objectId[1];
            packet[idx++] = (byte) status;
            packet[idx++] = (byte) (type >>> 24);
            packet[idx++] = (byte) (type >> 16);
            packet[idx++] = (byte) (type >> 8);
            packet[idx++] = (byte) type;
            packet[idx++] = (byte) (sizeLow >> 8);
            packet[idx++] = (byte) sizeLow;
            // sizeLow is reused to hold the high, then the low, 32 bits of sizeHigh; 3000 gives
            // the bytes 00 00 00 00 00 00 0B B8.
            sizeLow = (int) (sizeHigh >> 32);
            packet[idx++] = (byte) (sizeLow >>> 24);
            packet[idx++] = (byte) (sizeLow >> 16);
            packet[idx++] = (byte) (sizeLow >> 8);
            packet[idx++] = (byte) sizeLow;
            sizeLow = (int) sizeHigh;
            packet[idx++] = (byte) (sizeLow >>> 24);
            packet[idx++] = (byte) (sizeLow >> 16);
            packet[idx++] = (byte) (sizeLow >> 8);
            packet[idx++] = (byte) sizeLow;
            System.arraycopy(label.getBytes(), 0, packet, idx, nameBytes.length);
            idx += nameBytes.length;
            this.link.connection.writeAll(packet, idx);
        }

    }

    /**
     * Sends the 8-byte opcode-177 reply to a save request: 0 when the output stream opened, 1 on
     * cancel, refusal to replace, or failure.
     */
    private void sendStatus(byte[] objectId, int errorCode) {
        byte[] errPkt = new byte[16];
        int idx = 0;
        errPkt[idx++] = 6;
        errPkt[idx++] = 0;
        errPkt[1] |= (byte) 208;
        errPkt[idx++] = 0;
        errPkt[idx++] = 4;
        errPkt[idx++] = (byte) 177;
        errPkt[idx++] = objectId[0];
        errPkt[idx++] = objectId[1];
        errPkt[idx++] = (byte) errorCode;
        this.link.connection.writeAll(errPkt, 8);
    }


    /**
     * Asks where to save, opens a FileOutputStream there under the id's 16-bit value and answers
     * status 0; cancel, declining to replace, or an exception while opening answers 1 and keeps
     * nothing open.
     */
    final void promptSaveFile(byte[] objectId, String defaultName) {
        JFileChooser saveDialog;
        (saveDialog = new JFileChooser()).setCurrentDirectory(new File(this.lastDirectory));
        JFrame mainFrame = null;
        if (ClientWindow.getInstance() != null) {
            mainFrame = ClientWindow.getInstance().getFrame();
        }

        saveDialog.setSelectedFile(new File(defaultName));
        // 0 is JFileChooser.APPROVE_OPTION.
        if (saveDialog.showSaveDialog(mainFrame) != 0) {
            this.sendStatus(objectId, 1);
        } else {
            File outFile;
            if ((outFile = saveDialog.getSelectedFile()).exists()) {
                Object[] options = new Object[]{"YES", "NO"};
                // Warning dialog with no preset buttons. "NO" is preselected, so pressing Enter
                // keeps the existing file; only "YES" replaces it (closing the dialog or Escape
                // keeps it too).
                JOptionPane optionPane = new JOptionPane(outFile.toString() + " already exists.\n" + "Do you want to replace it?", 2, -1, null, options, options[1]);
                JDialog confirmDialog;
                (confirmDialog = optionPane.createDialog(mainFrame, "Warning")).show();
                Object validatedOption;
                if (!"YES".equals(validatedOption = optionPane.getValue())) {
                    this.sendStatus(objectId, 1);
                    return;
                }
            }

            String selPath = saveDialog.getSelectedFile().getPath();
            if (saveDialog.getSelectedFile().isDirectory()) {
                this.lastDirectory = selPath;
            } else {
                this.lastDirectory = saveDialog.getSelectedFile().getParent();
            }

            try {
                File outputFile = new File(selPath);
                // Opening truncates an existing file, hence the replace prompt above.
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                int streamId = readUnsignedShort(objectId);
                this.streams.put(new Integer(streamId), outputStream);
                this.sendStatus(objectId, 0);
            } catch (Exception e) {
                this.sendStatus(objectId, 1);
            }

        }
    }

    /**
     * Writes a piece of the file the device sends into the stream promptSaveFile opened for
     * objectId. The last piece closes the stream; a failed write closes it and answers 177 with 1.
     */
    final void writeFileData(byte[] objectId, byte[] data, int offset, int len, boolean last) {
        Integer streamId = new Integer(readUnsignedShort(objectId));
        FileOutputStream outputStream = (FileOutputStream) this.streams.get(streamId);
        // Pieces for an id with no open stream, such as after the last piece or a failed write,
        // are dropped without a reply.
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(data, offset, len);
            if (last) {
                this.streams.remove(streamId);
                outputStream.close();
            }
        } catch (IOException e) {
            this.streams.remove(streamId);
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            this.sendStatus(objectId, 1);
        }
    }

    /**
     * Sends the whole file processOpenRequest opened for objectId as opcode-53 chunks, or the
     * opcode-181 failure frame when no file is open under that id or it cannot be read.
     */
    final void sendOpenFile(byte[] objectId) {
        byte[] data = null;
        Object open = this.openFiles.get(new Integer(readUnsignedShort(objectId)));
        // Disk images are stored as the catalog, not a RandomAccessFile, so they get the failure
        // frame here.
        if (open instanceof RandomAccessFile) {
            try {
                RandomAccessFile file = (RandomAccessFile) open;
                // The whole file is read into memory, its length cast to int; an empty file gives
                // a zero length, for which sendFileChunks sends nothing.
                data = new byte[(int) file.length()];
                file.seek(0L);
                file.readFully(data);
            } catch (IOException e) {
                data = null;
            }
        }
        this.sendFileChunks(objectId, data, data == null ? -1 : data.length);
    }

    /**
     * Streams the file opened for objectId as opcode-50 blocks on a ChunkSender thread, or sends
     * the opcode-181 failure frame when no file is open under that id.
     */
    final void streamOpenFile(byte[] objectId) {
        Object open = this.openFiles.get(new Integer(readUnsignedShort(objectId)));
        if (open instanceof RandomAccessFile) {
            // Returns at once; the blocks go out from the new thread.
            new ChunkSender(this, (RandomAccessFile) open, objectId).start();
        } else {
            this.sendFileChunks(objectId, null, -1);
        }
    }

    /**
     * Accepts files up to 10 MiB whose first two bytes read from raf's position are '9' and '0'.
     * raf is fresh in processOpenRequest, so this is the file start; the read moves the pointer,
     * and sendOpenFile and ChunkSender both seek to 0 first. A short file leaves zero bytes in
     * header and fails.
     */
    private static boolean hasMagic90(File file, RandomAccessFile raf) {
        boolean result = true;
        try {
            if (file.length() > 10485760L) {
                result = false;
            } else {
                byte[] header = new byte[2];
                raf.read(header);
                if (header[0] != '9' || header[1] != '0') {
                    result = false;
                }
            }
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Same test as hasMagic90 with the four bytes 'C', 'F', 'G', '0' (48 is '0').
     */
    private static boolean hasMagicCFG0(File file, RandomAccessFile raf) {
        boolean result = true;
        try {
            if (file.length() > 10485760L) {
                result = false;
            } else {
                byte[] header = new byte[4];
                raf.read(header);
                if (header[0] != 'C' || header[1] != 'F' || header[2] != 'G' || header[3] != 48) {
                    result = false;
                }
            }
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    /**
     * Shows an open dialog and returns the chosen path, or null when it is not approved. Selection
     * mode 2 allows files and directories; kind 2 with mode 2 allows only directories, and kind 2
     * with mode 1 filters with IsoFileFilter.
     */
    final String chooseFile(Component parent, int kind, int mode) {
        String result = null;
        JFileChooser fc;
        (fc = new JFileChooser()).setCurrentDirectory(new File(this.lastDirectory));
        String dialogTitle = "Choose file: ";
        fc.setFileSelectionMode(2);
        fc.resetChoosableFileFilters();
        if (kind == 2) {
            if (mode == 2) {
                fc.setFileSelectionMode(1);
                dialogTitle = "Choose directory:";
            } else if (mode == 1) {
                fc.setFileFilter(new IsoFileFilter());
            }
        }

        if (fc.showDialog(parent, dialogTitle) == 0) {
            if (fc.getSelectedFile().isDirectory()) {
                this.lastDirectory = fc.getSelectedFile().getPath();
            } else {
                this.lastDirectory = fc.getSelectedFile().getParent();
            }

            result = fc.getSelectedFile().getPath();
        }

        return result;
    }

    /**
     * Lets the user pick a file for the device and answers with sendFileInfo: status 0 with
     * details when it opened, status 1 otherwise. Type 2 goes through the image catalog; other
     * types open the file read-only, types 1 and 3 are checked for their header, and any other
     * type is accepted.
     */
    final void processOpenRequest(byte[] objectId, byte fileType, int openMode) {
        boolean valid = true;
        RandomAccessFile chosenFile = null;
        JFrame mainFrame = null;
        if (ClientWindow.getInstance() != null) {
            mainFrame = ClientWindow.getInstance().getFrame();
        }

        String selPath;
        if ((selPath = this.chooseFile(mainFrame, fileType, openMode)) != null) {
            try {
                int size = 0;
                File selectedFile = new File(selPath);
                int streamId;
                // Image path: openMode 2 submits the chosen directory path with method 5 and size
                // 0; openMode 1 submits the name with method 2 for paths ending in "img" in any
                // case, else 7.
                if (fileType == 2) {
                    valid = false;
                    streamId = readUnsignedShort(objectId);
                    ImageOperation imageOperation = new ImageOperation();
                    imageOperation.setFileId(streamId);
                    if (openMode == 2) {
                        imageOperation.setSize(0);
                        imageOperation.setMethod(5);
                        imageOperation.setPath(selPath);
                    } else if (openMode == 1) {
                        if (selPath.toLowerCase().endsWith("img")) {
                            imageOperation.setMethod(2);
                        } else {
                            imageOperation.setMethod(7);
                        }

                        imageOperation.setImageName(selPath);
                    }

                    // valid stays false unless submit succeeds and getEntry finds the id, so a
                    // missing entry also brings up the format error dialog.
                    if ((size = this.catalog.submit(imageOperation)) < 0) {
                        valid = false;
                    } else {
                        DiskImageMount mount;
                        if ((mount = this.catalog.getEntry(streamId)) != null) {
                            // For images, the 16-bit size field carries the layout flags and the
                            // 64-bit field carries the size.
                            this.sendFileInfo(objectId, 0, openMode, mount.getLayout().reservedSectors, imageOperation.getSize(), selectedFile.getName());
                            this.openFiles.put(new Integer(streamId), this.catalog);
                            valid = true;
                        }
                    }
                } else {
                    // The length is cast to int before being sent as the 64-bit size field.
                    int fileLength = (int) (chosenFile = new RandomAccessFile(selectedFile, "r")).length();
                    if (fileType == 1) {
                        valid = hasMagic90(selectedFile, chosenFile);
                    } else if (fileType == 3) {
                        valid = hasMagicCFG0(selectedFile, chosenFile);
                    }

                    if (valid) {
                        this.sendFileInfo(objectId, 0, openMode, 0, fileLength, selectedFile.getName());
                        streamId = readUnsignedShort(objectId);
                        this.openFiles.put(new Integer(streamId), chosenFile);
                    }
                }

                // The failure reply follows the modal dialog, so it waits until the user closes
                // it.
                if (!valid) {
                    Object[] options = new Object[]{"OK"};
                    JOptionPane optionPane = new JOptionPane(selectedFile.toString() + " format error.\n", 0, -1, null, options, options[0]);
                    JDialog errorDialog;
                    (errorDialog = optionPane.createDialog(mainFrame, "Error")).show();
                    if (chosenFile != null) {
                        chosenFile.close();
                    }

                    this.sendFileInfo(objectId, 1, openMode, 0, 0L, "");
                }
            } catch (Exception e) {
                // Any exception, such as one opening the file, answers status 1.
                this.sendFileInfo(objectId, 1, openMode, 0, 0L, "");
            }

        } else {
            // A cancelled dialog answers status 1 with type 0 rather than openMode.
            this.sendFileInfo(objectId, 1, 0, 0, 0L, "");
        }
    }

    /**
     * Reused by every sendRaw call for the two-byte prefix.
     */
    private byte[] lengthBuffer = new byte[2];
    byte[] buffer;

    /**
     * Writes the outer two-byte length prefix for len, then the bytes themselves. Only bits 0-9 of
     * len fit, so pieces must stay under 1024 bytes; the 1000-byte pieces of sendEncodedText do.
     */
    final void sendRaw(byte[] data, int offset, int len) {
        this.lengthBuffer[0] = (byte) len;
        this.lengthBuffer[1] = (byte) (len >> 8 & 3);
        this.lengthBuffer[1] |= (byte) 208;
        this.link.connection.writeAll(this.lengthBuffer, 2);
        this.link.connection.writeBytes(data, offset, len);
    }

    /**
     * Sends an opcode-43 frame through sendRaw: inner length, opcode, confirm flag, targetId at
     * bytes 4-7, then payload from byte 8. With payloadLen 10, total is 18, the inner length 16
     * and sendRaw's length 18.
     */
    final void sendCommand(boolean confirm, int targetId, byte[] payload, int payloadLen) {
        int total = payloadLen + 8;
        byte[] packet = new byte[total + 10];
        int pos = 0;
        packet[pos++] = (byte) (total - 2 >> 8);
        packet[pos++] = (byte) (total - 2);
        packet[pos++] = 43;
        if (confirm) {
            packet[pos] = 1;
        } else {
            packet[pos] = 0;
        }
        pos++;

        ByteWriter.writeInt(targetId, packet, 4);
        pos += 4;
        if (payloadLen > 0) {
            System.arraycopy(payload, 0, packet, 8, payloadLen);
            pos = payloadLen + 8;
        }

        this.sendRaw(packet, 0, pos);
    }

    /**
     * Reads rawInput as two-byte big-endian characters, skips those whose first byte is 0 or that
     * have no glyph, and for each kept one writes the character, the bytes 13 and 0, and two
     * rasterized parts from textCodec. The result goes out as one opcode-44 frame whose inner
     * length spans all of it, cut into sendRaw pieces of at most 1000 bytes.
     */
    public final void sendEncodedText(byte[] rawInput, int offset, int byteCount) {
        byte[] temp = new byte[byteCount * 100];
        int byteOffset = 0;

        for (int i = offset; i < byteCount + offset; i += 2) {
            if (rawInput[i] != 0) {
                char ch = (char) ((char) (rawInput[i] << 8 & '\uff00') | rawInput[i + 1] & 255);
                char mask0x7F = ch;
                // When the first byte is 241, the value passed to the rasterizer is the second
                // byte moved into the high byte; otherwise it is the character itself.
                if ((rawInput[i] & 255) == 241) {
                    mask0x7F = (char) (rawInput[i + 1] << 8);
                }

                int glyphIndex = 0;
                int unsignedByte = ch >> 8 & 255;
                // A first byte of 2 skips the glyph lookup and keeps the character.
                if (unsignedByte != 0 && unsignedByte != 2) {
                    glyphIndex = PixelFontRenderer.findGlyphIndex(ch);
                }

                // characters without a glyph are skipped
                if (glyphIndex != -1) {
                    ByteWriter.writeChar(ch, temp, byteOffset);
                    byteOffset += 2;
                    temp[byteOffset++] = 13;
                    temp[byteOffset++] = 0;
                    int lower = this.textCodec.rasterizeChar(1, temp, byteOffset, mask0x7F);
                    // rasterizeChar returns the bytes it wrote; the second part starts right after
                    // the first.
                    byteOffset += lower + this.textCodec.rasterizeChar(2, temp, byteOffset + lower, mask0x7F);
                }
            }
        }

        if (byteOffset > 0) {
            int total = byteOffset + 3;
            byte[] hdr = new byte[total + 10];
            hdr[0] = (byte) (total - 2 >> 8);
            hdr[1] = (byte) (total - 2);
            hdr[2] = 44;
            System.arraycopy(temp, 0, hdr, 3, byteOffset);
            int chunkSize;
            // For 2500 bytes of body, total is 2503 and the pieces are 1000, 1000 and 503, each
            // with its own sendRaw prefix.
            for (int pos = 0; pos < total; pos += chunkSize) {
                chunkSize = total - pos > 1000 ? 1000 : total - pos;
                this.sendRaw(hdr, pos, chunkSize);
            }
        }

    }

    /**
     * Sends a 5-byte opcode-39 frame via sendRaw: inner length 3, opcode, a zero byte and the low
     * byte of commandId.
     */
    public final void sendCommandCode(int commandId) {
        byte[] packet;
        (packet = new byte[15])[0] = 0;
        packet[1] = 3;
        packet[2] = 39;
        packet[3] = 0;
        packet[4] = (byte) commandId;
        this.sendRaw(packet, 0, 5);
    }


}
