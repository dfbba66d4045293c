package unnamed;

public abstract interface BlockSource {
    public abstract int read2(byte[] data, int len);

    public abstract int write2(byte[] data, int len);

    public abstract int length();
}
