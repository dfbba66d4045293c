package unnamed;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the little panel which displays the states of the keyboard locks
 * as well as action buttons to change the state accordingly.
 */
public final class KeyLockPanel extends JPanel {
    /** A reference to the application context object */
    private ClientApplet session;
    /**
     * These tracked lock states drive the icons and tooltips. The toggle methods only send keys,
     * so these fields must be set separately and then shown with updateIndicators().
     */
    public boolean numLock;

    public boolean capsLock;
    public boolean scrollLock;
    private ImageIcon numOnIcon;
    private ImageIcon numOffIcon;
    private ImageIcon capsOnIcon;
    private ImageIcon capsOffIcon;
    private ImageIcon scrollOnIcon;
    private ImageIcon scrollOffIcon;

    /** Determines whether the state of keyboard locks is obtainable */
    private boolean lockStateSupported = false;

    private JLabel numLockLabel;
    private JLabel capsLockLabel;
    private JLabel scrollLockLabel;
    private static Class resourceClass;

    static {
        new Font("Dialog", Font.PLAIN, 9);
    }

    /**
     * Constructor.
     * @param session a reference to the application context object
     */
    public KeyLockPanel(ClientApplet session) {
        super();
        this.session = session;
          scrollLock = false;
          capsLock = false;
          numLock = false;
        
        numLockLabel = new JLabel("");
        capsLockLabel = new JLabel("");
        scrollLockLabel = new JLabel("");
        
        numLockLabel.setSize(30, 24);
          capsLockLabel.setSize(30, 24);
          capsLockLabel.setSize(30, 24);
        
        numLockLabel.setSize(24, 10);
          capsLockLabel.setSize(24, 10);
          capsLockLabel.setSize(24, 10);
        
        numLockLabel.addMouseListener(new NumLockClickListener(this));
        capsLockLabel.addMouseListener(new CapsLockClickListener(this));
        scrollLockLabel.addMouseListener(new ClickAdapter(this));
        
        FlowLayout l = new FlowLayout(FlowLayout.RIGHT);
        l.setVgap(1);
        l.setHgap(1);
        
        setLayout(l);
        setBorder(null);
                
        add(numLockLabel);
        add(capsLockLabel);
        add(scrollLockLabel);
        
        // The leading slash makes each image path resolve from the classpath root of the loader
        // that loaded resourceClass.
        String resPrefix = "/resources/images/";
        // Only the first panel created loads the class; every later check finds the cached static.
        // A missing class surfaces as NoClassDefFoundError.
        if (resourceClass == null)
            resourceClass = loadClass("unnamed.CursorWindow");

        URL url = resourceClass.getResource(resPrefix + "tb_led_num_off.gif");
        Image baseimg = Toolkit.getDefaultToolkit().getImage(url);
        
        numOffIcon = new ImageIcon(baseimg);
        
        if (resourceClass == null)
            resourceClass = loadClass("unnamed.CursorWindow");

        url = resourceClass.getResource(resPrefix + "tb_led_num_on.gif");
        baseimg = Toolkit.getDefaultToolkit().getImage(url);
        numOnIcon = new ImageIcon(baseimg);
        
        if (resourceClass == null)
            resourceClass = loadClass("unnamed.CursorWindow");

        url = resourceClass.getResource(resPrefix + "tb_led_cap_off.gif");
        baseimg = Toolkit.getDefaultToolkit().getImage(url);
        capsOffIcon = new ImageIcon(baseimg);
        
        if (resourceClass == null)
            resourceClass = loadClass("unnamed.CursorWindow");

        url = resourceClass.getResource(resPrefix + "tb_led_cap_on.gif");
        baseimg = Toolkit.getDefaultToolkit().getImage(url);
        capsOnIcon = new ImageIcon(baseimg);
        
        if (resourceClass == null)
            resourceClass = loadClass("unnamed.CursorWindow");

        url = resourceClass.getResource(resPrefix + "tb_led_scrl_off.gif");
        baseimg = Toolkit.getDefaultToolkit().getImage(url);
        scrollOffIcon = new ImageIcon(baseimg);
        
        if (resourceClass == null)
            resourceClass = loadClass("unnamed.CursorWindow");

        url = resourceClass.getResource(resPrefix + "tb_led_scrl_on.gif");
        baseimg = Toolkit.getDefaultToolkit().getImage(url);
        scrollOnIcon = new ImageIcon(baseimg);
        
        try {
            // Reading the state and writing it back unchanged tests for platform support without
            // altering the keyboard. Any exception skips the rest, leaving lockStateSupported
            // false and the labels without icons until updateIndicators() runs.
            boolean state = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK); // (NUM_LOCK: 144)
            Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_NUM_LOCK, state);
            
