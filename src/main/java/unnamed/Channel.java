/*
 * Serializable record of a named channel with two vectors, retry and index counters, and a level
 * whose change can trigger a refresh of the shared ShortcutSettings.
 */
package unnamed;

import java.io.Serializable;
import java.util.Vector;

final class Channel implements Serializable
{
  String name;
  int mode;
  Vector messages;
  Vector pending;
  private int level;
  int retries;
  int slotIndex;
  int index;

  /**
   * Leaves name null and mode at 0.
   */
  public Channel()
  {
    this.messages = new Vector();
    this.pending = new Vector();
    this.slotIndex = 0;
    this.index = 0;
    this.retries = 0;
    this.level = 0;
  }

  public Channel(String name)
  {
    this.name = name;
    this.mode = 0;
    this.messages = new Vector();
    this.pending = new Vector();
    this.retries = 0;
    this.level = 0;
    this.slotIndex = 0;
    this.index = 0;
  }

  /**
   * With refresh true the shared ShortcutSettings instance is refreshed after the new level is
   * stored; with false only the field changes.
   */
  final void setLevel(int level, boolean refresh) {
    this.level = level;
    if (refresh) {
      ShortcutSettings.getInstance().refresh();
    }
  }
  final int getLevel() {
    return this.level;
  }
}
