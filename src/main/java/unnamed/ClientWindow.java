/*
 * Hosts the client's layered pane in one of two frames, a borderless hidden frame while embedded
 * or a decorated main frame otherwise, with the embedded flag deciding which one getFrame and
 * getContainer return. The constructor creates the parts and registers the static instance.
 * setInitialSize must come before build, and build must come before setEmbedded or updateBounds,
 * because build creates overlayManager, which updateBounds dereferences. setEmbedded moves the
 * layered pane between frames, telling each registered ManagedWindow to hide before the move and
 * restore after it. updateBounds pushes the layered pane's bounds to the content panel, toolbar,
 * overlay and screen, with lastBounds caching what was last applied.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public final class ClientWindow {
    private JFrame hiddenFrame;
    private JFrame mainFrame;
    public ContentPanel contentPanel;
    public CursorWindow floatingToolbar;
    public JLayeredPane layeredPane;
    AutoHidePanel overlayManager;
    MessageOSD messageOsd;
    /**
     * The most recently constructed ClientWindow, set at the end of the constructor; null until
     * one exists.
     */
    private static ClientWindow instance;
    public ClientApplet client;
    /**
     * Null until the first updateBounds, and cleared again by activate; while null, switching to
     * the main frame sizes it through sizeFrame.
     */
    Rectangle lastBounds = null;
    private EventListenerList listeners;
    Dimension preferredSize;
    /**
     * Zero in either override dimension means build ignores both and sizes the hidden frame from
     * the screen.
     */
    private int overrideWidth;
    private int overrideHeight;
    boolean embedded;
    boolean initialized;

    /**
     * The ManagedWindow class object, loaded on first use and then shared as the key for every
     * add, remove and lookup in listeners.
     */
    private static Class listenerClass;

    /**
     * Null before any ClientWindow has been constructed.
     */
    public static JFrame getActiveFrame() {
        return instance == null ? null : instance.getFrame();
    }

    public static ClientWindow getInstance() {
        return instance;
    }

    public ClientWindow(ClientApplet a) {
        this.hiddenFrame = new JFrame("Java Client " + Config.version);
        this.mainFrame = new JFrame("Java Client " + Config.version);
        this.layeredPane = new JLayeredPane();
        this.listeners = new EventListenerList();
        this.preferredSize = new Dimension();
        this.overrideWidth = 0;
        this.overrideHeight = 0;
        this.embedded = true;
        this.initialized = true;
        this.client = a;
        this.contentPanel = new ContentPanel(a);
        this.floatingToolbar = new CursorWindow(a);
        this.messageOsd = MessageOSD.getInstance();
        instance = this;
        // Kept as a 1x1 borderless frame at the origin until build gives it its real size.
        this.hiddenFrame.setUndecorated(true);
        this.hiddenFrame.setLocation(0, 0);
        this.hiddenFrame.setSize(1, 1);
    }

    /**
     * Listeners are stored under the ManagedWindow class, looked up once by name and cached; if it
     * cannot be loaded, NoClassDefFoundError is thrown. A window registered again is kept once, or
     * its second hide would record it as hidden and it would not be restored.
     */
    public final void addWindow(ManagedWindow listener) {
        // EventListenerList.remove does nothing when the pair is absent, so remove-then-add leaves
        // exactly one entry per listener.
        this.listeners.remove(listenerClass == null ? (listenerClass = loadClass("unnamed.ManagedWindow")) : listenerClass, listener);
        this.listeners.add(listenerClass == null ? (listenerClass = loadClass("unnamed.ManagedWindow")) : listenerClass, listener);
    }

    /**
     * Calls dismiss on each registered ManagedWindow in registration order; only the listeners are
     * consulted, not the event's contents.
     */
    final void fireFrameEvent(FrameEvent event) {
        Object[] listenerList;
        int count = (listenerList = this.listeners.getListenerList()).length;

        // The listener array alternates class key and listener, hence the stride of 2 and the read
        // at i + 1.
        for (int i = 0; i < count; i += 2) {
            if (listenerList[i] == (listenerClass == null ? (listenerClass = loadClass("unnamed.ManagedWindow")) : listenerClass)) {
                ((ManagedWindow) listenerList[i + 1]).dismiss();
            }
        }

    }

    public final JFrame getFrame() {
        return this.embedded ? this.hiddenFrame : this.mainFrame;
    }

    public final Component getFocusTarget() {
        return this.contentPanel.canvas.controlView;
    }

    public final Container getContainer() {
        return this.embedded ? this.hiddenFrame : this.mainFrame;
    }

    /**
     * Main-frame sizing only: example with a 1920x1080 screen, a content size of 800x600 after
     * fromScaled and insets totalling 16x39 gives 816x639, under the caps of 1820x1030, centred at
     * (552, 220).
     */
    final void sizeFrame(JFrame frame) {
        if (this.embedded || this.contentPanel.canvas.isFixedSize()) {
            return;
        }
        int verticalMargin = 50;
        int horizontalMargin = 100;
        Insets insets = frame.getInsets();
        int insetWidth = insets.left + insets.right;
        int insetHeight = insets.top + insets.bottom;
        int width = ScaleHelper.fromScaledX(this.client.maxSize.width);
        int height = ScaleHelper.fromScaledY(this.client.maxSize.height);
        int totalWidth = insetWidth + width;
        int totalHeight = insetHeight + height;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int maxW = screenSize.width - horizontalMargin;
        int maxH = screenSize.height - verticalMargin;
        // Each dimension is the smaller of content-plus-insets and the screen minus its margin.
        if (totalWidth < maxW) {
            maxW = totalWidth;
        }

        if (totalHeight < maxH) {
            maxH = totalHeight;
        }

        frame.setSize(maxW, maxH);
        // Centring uses the uncapped totals, so content wider than the screen gives a negative x,
        // which is clamped to 0.
        int x = (screenSize.width - totalWidth) / 2;
        int y = (screenSize.height - totalHeight) / 2;
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        frame.setLocation(x, y);
        // Maximizing restores the full, uncapped content size at the same origin.
        frame.setMaximizedBounds(new Rectangle(x, y, totalWidth, totalHeight));
    }

    /**
     * No-op when the mode is unchanged. Order matters: listeners hear hide first, the
     * old container is read before the flag flips because getContainer depends on it, and the
     * layered pane joins the new frame before the old one is emptied.
     */
    public final void setEmbedded(boolean embedded) {
        if (embedded != this.embedded) {
            new FrameEvent(this);
            Object[] listenerList = this.listeners.getListenerList();
            for (int i = 0; i < listenerList.length; i += 2) {
                if (listenerList[i] == (listenerClass == null ? (listenerClass = loadClass("unnamed.ManagedWindow")) : listenerClass)) {
                    ((ManagedWindow) listenerList[i + 1]).hide();
                }
            }

            Container oldContainer = this.getContainer();
            this.embedded = embedded;
            Container newContainer;
            // The layered pane is added to the new container first; adding a component to a new
            // parent detaches it from its old one.
            if ((newContainer = this.getContainer()) instanceof JFrame) {
                ((JFrame) newContainer).getContentPane().add(this.layeredPane);
            } else {
                newContainer.add(this.layeredPane);
            }

            newContainer.validate();
            // Shows the new container and resyncs the content panel to the layered pane.
            this.setContainerVisible(true);
            // Only the first switch into the main frame, or the first after activate, gets the
            // computed size; later switches keep whatever size the user left.
            if (!this.embedded && this.lastBounds == null) {
                this.sizeFrame((JFrame) newContainer);
            }

            // Clears whatever is still in the old container, then hides it.
            if (oldContainer instanceof JFrame) {
                ((JFrame) oldContainer).getContentPane().removeAll();
            } else {
                oldContainer.removeAll();
            }

            oldContainer.setVisible(false);
            // Sets lastBounds, so the next switch to the main frame skips sizeFrame.
            this.updateBounds();
            newContainer.validate();

            // Carry the input method locale over to the new container
            try {
                // Any failure here, such as a null input context, is swallowed so the mode switch
                // still finishes.
                Locale locale = oldContainer.getInputContext().getLocale();
                newContainer.getInputContext().selectInputMethod(locale);
            } catch (Exception e) {
            }

            // The listener array is fetched again, so a listener registered during the switch is
            // also restored.
            Object[] listenerList1 = this.listeners.getListenerList();
            for (int i = 0; i < listenerList1.length; i += 2) {
                if (listenerList1[i] == (listenerClass == null ? (listenerClass = loadClass("unnamed.ManagedWindow")) : listenerClass)) {
                    ((ManagedWindow) listenerList1[i + 1]).restore();
                }
            }
        }
    }

    /**
     * Read only by build, so it must be called first; it applies only when both values are
     * non-zero.
     */
    public final void setInitialSize(int width, int height) {
        this.overrideWidth = width;
        this.overrideHeight = height;
    }

    public final void build() {
        OnScreenKeyboard.getInstance();
        // Zero is DO_NOTHING_ON_CLOSE: closing the hidden frame is ignored, while closing the main
        // frame stops the client.
        this.hiddenFrame.setDefaultCloseOperation(0);
        this.mainFrame.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                ClientWindow.this.client.stop();
            }
        });
        // With no layout manager, every child of the layered pane is placed only by the explicit
        // bounds set here and in updateBounds.
        this.layeredPane.setLayout(null);
        // Axis 0 lays the content panel's children out left to right.
        ContentPanel content;
        (content = this.contentPanel).setLayout(new BoxLayout(content, 0));
        content.setBackground(Color.blue);
        content.canvas.initialize();
        content.add(content.canvas, "Center");
        this.floatingToolbar.loadIcons();
        this.messageOsd.buildLayout();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = screenSize.width;
        int height = screenSize.height;
        // The main frame opens at no more than 750x550; smaller screens give the full screen size.
        if (screenSize.width > 750) {
            width = 750;
        }

        if (screenSize.height > 550) {
            height = 550;
        }

        this.mainFrame.setSize(width, height);
        Container frame = this.hiddenFrame;
        // Adding the frame offset here and subtracting it below cancel out, so an override such as
        // 1024x768 becomes the exact size; without one the size is the screen minus the frame's
        // offset.
        if (this.overrideWidth != 0 && this.overrideHeight != 0) {
            screenSize.width = this.overrideWidth + frame.getX();
            screenSize.height = this.overrideHeight + frame.getY();
        }

        screenSize.width -= frame.getX();
        screenSize.height -= frame.getY();
        this.hiddenFrame.getContentPane().add(this.layeredPane);
        frame.setSize(screenSize);
        // Centres the toolbar horizontally and sets its bottom edge flush with the bottom of the
        // hidden frame's area.
        this.floatingToolbar.setLocation((screenSize.width - this.floatingToolbar.getSize().width) / 2, screenSize.height - this.floatingToolbar.getSize().height);
        this.contentPanel.setBounds(0, 0, screenSize.width, screenSize.height);
        this.layeredPane.add(this.contentPanel);
        this.layeredPane.add(this.floatingToolbar);

        JPanel backPanel = new JPanel();
        this.layeredPane.add(backPanel);
        // The blank panel and, below, the internal frame are sent behind the content panel and
        // toolbar.
        this.layeredPane.moveToBack(backPanel);
        frame.validate();
        this.hiddenFrame.setLocation(0, 0);
        this.mainFrame.setLocationRelativeTo(null);
        // overlayManager exists only from here on; updateBounds needs it.
        this.overlayManager = new AutoHidePanel(this.layeredPane, this.client);
        this.overlayManager.setContent(this.floatingToolbar);
        JInternalFrame internalFrame = new JInternalFrame();
        this.layeredPane.add(internalFrame);
        this.layeredPane.moveToBack(internalFrame);
        // Focus changes reset the control view only for the frame currently in use: activation of
        // the hidden frame, deactivation of the main one.
        this.hiddenFrame.addWindowListener(new WindowAdapter() {
            public final void windowActivated(WindowEvent event) {
                if (ClientWindow.this.embedded) {
                    ClientWindow.this.refreshClient();
                }

            }
        });
        this.mainFrame.addWindowListener(new WindowAdapter() {
            public final void windowDeactivated(WindowEvent event) {
                if (!ClientWindow.this.embedded) {
                    ClientWindow.this.refreshClient();
                }

            }
        });
        this.mainFrame.addComponentListener(new ComponentAdapter() {
            public final void componentResized(ComponentEvent event) {
                Rectangle bounds = ClientWindow.this.layeredPane.getBounds();
                // Refreshes only when the layered pane's bounds differ from the last ones applied,
                // so resizes that change nothing do no work.
                if (ClientWindow.this.lastBounds == null || !ClientWindow.this.lastBounds.equals(bounds)) {
                    ClientWindow.this.updateBounds();
                }
            }
        });
    }

    /**
     * Does nothing when the canvas has no control view yet.
     */
    final void refreshClient() {
        if (this.contentPanel.canvas.controlView != null) {
            this.contentPanel.canvas.controlView.reset();
        }

    }

    /**
     * The first three steps run on the calling thread; the rest always runs on the event dispatch
     * thread, with invokeAndWait blocking the caller until it finishes.
     */
    public final void updateBounds() {
        this.lastBounds = this.layeredPane.getBounds();
        this.contentPanel.setBounds(this.lastBounds);
        this.floatingToolbar.keepOnScreen(this.lastBounds);
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public final void run() {
                        ClientWindow.this.overlayManager.refresh();
                        ClientWindow.this.contentPanel.canvas.setViewBounds(ClientWindow.this.contentPanel.getBounds());
                        ClientWindow.this.client.screen.update(true);
                        // The look and feel is reapplied to the content tree unless the canvas
                        // sets skipLookAndFeelUpdate.
                        if (!ClientWindow.this.contentPanel.canvas.skipLookAndFeelUpdate) {
                            SwingUtilities.updateComponentTreeUI(ClientWindow.this.contentPanel);
                        }
                    }
                });
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        } else {
            this.overlayManager.refresh();
            this.contentPanel.canvas.setViewBounds(this.contentPanel.getBounds());
            this.client.screen.update(true);
            if (!this.contentPanel.canvas.skipLookAndFeelUpdate) {
                SwingUtilities.updateComponentTreeUI(this.contentPanel);
            }
        }

    }

    /**
     * Resyncs the content panel to the layered pane bounds after showing or hiding, then lays it out.
     */
    public final void setContainerVisible(boolean visible) {
        this.getContainer().setVisible(visible);
        Rectangle bounds = this.layeredPane.getBounds();
        this.contentPanel.setBounds(bounds);
        this.contentPanel.validate();
    }

    // Forces a switch back into embedded mode and drops the saved bounds
    public final void activate() {
        // Clearing the flag first makes setEmbedded see a change, so the full switch runs even
        // when already embedded; lastBounds is cleared after it because the switch itself sets it.
        this.embedded = false;
        this.setEmbedded(true);
        this.lastBounds = null;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, keeping the ClassNotFoundException as its
     * cause.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
