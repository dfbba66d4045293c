package unnamed;

import java.io.Serializable;

public final class ByteBuffer implements Serializable {
  int total = 0;
  int position = 0;
  int length = 0;
  byte[] data;

  /**
   * Keeps data and total; only the read and fill counters return to zero.
   */
  final void reset() {
    this.length = 0;
    this.position = 0;
  }
}
