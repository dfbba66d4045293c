package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The video area of the main window (ContentPanel.canvas): it holds the remote view
 * (controlView), lays it out for the window size and the zoom, and passes pointer moves to the
 * toolbar's auto-hider. One view; the multi-view (grid) mode is not offered.
 */
public final class WindowGridPanel extends JPanel implements PointerListener {
	private static WindowGridPanel instance;

	private ClientApplet client;
	public RemoteViewPanel controlView;
	public boolean skipLookAndFeelUpdate;
	private boolean toolbarShown;

	public WindowGridPanel(ClientApplet client) {
		this.client = client;
		this.setLayout(null);
		instance = this;
		// The container's layout resizes this panel too (a frame switch, a window resize).
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				WindowGridPanel.this.refreshLayout();
			}
		});
	}

	public static WindowGridPanel getInstance() {
		return instance;
	}

	/** Gives the keyboard focus back to the remote view. */
	public static void focusView() {
		if (instance != null && instance.controlView != null) {
			instance.controlView.requestFocusInWindow();
		}
	}

	/** Creates the view; called once while the window is built. */
	public final void initialize() {
		if (this.controlView != null) {
			return;
		}
		this.controlView = new RemoteViewPanel(this.client, 0, this);
		this.controlView.showError();
		this.add(this.controlView);
		this.controlView.startListening();
	}

	public final boolean isGridMode() {
		return false;
	}

	public final boolean isFixedSize() {
		return ClientApplet.fixedSize;
	}

	/** Shows the remote size over the picture while the video settings dialog is open. */
	public final void setViewLabels(boolean on) {
		if (this.controlView == null) {
			return;
		}
		LayerManager display = this.controlView.display;
		if (on) {
			TitledImage title = display.getTitle();
			String text = this.client.maxSize == null ? "" : this.client.maxSize.width + " x " + this.client.maxSize.height;
			title.bounds.width = 2 + title.measureText(text) + 2;
			title.renderText(text);
			display.showTitle();
		} else {
			display.hideTitle();
		}
	}

	/**
	 * Lays the view out again from the settings (zoom); inputEnabled false stops the view taking
	 * the focus, e.g. while another user holds the keyboard and mouse.
	 */
	public final void applyViewSettings(boolean inputEnabled) {
		if (this.controlView != null) {
			this.controlView.setFocusEnabled(inputEnabled);
			this.refreshLayout();
		}
	}

	/** Lays out the view for a new window area (ClientWindow.updateBounds, the zoom). */
	public final void setViewBounds(Rectangle r) {
		if (r != null) {
			this.setSize(r.width, r.height);
		}
		this.refreshLayout();
	}

	/** Fits the view to this panel and the zoom, and draws the picture again. */
	public final void refreshLayout() {
		if (this.controlView == null) {
			return;
		}
		RfbFrameDecoder session = this.client.screen;
		if (session != null && session.frameStore != null) {
			ScaleHelper.setZoomLevel(session.frameStore.zoomLevel);
		}
		Dimension size = this.getSize();
		this.controlView.setBounds(0, 0, size.width, size.height);
		this.controlView.setCanvasSize(size.width, size.height);
		if (this.client.maxSize != null && this.client.maxSize.width > 0) {
			this.controlView.refreshView();
			LayoutLock.lock();
		}
		this.repaint();
		if (!this.toolbarShown && AutoHidePanel.getInstance() != null) {
			this.toolbarShown = true;
			AutoHidePanel.getInstance().showDefault();
		}
	}

	/**
	 * Re-lays out the view; with restart (the video settings dialog has closed) video resumes
	 * with the current settings.
	 */
	public final void updateView(boolean restart) {
		this.refreshLayout();
		RfbFrameDecoder session = this.client.screen;
		if (restart && session != null && !session.suppressed) {
			session.sendSettings();
		}
	}

	/** Scrolls the picture so that (x, y) is at the top-left corner. */
	public final void centerView(int x, int y) {
		if (this.controlView != null) {
			this.controlView.moveView(x, y);
		}
	}

	/** Moves the remote picture by (dx, dy) on the device (video settings position arrows). */
	public final void setOffset(int dx, int dy) {
		if (this.client.screen != null) {
			this.client.screen.sendOffset(dx, dy);
		}
	}

	/** Ends the view at the end of the session. */
	public final void release() {
		if (this.controlView != null) {
			this.controlView.setPaused(true);
			ScreenUpdater.getInstance().unregister(this.controlView);
		}
	}

	public final void onEnter(int slot) {
	}

	public final void onPress(int slot, MouseEvent event) {
	}

	public final void onExit(int slot) {
	}

	/** Pointer moves over the view (RemoteViewPanel reports them here) reach the toolbar's auto-hider. */
	public final void onRelease(int slot, MouseEvent event) {
		AutoHidePanel hider = AutoHidePanel.getInstance();
		ClientWindow window = ClientWindow.getInstance();
		if (hider != null && window != null && window.layeredPane != null) {
			Point p = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), window.layeredPane);
			hider.onPointer(p.x, p.y);
		}
	}
}
