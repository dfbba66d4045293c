/*
 * Sends and receives protocol packets over a TCP socket, optionally wrapping outgoing ones in RC4,
 * codec, 3DES and DES stages and unwrapping incoming ones. setEncryptionKeys builds the ciphers
 * from one key block and sets which packet types get wrapped. writeBytes picks the stages from the
 * packet type and calls encodePacket; writeFrame and sendKeepAlive build small packets that also
 * go through writeBytes. On the read side, decodePacket reverses the stages and parks the plain
 * bytes with setInputData, and readBytes hands those out before reading more from the socket.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * TCP socket wrapper with optional DES/3DES encryption and
 * packet codec support.
 */
public final class EncryptedProtocolSocket {

    /**
     * Decoded bytes waiting to be read; inputPos and inputEnd bound the unread part, and
     * clearInput drops the reference once it is used up.
     */
    private byte[] inputBuffer = null;
    private int inputPos = 0;
    private int inputEnd = 0;
    private static final byte[] KEEP_ALIVE_FRAME = {4, 0, 0, 0, 0, 0};
    private byte[] outputBuffer = new byte[5120];
    private byte[] recvBuffer = new byte[102400];
    /**
     * Only ever set to zero or increased, by readBytes, which treats 0 - recvOffset as the count
     * still buffered in recvBuffer.
     */
    private int recvOffset;
    private int recvRemaining;
    /**
     * When true, read failures on a socket that was not closed by disconnect throw
     * ArrayBoundsException instead of returning -1.
     */
    private boolean throwOnFailure;

    PacketCodec codec;

    CounterCipher counterCipher;

    private byte[] key = new byte[32];

    private Socket socket = null;
    private BufferedOutputStream output = null;
    private InputStream input = null;

    /**
     * How long, in milliseconds, readBytes keeps polling an input stream that delivers no bytes.
     */
    private int readTimeoutMs = 20;

    private long lastKeepAlive = 0L;

    EncryptedProtocolSocket() {
        this.recvOffset = 0;
        this.recvRemaining = 0;
        this.readTimeoutMs = 20;
    }

    /**
     * Always returns 0; a failure to connect surfaces as the exception from the Socket
     * constructor.
     */
    final int connect(String host, int port, boolean throwOnFailure) throws IOException {
        this.throwOnFailure = throwOnFailure;
        this.socket = new Socket(host, port);
        this.output = new BufferedOutputStream(this.socket.getOutputStream());
        this.input = this.socket.getInputStream();
        return 0;
    }

    final InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    /**
     * Copies into the 32-byte key array; data longer than 32 bytes makes arraycopy throw.
     */
    final void setKey(byte[] data) {
        System.arraycopy(data, 0, this.key, 0, data.length);
    }

    /**
     * Returns the internal array itself, so changes made by the caller show up here.
     */
    final byte[] getKey() {
        return this.key;
    }

    final void setCodecs(PacketCodec pktCodec, CounterCipher cipher) {
        this.codec = pktCodec;
        this.counterCipher = cipher;
    }

    public final void setReadTimeout(int timeout) {
        this.readTimeoutMs = timeout;
    }

    public final void setInputData(byte[] buf, int off, int len) {
        this.inputBuffer = buf;
        this.inputPos = off;
        this.inputEnd = off + len;
    }

    public final void clearInput() {
        this.inputBuffer = null;
        this.inputPos = 0;
        this.inputEnd = 0;
    }

    /**
     * The first call only starts the clock; after that, a keep-alive frame is written once more
     * than 40 seconds have passed since the last one. Returns 0 when nothing is sent, else the
     * result of writeAll.
     */
    public final int sendKeepAlive() {
        int result = 0;
        if (!Config.keepAliveEnabled) {
            return 0;
        }
        if (this.lastKeepAlive == 0L) {
            this.lastKeepAlive = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - this.lastKeepAlive > 40000L) {
            result = writeAll(KEEP_ALIVE_FRAME, KEEP_ALIVE_FRAME.length);
            this.lastKeepAlive = System.currentTimeMillis();
        }
        return result;
    }

