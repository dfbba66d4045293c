package unnamed;

import java.io.Serializable;

public final class ByteBuffer implements Serializable {
  int command = 0;
  int position = 0;
  int sum = 0;
  byte[] data;

  /**
   * Keeps data and command; only the match position and the running sum return to zero.
   */
  final void reset() {
    this.sum = 0;
    this.position = 0;
  }
}
