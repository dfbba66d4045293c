package unnamed;

final class PacketHeader {
    byte typeCode;
    byte flags;
    byte status;
    byte reserved;
    byte lengthHigh;
    byte lengthLow;

    /**
     * Unsigned big-endian length, 0 to 65535; e.g. bytes 0x01, 0xFF give 511.
     */
    public final int getLength() {
        return (lengthHigh & 0xFF) << 8 | lengthLow & 0xFF;
    }
}