    public final byte[] getOutputBuffer() {
        return this.outputBuffer;
    }

    final int getUnreadCount() {
        return 0 - this.recvOffset;
    }

    private long lastSwitchTime = 0L;

    /**
     * Fills buf with len bytes and returns the count that came from recvBuffer and the socket, not
     * counting any taken from inputBuffer. When inputBuffer alone covers the request, it returns
     * 0. Failures return -1 or throw ArrayBoundsException, as the checks below decide.
     */
    public final int readBytes(byte[] buf, int len) {
        int result = 0;
        if (len <= 0) {
            return 0;
        }
        // Bytes taken from inputBuffer come first; the rest follows them in buf.
        int filled = 0;
        try {
            if (this.inputBuffer != null) {
                int copyLen;
                if (this.inputPos + len > this.inputEnd) {
                    copyLen = this.inputEnd - this.inputPos;
                } else {
                    copyLen = len;
                }
                System.arraycopy(this.inputBuffer, this.inputPos, buf, 0, copyLen);
                this.inputPos += copyLen;
                if (this.inputPos == this.inputEnd) {
                    clearInput();
                }
                filled = copyLen;
                len -= copyLen;
                if (len == 0) {
                    return 0;
                }
            }
            if (len > buf.length) {
                // Only logged; the copy below still runs with this length.
                System.out.println(new StringBuffer().append("Error on protcol len:").append(len).toString());
            }
            // With recvOffset at zero, as this branch always leaves it, nothing is copied from
            // recvBuffer and the whole remainder comes from the socket.
            if (0 - this.recvOffset < len) {
                int offset = 0 - this.recvOffset;
                System.arraycopy(this.recvBuffer, this.recvOffset, buf, filled, offset);
                this.recvRemaining = 0;
                this.recvOffset = 0;
                int remaining = len - offset;
                offset += filled;
                int totalRead = 0;
                int emptyCount = 0;
                long startTime = System.currentTimeMillis();
                while (totalRead < remaining) {
                    int bytesRead;
                    if ((bytesRead = this.input.read(buf, offset, remaining - totalRead)) <= 0) {
                        // A zero-byte read keeps polling every 10 ms until readTimeoutMs has
                        // passed since the loop began; end of stream or a closed socket fails at
                        // once. With the default 20 ms, about two empty polls are allowed.
                        if (bytesRead >= 0 && !this.socket.isClosed() &&
                            System.currentTimeMillis() - startTime <= (long) this.readTimeoutMs) {
                            ClientApplet.sleepMillis(10);
                        } else {
                            if (this.throwOnFailure && !this.closed) {
                                throw new ArrayBoundsException();
                            }
                            return -1;
                        }
                    } else {
                        totalRead += bytesRead;
                        offset += bytesRead;
                        // Yields briefly once three chunks have arrived without completing the
                        // request, then starts counting again.
                        if (totalRead < remaining && emptyCount > 2) {
                            ClientApplet.sleepBriefly(0, 1);
                            emptyCount = 0;
                        }
                        emptyCount++;
                    }
                }
                result = len;
            } else {
                System.arraycopy(this.recvBuffer, this.recvOffset, buf, filled, len);
                this.recvOffset += len;
                result = len;
            }
        } catch (Exception e) {
            if (this.throwOnFailure && !this.closed) {
                throw new ArrayBoundsException();
            }
            result = -1;
            // Once the connection is authenticated, a failure throws even when throwOnFailure is
            // off or the socket was closed.
            if (ClientApplet.getInstance().connection.authenticated) {
                throw new ArrayBoundsException();
            }
        }
        return result;
    }

