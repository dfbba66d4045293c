/*
 * Converts packed 15-bit pixels into opaque ARGB ints through one shared instance. initMasks fills
 * the mask, bit-count and shift fields for 5-bit red, green and blue fields. pixelToArgb then
 * extracts each field, and toArgb widens it to 8 bits. Until initMasks runs, every mask is zero.
 */
package unnamed;

public final class BitColorMapper {
  private static BitColorMapper instance = null;
  private int redMask;
  private int blueBits;
  private int greenBits;
  private int redBits;
  private int blueShift;
  private int greenShift;
  private int redShift;
  private int greenMask;
  private int blueMask = 0;

  public static BitColorMapper getInstance() {
    if(instance == null) {
      instance = new BitColorMapper();
    }
    return instance;
  }

  /**
   * A mask's count and shift are recomputed only when that mask differs, so repeated calls change
   * nothing.
   */
  public static void initMasks() {
    BitColorMapper colormapper;
    if(((colormapper = getInstance()).redMask != 31744)) {
      colormapper.redMask = 31744;
      int i;
      colormapper.redBits = (i = packBitInfo(31744)) & 255;
      colormapper.redShift = i >> 8 & 255;
    }

    if(colormapper.greenMask != 992) {
      colormapper.greenMask = 992;
      int j;
      colormapper.greenBits = (j = packBitInfo(992)) & 255;
      colormapper.greenShift = j >> 8 & 255;
    }

    if(colormapper.blueMask != 31) {
      colormapper.blueMask = 31;
      int k;
      colormapper.blueBits = (k = packBitInfo(31)) & 255;
      colormapper.blueShift = k >> 8 & 255;
    }
  }

  private BitColorMapper() {
    this.greenMask = 0;
    this.redMask = 0;
    this.blueBits = 0;
    this.greenBits = 0;
    this.redBits = 0;
    this.blueShift = 0;
    this.greenShift = 0;
    this.redShift = 0;
  }

  private static int scaleChannel(int i, int j) {
    int k;
    // Shifts a channel up to 8 bits and, above 180, fills the low bits so the top value reaches
    // 255. With 5 bits, 31 becomes 248 and then 255, while 20 stays at 160.
    if((k = i << 8 - j) > 180) {
      k += (1 << 8 - j) - 1;
    }
    return k;
  }

  final int toArgb(int p, int q, int r) {
    p = scaleChannel(p, this.redBits);
    q = scaleChannel(q, this.greenBits);
    r = scaleChannel(r, this.blueBits);
    if(p >= 256) {
      p = 255;
    }

    if(p < 0) {
      p = 0;
    }

    if(q >= 256) {
      q = 255;
    }

    if(q < 0) {
      q = 0;
    }

    if(r >= 256) {
      r = 255;
    }

    if(r < 0) {
      r = 0;
    }

    // Subtracting 16777216 sets the alpha byte to 255, because the clamped sum stays below 2 to
    // the 24th.
    return r + (p << 16) + (q << 8) - 16777216;
  }

  final int pixelToArgb(int pixel) {
    return toArgb((pixel & this.redMask) >> this.redShift, (pixel & this.greenMask) >> this.greenShift, (pixel & this.blueMask) >> this.blueShift);
  }

  // Low byte: number of set bits in the mask; next byte: position of its lowest set bit
  private static int packBitInfo(int i) {
    int k = 0;
    int j = 0;
    // For 31744 the set bits are 10 through 14, so the count is 5 and the position is 10, packed
    // as 5 + (10 << 8).
    for(int l = 0; l < 32; l++) {
      if((i & 1 << l) != 0) {
        k++;
      }
      if(k == 1) {
        j = l;
      }
    }

    int i1;
    i1 = k + (j << 8);
    return i1;
  }
}
