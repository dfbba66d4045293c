package unnamed;

/**
 * Receives size, position and close events from a panel.
 */
public interface PanelListener {
  void onSizeChange(int i);

  void onPositionChange(int i);

  void onClose();
}