            lockStateSupported = true;
            // All three tracked flags are still false here, so where writes succeed this first
            // update switches off any lit local lock.
            updateIndicators();
        }
        catch (Exception e) {
            // Where reading or writing fails, local lock states are never synchronized.
            lockStateSupported = false;
        }
    }

    /**
     * Paints the component directly without clearing the background first.
     * @param g the graphics object associated with the component
     */
    public final void update(Graphics g) {
        paint(g);
        return;
    }
    
    /**
     * The purpose of this method is to check whether or not the local keyboard
     * lock keys already match the tracked states.  If the lock key of the
     * event is already in the tracked state, it returns -1, otherwise it
     * returns the keycode back.
     * @param e the KeyEvent representing the keystroke
     * @return the keycode of the event or -1 for an invalid code
     */
    public final int filterKeyCode(KeyEvent e) {
        // The code comes back unchanged whenever lockStateSupported is false, and for every key
        // other than the three locks.
        int codeID = e.getKeyCode();
        
        if (lockStateSupported) {
            if (codeID == KeyEvent.VK_NUM_LOCK) {
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK) == numLock)
                return -1;
            }
            else if (codeID == KeyEvent.VK_CAPS_LOCK) {
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK) == capsLock)
                return -1;
            }
            else if ((codeID == KeyEvent.VK_SCROLL_LOCK) &&
                (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK) == scrollLock))
                return -1;
        }
        return codeID;
    }
    
    /**
     * This method tracks the NumLock state from numpad keystrokes.  A numpad
     * digit while NumLock is off turns it on and sends a NumLock keystroke to
     * the remote system; a numpad navigation key while it is on marks it off.
     * @param e the KeyEvent representing the keystroke
     */
    public final void trackNumLock(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_NUMPAD0: case KeyEvent.VK_NUMPAD1:
            case KeyEvent.VK_NUMPAD2: case KeyEvent.VK_NUMPAD3:
            case KeyEvent.VK_NUMPAD4: case KeyEvent.VK_NUMPAD5:
            case KeyEvent.VK_NUMPAD6: case KeyEvent.VK_NUMPAD7:
            case KeyEvent.VK_NUMPAD8: case KeyEvent.VK_NUMPAD9:
            case KeyEvent.VK_DECIMAL:
                // Only the off-to-on change sends a NumLock press and release (keycode 144) to the
                // remote side; while the flag is already on, nothing is sent.
                if (numLock)
                    return;
                else {
                    numLock = true;
                    session.keySender.sendKey(0, 144, null, null);
                    session.keySender.sendKey(1, 144, null, null);
                }
                return;
                
            case KeyEvent.VK_HOME: case KeyEvent.VK_DOWN:
            case KeyEvent.VK_PAGE_DOWN: case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_END: case KeyEvent.VK_UP:
            case KeyEvent.VK_PAGE_UP: case KeyEvent.VK_INSERT:
            case KeyEvent.VK_DELETE: case KeyEvent.VK_CLEAR:
                // Main-block arrows and navigation keys report a non-numpad location and leave the
                // flag alone. Turning the flag off sends nothing, and neither branch refreshes the
                // icons.
                if ((e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD) ||
                    !numLock)
                    return;
                else
                                numLock = false;
                    return;
            }
        }
    
    /**
     * This method iterates over the keyboard locks and updates the icons as
     * well as the tooltip text associated with them.
     */
    public final void updateIndicators() {
        if (numLock)
            numLockLabel.setIcon(numOnIcon);
        else
            numLockLabel.setIcon(numOffIcon);
        
        if (capsLock)
            capsLockLabel.setIcon(capsOnIcon);
        else
            capsLockLabel.setIcon(capsOffIcon);
        
        if (scrollLock)
            scrollLockLabel.setIcon(scrollOnIcon);
        else
            scrollLockLabel.setIcon(scrollOffIcon);
            
        numLockLabel.setToolTipText( (numLock == true) ? "NumLock On" : "NumLock Off" );
        capsLockLabel.setToolTipText( (capsLock == true) ? "CapsLock On" : "CapsLock Off" );
        scrollLockLabel.setToolTipText( (scrollLock == true) ? "ScrLock On" : "ScrLock Off" );
        
        // Local keys are written only where they differ from the tracked flags. Failures are
        // ignored, so the icons can differ from the physical keyboard.
        if (lockStateSupported) {
            try {
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK) != numLock)
                    Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_NUM_LOCK, numLock);
        
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK) != capsLock)
                    Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_CAPS_LOCK, capsLock);
        
                if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK) != scrollLock)
                    Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_SCROLL_LOCK, scrollLock);
            }
            catch (Exception e) { }
        }
        
        // This runs on every update, so the on-screen keyboard follows the tracked flags even when
        // local lock access is unavailable.
        OnScreenKeyboard.getInstance().setModifiers(numLock, capsLock, scrollLock);
        
        return;
    }
    
    /**
     * Shows the device's report of its lock state: bit 0 Scroll, bit 1 Num, bit 2 Caps Lock.
     */
    final void setLockState(final int leds) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                scrollLock = (leds & 1) != 0;
                numLock = (leds & 2) != 0;
                capsLock = (leds & 4) != 0;
                updateIndicators();
            }
        });
    }

    /**
     * Sends a NumLock press and release to the remote system.
     */
    final void toggleNumLock() {
        // Each toggle sends a press then a release and leaves the tracked flags and icons
        // unchanged.
        session.keySender.sendKey(0, 144, null, null);
        session.keySender.sendKey(1, 144, null, null);

        return;
    }

    /**
     * Sends a CapsLock press and release to the remote system.
     */
    final void toggleCapsLock() {
        // 20 and 145 are the values of KeyEvent.VK_CAPS_LOCK and VK_SCROLL_LOCK, as 144 is for
        // VK_NUM_LOCK.
        session.keySender.sendKey(0, 20, null, null);
        session.keySender.sendKey(1, 20, null, null);

        return;
    }
    
    /**
     * Sends a ScrollLock press and release to the remote system.
     */
    final void toggleScrollLock() {
        session.keySender.sendKey(0, 145, null, null);
        session.keySender.sendKey(1, 145, null, null);

        return;
    }

    /**
     * The checked ClassNotFoundException is wrapped in an unchecked NoClassDefFoundError, keeping
     * it as the cause, so the constructor needs no throws clause.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
