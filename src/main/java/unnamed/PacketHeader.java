package unnamed;

final class PacketHeader {
    byte typeCode;
    byte flags;
    byte status;
    byte reserved;
    byte fileIdHigh;
    byte fileIdLow;

    /**
     * Unsigned big-endian file id, 0 to 65535; e.g. bytes 0x01, 0xFF give 511.
     */
    public final int getFileId() {
        return (fileIdHigh & 0xFF) << 8 | fileIdLow & 0xFF;
    }
}
