/*
 * Pins one dockable panel to an edge of a layered pane and brings it forward or sends it back as
 * the pointer moves. dock places the panel and records a narrow hot zone along that edge, plus a
 * copy of the panel bounds, and onPointer tests pointer positions against both. A repeating
 * two-second Swing timer hides the shown panel unless setLocked has pinned it. setContent must
 * supply a panel before dock, show or hide run.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLayeredPane;
import javax.swing.Timer;

public final class AutoHidePanel {
  private DockablePanel panel;
  JLayeredPane layer;
  private boolean shown = false;
  private Rectangle edgeRect;
  private Rectangle contentBounds;
  private static AutoHidePanel instance = null;
  private Timer hideTimer;
  private boolean locked;
  private int side;

  public static AutoHidePanel getInstance() {
    return instance;
  }

  public AutoHidePanel(JLayeredPane layeredPane, ClientApplet applet) {
    this.side = -1;
    this.edgeRect = new Rectangle();
    this.contentBounds = new Rectangle();
    this.locked = false;
    instance = this;
    new MethodInvoker(this);
    this.layer = layeredPane;
    this.hideTimer = new Timer(2000, new ActionListener() {
      public final void actionPerformed(ActionEvent event) {
        AutoHidePanel.timeout(AutoHidePanel.this);
      }
    });
  }

  /**
   * Removes the old panel from the layer, adds the new one if it is not already there, and clears
   * the side to -1 so showDefault will dock it again.
   */
  public final void setContent(DockablePanel content) {
    this.layer.isOptimizedDrawingEnabled();
    int index;
    if(this.panel != null) {
      this.layer.remove(this.panel);
    }

    this.panel = content;
    if(this.panel == null) {
    }
    else {
      if((index = this.layer.getIndexOf(this.panel)) < 0) {
        this.layer.add(this.panel);
      }

      this.side = -1;
    }
  }

  /**
   * Centers the panel along one edge: 0 top, 2 bottom, 1 left, 3 right, and any other side gives
   * null. With an 800-wide layer and a 200-wide panel, side 0 yields (300, 0).
   */
  final Point computePosition(int side) {
    Object obj = null;
    Dimension dimension = this.layer.getSize();
    switch(side) {
    case 0:
      obj = new Point((dimension.width - this.panel.getBounds().width) / 2, 0);
      break;

    case 2:
      obj = new Point((dimension.width - this.panel.getBounds().width) / 2, dimension.height - this.panel.getBounds().height);
      break;

    case 1:
      obj = new Point(0, (dimension.height - this.panel.getBounds().height) / 2);
      break;

    case 3:
      obj = new Point(dimension.width - this.panel.getBounds().width, (dimension.height - this.panel.getBounds().height) / 2);
      break;
    }

    return ((Point) (obj));
  }

  public final void refresh() {
    dock(this.side);
  }

  public final void dock(int i) {
    synchronized(this) {
      // A zero from acceptsSide means the panel refuses this side, so nothing moves and the timer
      // is untouched.
      if(this.panel.acceptsSide(i) == 0) {
        return;
      }

      this.hideTimer.restart();
      this.side = i;
      Point point;
      if((point = computePosition(i)) != null) {
        this.panel.setLocation(point.x, point.y);
      }

      // Compute the 14-pixel hot zone along the docked edge
      Rectangle rectangle = this.panel.getBounds();
      Dimension dimension = this.layer.getSize();
      int i1;
      switch(i) {
      case 2:
      case 0:
        if(i == 0) {
          this.edgeRect.y = 0;
        }
        else {
          this.edgeRect.y = rectangle.y + rectangle.height - 14;
        }

        // The hot zone covers 30% of the layer edge, centered, unless the panel is narrower. Layer
        // width 1000 and panel width 500 give width 300 at x 350, while panel width 200 gives
        // width 200 at the panel's own x.
        if((i1 = (int)(0.3F * (float)dimension.width)) < rectangle.width) {
          this.edgeRect.x = dimension.width / 2 - i1 / 2;
        }
        else {
          i1 = rectangle.width;
          this.edgeRect.x = rectangle.x;
        }

        this.edgeRect.width = i1;
        this.edgeRect.height = 14;
        break;

      case 3:
      case 1:
        if(i == 1) {
          this.edgeRect.x = 0;
        }
        else {
          this.edgeRect.x = rectangle.x + rectangle.width - 14;
        }

        if((i1 = (int)(0.3F * (float)dimension.height)) < rectangle.height) {
          this.edgeRect.y = dimension.height / 2 - i1 / 2;
        }
        else {
          i1 = rectangle.height;
          this.edgeRect.y = rectangle.y;
        }

        this.edgeRect.width = 14;
        this.edgeRect.height = i1;
        break;

      default:
        // Unknown sides, including -1, empty the hot zone so no pointer position can reveal the
        // panel.
        this.edgeRect.y = this.edgeRect.x = this.edgeRect.width = this.edgeRect.height = 0;
        break;
      }

      this.hideTimer.restart();
      updateBounds();
    }
  }

  public final int getSide() {
    return this.side;
  }

  /**
   * Acts only while no side is set, so a panel that is already docked keeps its place.
   */
  public final void showDefault() {
    if(this.side == -1) {
      show();
      dock(0);
    }
  }

  /**
   * While the panel is shown, leaving its bounds starts the hide countdown. In every other case
   * the countdown stops, and while it is hidden, entering the edge hot zone shows the panel.
   */
  public final void onPointer(int x, int y) {
    if(this.shown) {
      if(!this.contentBounds.contains(x, y)) {
        this.hideTimer.start();
        return;
      }
    }
    else
    if(this.edgeRect.contains(x, y)) {
      show();
    }

    this.hideTimer.stop();
  }

  /**
   * Locking stops the countdown and also makes hide do nothing; unlocking starts the countdown
   * only if it is not already running.
   */
  public final void setLocked(boolean locked) {
    this.locked = locked;
    if(locked) {
      this.hideTimer.stop();
    }
    else
    if(!this.hideTimer.isRunning()) {
      this.hideTimer.start();
    }
  }

  private void updateBounds() {
    Rectangle rectangle;
    if((rectangle = this.panel.getBounds()) == null) {
    }
    else {
      this.contentBounds.width = rectangle.width;
      this.contentBounds.height = rectangle.height;
      this.contentBounds.x = rectangle.x;
      this.contentBounds.y = rectangle.y;
    }
  }

  public final void show() {
    this.shown = true;
    this.layer.moveToFront(this.panel);
    this.panel.setVisible(true);
    updateBounds();
    this.panel.onAutoHideChanged(true);
  }

  /**
   * Sends the panel behind other layers instead of making it invisible, and does nothing while
   * locked.
   */
  public final void hide() {
    if(this.locked) {
    }
    else {
      this.shown = false;
      this.layer.moveToBack(this.panel);
      this.panel.onAutoHideChanged(false);
    }
  }

  public final boolean isShown() {
    return this.shown;
  }

  public final void revalidate() {
    if(this.shown) {
      this.panel.onResize();
    }
  }

  static void timeout(AutoHidePanel autohidepanel) {
    if(autohidepanel.shown) {
      autohidepanel.hide();
    }
  }
}
