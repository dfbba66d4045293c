/*
 * Callbacks for a panel's size, position and close events.
 */
package unnamed;

public interface PanelListener {
  void onSizeChange(int max);

  void onPositionChange(int pos);

  void onClose();
}