    /**
     * Synchronized so that packets from several threads do not interleave on the stream. Packets
     * with type 4 or 5 in the high nibble of byte 1 get the stages in encMode. Type 0 packets
     * whose bytes 2 and 3 are 0 and CH_MEDIA get the stages in encMask. All others go out as
     * given. Returns the byte count written, or -1 on an IO error.
     */
    public final synchronized int writeBytes(byte[] data, int offset, int len) {
        if (len > 0 && this.encEnabled) {
            // The packet type decides which encryption flags apply
            int flags = data[offset + 1] >> 4;
            int encFlags = 0;
            if (flags == 4 || flags == 5) {
                encFlags = this.encMode;
            } else if (flags == 0 && data[offset + 2] == 0 && data[offset + 3] == ByteWriter.CH_MEDIA) {
                encFlags = this.encMask;
            }
            if (encFlags != 0) {
                // The extra 32 bytes leave room beyond len for the 6-byte header and up to 7 pad
                // bytes.
                byte[] encBuf = new byte[len + 32];
                len = encodePacket(encFlags, data, offset, len, encBuf);
                data = encBuf;
            }
        }
        try {
            this.output.write(data, offset, len);
            this.output.flush();
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    private int burstCount1 = 0;
    private int burstCount2 = 0;

    /**
     * Applies the stages named in flags to len bytes of data and writes a wrapped packet into
     * result. Returns the packet's full length, or 0 if a stage fails. The order is RC4 (bit 3),
     * codec (bit 2), zero padding, 3DES (bit 1) and then DES (bit 0); decodePacket undoes them in
     * reverse.
     */
    private int encodePacket(int flags, byte[] data, int offset, int len, byte[] result) {
        // Bit 31 asks for a random set of flags; each DES mode is used at most seven times per second
        if ((flags & 0x80000000) != 0) {
            Random rnd = new Random();
            // Draws a value from 1 to 14, which sets only bits 0 to 3; the throttling below can
            // still clear bits 0 and 1.
            int rndFlags = rnd.nextInt(14) + 1 & 0x1FFF;
            // Both counters restart once more than a second has passed since the last restart.
            if (System.currentTimeMillis() - this.lastSwitchTime > 1000L) {
                this.lastSwitchTime = System.currentTimeMillis();
                this.burstCount1 = 0;
                this.burstCount2 = 0;
            }
            if ((rndFlags & 2) != 0) {
                if (this.burstCount2 > 6) {
                    rndFlags &= 0xFFFFFFFD;
                } else {
                    this.burstCount2++;
                }
            }
            if ((rndFlags & 1) != 0) {
                if (this.burstCount1 > 6) {
                    rndFlags &= 0xFFFFFFFE;
                } else {
                    this.burstCount1++;
                }
            }
            flags = rndFlags;
        }
        try {
            byte[] buf = data;
            if ((flags & 0x8) != 0) {
                byte[] rc4Buf = new byte[len];
                this.rc4Encoder.process(buf, offset, len, rc4Buf, 0);
                buf = rc4Buf;
            }
            if ((flags & 0x4) != 0) {
                byte[] codecBuf = new byte[len + 32];
                len = this.codec.encode(buf, len, codecBuf);
                if (len < 0) {
                    return 0;
                }
                buf = codecBuf;
            }
            int padLen = 0;
            int paddedLen = len;
            if ((flags & 0x2) != 0 || (flags & 0x1) != 0) {
                // DES needs a multiple of 8 bytes
                paddedLen = (len + 7) / 8 << 3;
                padLen = paddedLen - len;
            }
            if (padLen != 0) {
                byte[] padBuf = new byte[paddedLen];
                System.arraycopy(buf, 0, padBuf, 0, len);
                buf = padBuf;
                len = paddedLen;
            }
            if ((flags & 0x2) != 0) {
                byte[] tripleDESBuf;
                if ((tripleDESBuf = this.desedeEnc.doFinal(buf, 0, len)) == null) {
                    return 0;
                }
                buf = tripleDESBuf;
                len = tripleDESBuf.length;
            }
            if ((flags & 0x1) != 0) {
                byte[] desBuf;
                if ((desBuf = this.desEnc.doFinal(buf, 0, len)) == null) {
                    return 0;
                }
                buf = desBuf;
                len = desBuf.length;
            }
            // The pad length is carried in bits 13-15 of the flags word
            int headerFlags = flags | padLen << 13;
            // Bytes 0 and 1 hold len + 4, low byte first, keeping only four bits of the high byte.
            // Byte 3 marks the packet as wrapped, and bytes 4 and 5 carry the flags, high byte
            // first. With flags 1, padLen 3 and 16 encrypted bytes, the header is 20, 0, 0,
            // CH_WRAPPED, 0x60, 0x01.
            result[0] = (byte) (len + 4);
            result[1] = (byte) ((len + 4 >> 8) & 0x0F);
            result[2] = 0;
            result[3] = ByteWriter.CH_WRAPPED;
            result[4] = (byte) (headerFlags >> 8);
            result[5] = (byte) headerFlags;
            System.arraycopy(buf, 0, result, 6, len);
            return len + 6;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shared scratch space for writeFrame: a frame must fit in 256 bytes with its header, so the
     * limit is 254 plain or 250 encoded payload bytes.
     */
    private byte[] frameBuffer = new byte[256];

    /**
     * Builds a frame and sends it through writeBytes. In the encoded form, two marker bytes and
     * the length (low byte first) precede the payload; that block goes through counterCipher and
     * then codec, and the result is prefixed by its length and type byte 88. The plain form is
     * prefixed by its length and 80. Both type bytes have 5 in the high nibble, so writeBytes
     * applies encMode to either. Returns the encoded length in the first case and the given len in
     * the second.
     */
    public final int writeFrame(byte[] data, int offset, int len) {
        if (len > 0) {
            if (Config.encodeFrames) {
                this.frameBuffer[2] = -85;
                this.frameBuffer[3] = 85;
                this.frameBuffer[4] = (byte) len;
                this.frameBuffer[5] = (byte) (len >>> 8);
                System.arraycopy(data, offset, this.frameBuffer, 6, len);
                CounterCipher cipher = this.counterCipher;
                PacketCodec packetCodec = this.codec;
                byte[] frame = this.frameBuffer;
                int frameLen = len + 4;
                byte[] plain = new byte[frameLen + 32];
                byte[] plain2 = new byte[frameLen + 32];
                int encLen = cipher.encrypt(plain, 0, frame, 2, frameLen);
                encLen = packetCodec.encode(plain, encLen, plain2);
                System.arraycopy(plain2, 0, frame, 2, encLen);
                len = encLen;
                // Only the low byte of the encoded length fits in the header.
                this.frameBuffer[0] = (byte) len;
                this.frameBuffer[1] = 88;
                byte[] frame2 = this.frameBuffer;
                int frameSize = len + 2;
                writeBytes(frame2, 0, frameSize);
            } else {
                this.frameBuffer[0] = (byte) len;
                this.frameBuffer[1] = 80;
                System.arraycopy(data, offset, this.frameBuffer, 2, len);
                byte[] frame = this.frameBuffer;
                int sendLen = len + 2;
                writeBytes(frame, 0, sendLen);
            }
        }
        return len;
    }

    public final int writeAll(byte[] data, int len) {
        return writeBytes(data, 0, len);
    }

    /**
     * Set by disconnect so that read failures after a deliberate close do not throw under
     * throwOnFailure.
     */
    private boolean closed = false;

    private Cipher desedeEnc;
    private Cipher desedeDec;
    private Cipher desEnc;
    private Cipher desDec;

    private Rc4Cipher rc4Encoder;
    private Rc4Cipher rc4Decoder;

    public final void disconnect() {
        this.closed = true;
        try {
            this.socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Encryption stays enabled only while either mask is nonzero; serverMask is not stored.
     */
    public final void setEncryptionMode(int clientMask, int serverMask, int mask) {
        this.encMode = clientMask;
        this.encMask = mask;
        int encFlags;
        if ((encFlags = this.encMode | this.encMask) != 0) {
            this.encEnabled = true;
        } else {
            this.encEnabled = false;
        }
    }

    private int encMode;
    private int encMask;

    /**
     * Unlike setEncryptionMode, this can only turn encryption on. The ciphers are created once and
     * rekeyed on each call: DES from the first 8 bytes of keyData, 3DES from the first 24 and RC4
     * from the first 256, so keyData needs at least 256 bytes. Init mode 1 is encrypt and 2 is
     * decrypt. Any failure is swallowed, leaving the stages that were keyed before it.
     */
    public final void setEncryptionKeys(int clientMask, int serverMask, int mask, byte[] keyData) {
        this.encMode = clientMask;
        this.encMask = mask;
        int encFlags;
        if ((encFlags = this.encMode | this.encMask) != 0) {
            this.encEnabled = true;
        }
        try {
            if (this.desedeEnc == null) {
                this.desEnc = Cipher.getInstance("DES/ECB/NoPadding");
                this.desDec = Cipher.getInstance("DES/ECB/NoPadding");
                this.desedeEnc = Cipher.getInstance("DESede/ECB/NoPadding");
                this.desedeDec = Cipher.getInstance("DESede/ECB/NoPadding");
                this.rc4Encoder = new Rc4Cipher();
                this.rc4Decoder = new Rc4Cipher();
            }
            byte[] desKey = new byte[8];
            System.arraycopy(keyData, 0, desKey, 0, 8);
            SecretKeySpec key = new SecretKeySpec(desKey, "DES");
            this.desEnc.init(1, key);
            this.desDec.init(2, key);
            byte[] _3DESKey = new byte[24];
            System.arraycopy(keyData, 0, _3DESKey, 0, 24);
            SecretKeySpec key3 = new SecretKeySpec(_3DESKey, "DESede");
            this.desedeEnc.init(1, key3);
            this.desedeDec.init(2, key3);
            byte[] rc4Key = new byte[256];
            System.arraycopy(keyData, 0, rc4Key, 0, 256);
            this.rc4Encoder.setKey(rc4Key);
            this.rc4Decoder.setKey(rc4Key);
        } catch (Exception e) {
        }
    }

    private boolean encEnabled = false;

    /**
     * Reverses encodePacket: DES, then 3DES, then the pad length from bits 13 to 15 is dropped,
     * then the codec and RC4 stages. An exception in a stage is ignored, and the buffer and length
     * reached so far are still set as input and returned. A negative codec result returns 0
     * without setting input.
     */
    public final int decodePacket(int flags, byte[] data, int len) {
        byte[] buf = data;
        int padLen = flags >> 13 & 0x7;

        try {
            if ((flags & 0x1) != 0) {
                byte[] desBuf;
                if ((desBuf = this.desDec.doFinal(buf, 0, len)) == null) {
                    return 0;
                }
                buf = desBuf;
                len = desBuf.length;
            }
            if ((flags & 0x2) != 0) {
                byte[] tripleDESBuf;
                if ((tripleDESBuf = this.desedeDec.doFinal(buf, 0, len)) == null) {
                    return 0;
                }
                buf = tripleDESBuf;
                len = tripleDESBuf.length;
            }

            len -= padLen;
            if ((flags & 0x4) != 0) {
                byte[] encoded = buf;
                buf = new byte[len + 32];
                len = this.codec.decode(encoded, len, buf);
                if (len < 0) {
                    return 0;
                }
            }
            if ((flags & 0x8) != 0) {
                byte[] encrypted = buf;
                buf = new byte[len + 32];
                this.rc4Decoder.process(encrypted, 0, len, buf, 0);
            }
        } catch (Exception e) {
        }

        setInputData(buf, 0, len);
        return len;
    }
}
