/*
 * An on-screen keyboard: key cells are laid out over a background image, and mouse clicks on them
 * become synthetic KeyEvents passed to one KeyListener. keys holds the default geometry, which
 * loadImages builds through layoutKeys. displayKeys is a per-language working copy that the
 * language combo's listener rebuilds from keys, and all hit-testing and highlighting read it.
 * While a key is held, repeatTimer replays lastEvent. Toggling modifier cells are tracked in
 * pressedKeys until releaseAllKeys releases them. updateKeyHighlight lights cells for key events
 * arriving from elsewhere. Required order: loadImages first, then a language selection, before the
 * mouse handlers or highlight methods are used.
 */
package unnamed;

import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class KeyboardPanel extends JDesktopPane {

    /**
     * Cells of toggling modifiers (group 1) that have been clicked. releaseAllKeys walks this raw
     * Vector and casts each entry back to LabelCell.
     */
    private Vector pressedKeys = new Vector();

    /**
     * Most recent event built by dispatchKeyEvent, stored even when no listener is set. The repeat
     * timer reads its code, char and location. It is non-null whenever the timer fires, because
     * only a press that has just set it can start the timer.
     */
    KeyEvent lastEvent;
    
    private boolean latched = false;

    private Counter keyState = new Counter();

    public JButton expandButton = new JButton();

    public JLabel background = new JLabel();

    private JLabel hoverTop = new JLabel();

    private JLabel hoverBottom = new JLabel();

    /**
     * One label shared by every ordinary cell, so at most one ordinary key is lit at a time; each
     * user moves it to its own cell's bounds before showing it.
     */
    public JLabel pressedHighlight = new JLabel();

    /**
     * Lights the other half of the two-row Enter key (cells 27 and 40) whenever either half is
     * pressed or highlighted.
     */
    private JLabel enterHighlight = new JLabel();

    /**
     * Highlight over the scroll-lock cell (77); numKeyLabel below does the same for cell 105.
     * setLockIndicators controls the visibility of both.
     */
    private JLabel scrollKeyLabel = new JLabel();

    private JLabel numKeyLabel = new JLabel();

    private JLabel keypadLabel = new JLabel();

    private JLabel capsKeyLabel = new JLabel();

    private JLabel altGrLabel = new JLabel();

    private JLabel altLabel = new JLabel();

    public JLabel menuLabel = new JLabel();

    public JLabel fnLabel = new JLabel();

    public JLabel leftShiftLabel = new JLabel();

    public JLabel rightShiftLabel = new JLabel();

    public JLabel ctrlLabel = new JLabel();

    private JLabel ctrlIconLabel = new JLabel();

    private JLabel rightArrowLabel = new JLabel();

    /**
     * Sole receiver of synthetic events. While it is null, dispatchKeyEvent only records lastEvent
     * and never starts or stops the repeat timer.
     */
    private KeyListener listener = null;

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public final void setKeyListener(KeyListener listener) {
        this.listener = listener;
    }

    /**
     * Field initializers, including repeatTimer declared further down, run before this body, so
     * setting the timer's initial delay here works. A held key first repeats after 500 ms, then
     * every 30 ms.
     */
    public KeyboardPanel() {
        new JPanel();
        Locale[] locales = new Locale[] {
            new Locale("en", "US"),
            new Locale("ja", "JP")};
        repeatTimer.setInitialDelay(500);
        setFocusable(true);
        // Tab must stay in this panel instead of moving the focus on
        KeyStroke tabKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        AbstractAction noAction = new AbstractAction() {

            public final void actionPerformed(ActionEvent actionevent) {
            }
        };
        // With an empty forward traversal set, Tab no longer moves focus off the panel. The
        // WHEN_FOCUSED binding below maps Tab to an action that does nothing, so Swing's key
        // bindings swallow it.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<>());
        InputMap inputMap = getInputMap();
        inputMap.put(tabKey, "newtab");
        getActionMap().put("newtab", noAction);
    }

    /**
     * Default cells, built once by layoutKeys. Cells 13, 53 and 56–58 get bounds 0,0,0,0 and code
     * 0. A zero-size Rectangle contains no point, so they are never hit until a layout fills them
     * in.
     */
    LabelCell[] keys = new LabelCell[114];

    /**
     * Working copy used for every hit-test and highlight. Its cells are created in layoutKeys but
     * receive values only from the language listener, which copies them from keys.
     */
    LabelCell[] displayKeys = new LabelCell[114];

    private JLabel numLockIcon = new JLabel();

    private JLabel capsLockLabel = new JLabel();

    private JLabel scrollLockIcon = new JLabel();

    public JLabel deleteKeyLabel = new JLabel();

    public ImageIcon chineseLayoutIcon;

    public ImageIcon frenchLayoutIcon;

    public ImageIcon germanLayoutIcon;

    public ImageIcon hungarianLayoutIcon;

    public ImageIcon italianLayoutIcon;

    public ImageIcon japaneseLayoutIcon;

    public ImageIcon koreanLayoutIcon;

    public ImageIcon spanishLayoutIcon;

    public ImageIcon swedishLayoutIcon;

    public ImageIcon ukLayoutIcon;

    public ImageIcon usLayoutIcon;

    public ImageIcon usIntLayoutIcon;

    public ImageIcon russianLayoutIcon;

    public ImageIcon portugueseLayoutIcon;

    private ImageIcon capsIcon;

    private ImageIcon numIcon;

    private ImageIcon scrollIcon;

    private ImageIcon clickedIcon;

    private ImageIcon pressedIcon;

    private ImageIcon hoverIcon;

    private ImageIcon shiftIcon;

    private ImageIcon ctrlIcon;

    private ImageIcon shiftDownIcon;

    private ImageIcon keypadIcon;

    public JComboBox languageBox = new JComboBox();

    /**
     * These three rectangles equal the literal bounds given to numLockIcon, capsLockLabel and
     * scrollLockIcon in layoutKeys, so moving an indicator requires editing both places.
     * handleMousePress tests them before any key cell.
     */
    private static final Rectangle numLockRect = new Rectangle(519, 27, 27, 27);

    private static final Rectangle capsLockRect = new Rectangle(546, 27, 27, 27);

    private static final Rectangle scrollLockRect = new Rectangle(573, 27, 27, 27);

    /**
     * Must run once before the panel is used: it is the only caller of layoutKeys, so without it
     * every keys and displayKeys slot stays null. shiftIcon, ctrlIcon, pressedIcon and
     * shiftDownIcon are separate ImageIcon objects that share the clicked image's pixels.
     */
    final void loadImages() {
        hoverIcon = ResourceCache.getInstance().getImage("hover.png");
        clickedIcon = ResourceCache.getInstance().getImage("clicked.png");
        shiftIcon = new ImageIcon(clickedIcon.getImage());
        ctrlIcon = new ImageIcon(clickedIcon.getImage());
        pressedIcon = new ImageIcon(clickedIcon.getImage());
        shiftDownIcon = new ImageIcon(clickedIcon.getImage());
        ImageIcon imageicon = new ImageIcon(clickedIcon.getImage());
        imageicon = new ImageIcon(clickedIcon.getImage());
        imageicon = new ImageIcon(clickedIcon.getImage());
        imageicon = new ImageIcon(clickedIcon.getImage());
        imageicon = new ImageIcon(clickedIcon.getImage());
        imageicon = ResourceCache.getInstance().getImage("german_numpad_del.gif");
        deleteKeyLabel.setIcon(imageicon);
        capsIcon = ResourceCache.getInstance().getImage("caps1.gif");
        numIcon = ResourceCache.getInstance().getImage("num1.gif");
        scrollIcon = ResourceCache.getInstance().getImage("scroll1.gif");
        imageicon = ResourceCache.getInstance().getImage("backbtn.gif");
        imageicon = ResourceCache.getInstance().getImage("nextbtn.gif");
        keypadIcon = ResourceCache.getInstance().getImage("keypad.gif");
        chineseLayoutIcon = ResourceCache.getInstance().getImage("cn_kb.gif");
        frenchLayoutIcon = ResourceCache.getInstance().getImage("fr_kb.gif");
        germanLayoutIcon = ResourceCache.getInstance().getImage("ge_kb.gif");
        hungarianLayoutIcon = ResourceCache.getInstance().getImage("hu_kb.gif");
        italianLayoutIcon = ResourceCache.getInstance().getImage("it_kb.gif");
        japaneseLayoutIcon = ResourceCache.getInstance().getImage("jp_kb.gif");
        koreanLayoutIcon = ResourceCache.getInstance().getImage("ko_kb.gif");
        spanishLayoutIcon = ResourceCache.getInstance().getImage("sp_kb.gif");
        swedishLayoutIcon = ResourceCache.getInstance().getImage("sw_kb.gif");
        ukLayoutIcon = ResourceCache.getInstance().getImage("uk_kb.gif");
        usLayoutIcon = ResourceCache.getInstance().getImage("us_kb.gif");
        usIntLayoutIcon = ResourceCache.getInstance().getImage("usint_kb.gif");
        russianLayoutIcon = ResourceCache.getInstance().getImage("ru_kb.gif");
        portugueseLayoutIcon = ResourceCache.getInstance().getImage("pt_kb.gif");
        // Runs last because layoutKeys assigns the icons loaded above to its labels.
        layoutKeys();
    }

    /**
     * Uses the panel itself as the event source. Called by mouse handling, releaseAllKeys and the
     * repeat timer.
     */
    public final synchronized void dispatchKey(int mode, int keyCode, char keyChar, int location, boolean press) {
        dispatchKeyEvent(this, mode, keyCode, keyChar, location, press);
    }

    /**
     * Builds one KeyEvent with comp as its source and hands it to the listener. mode is the repeat
     * mode, and press is true for a press, false for a release. Both dispatch methods lock this
     * panel; dispatchKey re-enters the same monitor, which Java permits.
     */
    public final synchronized void dispatchKeyEvent(Component comp, int mode, int keyCode, char keyChar, int location, boolean press) {
        KeyEvent kbevent;
        int id = KeyEvent.KEY_PRESSED;
        if(!press)
            id = KeyEvent.KEY_RELEASED;
        // Time and modifiers are always 0, so listeners learn of Shift or Ctrl only from those
        // keys' own press and release events. The location is passed through unchanged.
        kbevent = new KeyEvent(comp, id, 0L, 0, keyCode, keyChar, location);
        // Stored before the listener check, so the timer replays exactly this event's code, char
        // and location.
        lastEvent = kbevent;
        if(listener != null)
            if(press) {
                // On a press, mode 1 (re)starts the timer, mode 0 stops it, and mode 2, used only
                // by the timer itself, leaves it running. If each repeat restarted the timer,
                // every repeat would wait the full 500 ms again.
                if(mode == 1) {
                    repeatTimer.restart();
                } else if(mode == 0) {
                    repeatTimer.stop();
                }
                listener.keyPressed(kbevent);
            } else {
                // Only a mode-1 release stops the timer. A mode-0 release, sent when a latched
                // modifier turns off, leaves it as it is.
                if(mode == 1) {
                    repeatTimer.stop();
                }
                listener.keyReleased(kbevent);
            }
    }

    // repeats the last key while it is held down
    private Timer repeatTimer = new Timer(30, new ActionListener() {

        // Fires on the event dispatch thread every 30 ms while running and sends another press of
        // the last key with mode 2. Repetition ends when a mode-1 release or a mode-0 press stops
        // the timer, as from handleMousePress or releaseAllKeys.
        public final void actionPerformed(ActionEvent actionevent) {
            dispatchKey(2, lastEvent.getKeyCode(), lastEvent.getKeyChar(), lastEvent.getKeyLocation(), true);
        }
    });

    /**
     * Builds the 114 default cells, positions and adds every label, and registers the mouse,
     * motion and combo listeners. Each call adds another set of listeners.
     */
    private void layoutKeys() {
        int i = 0;
        setFocusable(true);
        // With a null layout every child is placed with setBounds. All children share the default
        // layer of this JDesktopPane, where a component added later sits below earlier ones.
        // background is therefore added last, so it is drawn under the highlights and icons.
        setLayout(null);
        hoverTop.setIcon(hoverIcon);
        hoverBottom.setIcon(hoverIcon);
        rightShiftLabel.setIcon(shiftDownIcon);
        leftShiftLabel.setIcon(shiftDownIcon);
        ctrlIconLabel.setIcon(shiftIcon);
        rightArrowLabel.setIcon(ctrlIcon);
        ctrlLabel.setIcon(ctrlIcon);
        leftShiftLabel.setVisible(false);
        rightShiftLabel.setVisible(false);
        altGrLabel.setIcon(clickedIcon);
        menuLabel.setIcon(clickedIcon);
        altLabel.setIcon(clickedIcon);
        fnLabel.setIcon(clickedIcon);
        pressedHighlight.setIcon(clickedIcon);
        enterHighlight.setIcon(clickedIcon);
        scrollKeyLabel.setIcon(clickedIcon);
        numKeyLabel.setIcon(clickedIcon);
        capsKeyLabel.setIcon(pressedIcon);
        keypadLabel.setIcon(keypadIcon);
        expandButton.setMargin(new Insets(0, 0, 0, 0));
        expandButton.setText(">");
        add(capsLockLabel);
        add(scrollLockIcon);
        add(numLockIcon);
        add(scrollKeyLabel);
        add(numKeyLabel);
        capsLockLabel.setIcon(capsIcon);
        scrollLockIcon.setIcon(scrollIcon);
        numLockIcon.setIcon(numIcon);
        numLockIcon.setBounds(519, 27, 27, 27);
        capsLockLabel.setBounds(546, 27, 27, 27);
        scrollLockIcon.setBounds(573, 27, 27, 27);
        deleteKeyLabel.setVisible(true);
        deleteKeyLabel.setBounds(575, 169, 19, 19);
        // Both arrays get fresh cells, but only keys is initialised here; displayKeys waits for
        // the language listener.
        for(; i < keys.length; i++) {
            keys[i] = new LabelCell();
            displayKeys[i] = new LabelCell();
        }
        // Arguments are x, y, width, height, key code, character, key location, group and
        // highlight label. Rows sit at y = 0, 27, 54 … in 27-pixel steps, so number-row key n
        // starts at x = 27 × n; for example keys[3] is at 81. Group 0 is a momentary key, group 1
        // a toggling modifier, and 0x80000000 a key that sends keyTyped on release.
        keys[0].init(0, 54, 27, 27, 192, '`', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[1].init(27, 54, 27, 27, 49, '1', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[2].init(54, 54, 27, 27, 50, '2', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[3].init(81, 54, 27, 27, 51, '3', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[4].init(108, 54, 27, 27, 52, '4', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[5].init(135, 54, 27, 27, 53, '5', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[6].init(162, 54, 27, 27, 54, '6', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[7].init(189, 54, 27, 27, 55, '7', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[8].init(216, 54, 27, 27, 56, '8', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[9].init(243, 54, 27, 27, 57, '9', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[10].init(270, 54, 27, 27, 48, '0', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[11].init(297, 54, 27, 27, 45, '-', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[12].init(324, 54, 27, 27, 61, '=', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        // Zero-size placeholder with code 0, filled only by the Chinese, Japanese and Korean
        // layouts.
        keys[13].init(0, 0, 0, 0, 0, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[14].init(351, 54, 60, 27, 8, '\b', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[15].init(41, 81, 27, 27, 81, 'q', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[16].init(68, 81, 27, 27, 87, 'w', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[17].init(95, 81, 27, 27, 69, 'e', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[18].init(122, 81, 27, 27, 82, 'r', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[19].init(149, 81, 27, 27, 84, 't', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[20].init(176, 81, 27, 27, 89, 'y', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[21].init(203, 81, 27, 27, 85, 'u', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[22].init(230, 81, 27, 27, 73, 'i', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[23].init(257, 81, 27, 27, 79, 'o', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[24].init(284, 81, 27, 27, 80, 'p', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[25].init(311, 81, 27, 27, 91, '[', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[26].init(338, 81, 27, 27, 93, ']', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        // Upper half of Enter: 46 wide on the y = 81 row. Cell 40 is the lower half, 39 wide on
        // the y = 108 row, with the same code 10 and standard location. Highlighting code pairs
        // the two through enterHighlight.
        keys[27].init(365, 81, 46, 27, 10, '\n', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[28].init(48, 108, 27, 27, 65, 'a', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[29].init(75, 108, 27, 27, 83, 's', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[30].init(102, 108, 27, 27, 68, 'd', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[31].init(129, 108, 27, 27, 70, 'f', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[32].init(156, 108, 27, 27, 71, 'g', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[33].init(183, 108, 27, 27, 72, 'h', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[34].init(210, 108, 27, 27, 74, 'j', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[35].init(237, 108, 27, 27, 75, 'k', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[36].init(264, 108, 27, 27, 76, 'l', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[37].init(291, 108, 27, 27, 59, ';', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[38].init(318, 108, 27, 27, 222, '\'', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[39].init(345, 108, 27, 27, 92, '\\', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[40].init(372, 108, 39, 27, 10, '\n', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        // Group 1 with its own label: each press toggles this key instead of pressing and
        // releasing it.
        keys[41].init(0, 135, 34, 27, KeyEvent.VK_SHIFT, '?', KeyEvent.KEY_LOCATION_LEFT, 1, leftShiftLabel);
        keys[42].init(34, 135, 27, 27, 18184, '<', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[43].init(62, 135, 27, 27, 90, 'z', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[44].init(89, 135, 27, 27, 88, 'x', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[45].init(116, 135, 27, 27, 67, 'c', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[46].init(143, 135, 27, 27, 86, 'v', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[47].init(170, 135, 27, 27, 66, 'b', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[48].init(197, 135, 27, 27, 78, 'n', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[49].init(224, 135, 27, 27, 77, 'm', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[50].init(251, 135, 27, 27, 44, ',', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[51].init(278, 135, 27, 27, 46, '.', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[52].init(305, 135, 27, 27, 47, '/', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[53].init(0, 0, 0, 0, 0, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[54].init(332, 135, 79, 27, KeyEvent.VK_SHIFT, (char)255, KeyEvent.KEY_LOCATION_RIGHT, 1, rightShiftLabel);
        keys[55].init(109, 162, 165, 27, 32, ' ', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[56].init(0, 0, 0, 0, 0, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[57].init(0, 0, 0, 0, 0, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[58].init(0, 0, 0, 0, 0, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[59].init(274, 162, 41, 27, KeyEvent.VK_ALT, (char)255, KeyEvent.KEY_LOCATION_RIGHT, 1, ctrlLabel);
        keys[60].init(315, 162, 27, 27, 18178, '?', KeyEvent.KEY_LOCATION_RIGHT, 1, fnLabel);
        keys[61].init(342, 162, 27, 27, 525, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[62].init(369, 162, 42, 27, 17, (char)255, KeyEvent.KEY_LOCATION_RIGHT, 1, menuLabel);
        keys[63].init(0, 27, 27, 27, 27, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[64].init(41, 27, 27, 27, 112, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[65].init(68, 27, 27, 27, 113, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[66].init(95, 27, 27, 27, 114, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[67].init(122, 27, 27, 27, 115, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[68].init(164, 27, 27, 27, 116, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[69].init(191, 27, 27, 27, 117, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[70].init(218, 27, 27, 27, 118, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[71].init(246, 27, 27, 27, 119, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[72].init(287, 27, 27, 27, 120, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[73].init(314, 27, 27, 27, 121, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[74].init(341, 27, 27, 27, 122, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[75].init(368, 27, 27, 27, 123, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[76].init(425, 27, 27, 27, 154, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[77].init(452, 27, 27, 27, 145, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[78].init(479, 27, 27, 27, 19, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[79].init(425, 54, 27, 27, 155, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[80].init(452, 54, 27, 27, 36, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[81].init(479, 54, 27, 27, 33, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[82].init(0, 81, 41, 27, 9, '\t', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[83].init(425, 81, 27, 27, 127, '\177', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[84].init(452, 81, 27, 27, 35, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[85].init(479, 81, 27, 27, 34, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        // Caps lock uses capsKeyLabel, which setLockIndicators also drives, instead of the shared
        // pressedHighlight.
        keys[86].init(0, 108, 48, 27, KeyEvent.VK_CAPS_LOCK, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, capsKeyLabel);
        keys[87].init(452, 135, 27, 27, 38, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[88].init(0, 162, 41, 27, KeyEvent.VK_CONTROL, '?', KeyEvent.KEY_LOCATION_LEFT, 1, altGrLabel);
        keys[89].init(41, 162, 27, 27, 18177, '?', KeyEvent.KEY_LOCATION_LEFT, 1, altLabel);
        keys[90].init(68, 162, 41, 27, KeyEvent.VK_ALT, '?', KeyEvent.KEY_LOCATION_LEFT, 1, rightArrowLabel);
        keys[91].init(425, 162, 27, 27, 37, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[92].init(452, 162, 27, 27, 40, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        keys[93].init(479, 162, 27, 27, 39, '?', KeyEvent.KEY_LOCATION_STANDARD, 0, pressedHighlight);
        // Keypad cells lie at x ≥ 519, but handleMousePress reports location 4 only for points
        // with x > 519. The location it sends comes from the click point, not from these cells'
        // location field.
        keys[94].init(519, 162, 54, 27, 96, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[95].init(573, 162, 27, 27, 110, '\177', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[96].init(519, 135, 27, 27, 97, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[97].init(546, 135, 27, 27, 98, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[98].init(573, 135, 27, 27, 99, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[99].init(519, 108, 27, 27, 100, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[100].init(546, 108, 27, 27, 101, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[101].init(573, 108, 27, 27, 102, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[102].init(519, 81, 27, 27, 103, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[103].init(546, 81, 27, 27, 104, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[104].init(573, 81, 27, 27, 105, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[105].init(519, 54, 27, 27, 144, '?', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[106].init(546, 54, 27, 27, 111, '/', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[107].init(573, 54, 27, 27, 106, '*', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[108].init(600, 54, 27, 27, 109, '-', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[109].init(600, 81, 27, 54, 107, '+', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        keys[110].init(600, 135, 27, 54, 10, '\n', KeyEvent.KEY_LOCATION_NUMPAD, 0, pressedHighlight);
        // Top-row cells at x 0, 62 and 124 in group 0x80000000. A press sends nothing; a release
        // sends a keyTyped event.
        keys[111].init(0, 0, 48, 27, 17920, '?', KeyEvent.KEY_LOCATION_STANDARD, 0x80000000, pressedHighlight);
        keys[112].init(62, 0, 48, 27, 17921, '?', KeyEvent.KEY_LOCATION_STANDARD, 0x80000000, pressedHighlight);
        keys[113].init(124, 0, 48, 27, 17922, '?', KeyEvent.KEY_LOCATION_STANDARD, 0x80000000, pressedHighlight);
        // The model comes from languageNames, so a combo index is also an index into languageCodes
        // and a case of the switch below. DefaultComboBoxModel preselects the first entry, but the
        // listener is not attached yet, so this fires nothing.
        languageBox.setModel(new DefaultComboBoxModel(languageNames));
        add(rightArrowLabel);
        add(ctrlLabel);
        add(ctrlIconLabel);
        add(leftShiftLabel);
        add(rightShiftLabel);
        add(altGrLabel);
        add(menuLabel);
        add(altLabel);
        add(fnLabel);
        add(capsKeyLabel);
        // Each modifier highlight is sized to its cell's default bounds and hidden until toggled.
        // Only the Japanese layout moves some of them later.
        altGrLabel.setBounds(keys[88].bounds);
        capsKeyLabel.setBounds(keys[86].bounds);
        leftShiftLabel.setBounds(keys[41].bounds);
        altLabel.setBounds(keys[89].bounds);
        rightArrowLabel.setBounds(keys[90].bounds);
        menuLabel.setBounds(keys[62].bounds);
        ctrlLabel.setBounds(keys[59].bounds);
        rightShiftLabel.setBounds(keys[54].bounds);
        fnLabel.setBounds(keys[60].bounds);
        altGrLabel.setVisible(false);
        leftShiftLabel.setVisible(false);
        rightArrowLabel.setVisible(false);
        altLabel.setVisible(false);
        menuLabel.setVisible(false);
        rightShiftLabel.setVisible(false);
        ctrlLabel.setVisible(false);
        fnLabel.setVisible(false);
        // Lock-key highlights sit over the scroll and num cells. Their visibility comes from
        // setLockIndicators.
        scrollKeyLabel.setBounds(keys[77].bounds);
        numKeyLabel.setBounds(keys[105].bounds);
        capsKeyLabel.setBounds(keys[86].bounds);
        add(pressedHighlight);
        add(enterHighlight);
        pressedHighlight.setVisible(false);
        enterHighlight.setVisible(false);
        add(hoverTop);
        add(hoverBottom);
        keypadLabel.setIcon(keypadIcon);
        add(deleteKeyLabel);
        add(keypadLabel);
        // The keypad image starts at x = 412, to the right of the 400–414 expand button. It is
        // added before background, so it stays above it where they overlap.
        keypadLabel.setBounds(412, 0, 216, 190);
        expandButton.setText(">");
        add(expandButton);
        expandButton.setBounds(400, 0, 14, 27);
        languageBox.setBounds(290, 0, 110, 18);
        add(languageBox);
        add(background);
        background.setBounds(0, 0, 420, 190);
        hoverTop.setVisible(false);
        hoverBottom.setVisible(false);
        // After each press or release the focus is handed to the main frame's focus target and
        // WindowGridPanel.focusView runs, so the panel does not keep the focus.
        addMouseListener(new MouseAdapter() {

            public final void mouseEntered(MouseEvent mouseevent) {
                // Simply entering the panel also moves focus away; the event is consumed first.
                mouseevent.consume();
                ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocus();
                WindowGridPanel.focusView();
            }


            public final void mousePressed(MouseEvent mouseevent) {
                handleMousePress(KeyboardPanel.this, mouseevent, true);
                ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocus();
                WindowGridPanel.focusView();
            }


            public final void mouseExited(MouseEvent mouseevent) {
                // Hiding both hover labels on exit, since showHoverLabels never hides hoverTop by
                // itself.
                hideHoverLabels(KeyboardPanel.this, mouseevent);
            }


            public final void mouseReleased(MouseEvent mouseevent) {
                handleMousePress(KeyboardPanel.this, mouseevent, false);
                ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocus();
                WindowGridPanel.focusView();
            }

        });
        // Only plain motion updates the hover labels; drags do not call showHoverLabels.
        addMouseMotionListener(new MouseMotionAdapter() {

            public final void mouseMoved(MouseEvent mouseevent) {
                showHoverLabels(KeyboardPanel.this, mouseevent);
            }

        });
        ActionListener actionlistener = new ActionListener() {

            // Runs on every action event from languageBox, whether from the user or from
            // setLanguageIndex.
            public final void actionPerformed(ActionEvent actionevent) {
                int k = languageBox.getSelectedIndex();
                deleteKeyLabel.setVisible(false);
                // Latched modifiers are released first, with their current codes and locations,
                // before the cells change underneath them.
                releaseAllKeys();
                // start from the default layout, then apply the language's changes
                for(int i = 0; i < keys.length; i++) {
                    LabelCell displayCell = displayKeys[i];
                    LabelCell defaultCell = keys[i];
                    // Bounds are copied into a new Rectangle, so a later setBounds or init on the
                    // display cell leaves the default in keys unchanged. The label reference is
                    // shared, not copied.
                    displayCell.bounds = new Rectangle(defaultCell.bounds);
                    displayCell.keyCode = defaultCell.keyCode;
                    displayCell.symbol = defaultCell.symbol;
                    displayCell.group = defaultCell.group;
                    displayCell.location = defaultCell.location;
                    displayCell.label = defaultCell.label;
                }

                // Cases follow languageNames order. default covers index 13 (US International) and
                // also -1 when nothing is selected. Each case applies its changes and returns.
                switch(k) {
                case 0:
                    background.setIcon(chineseLayoutIcon);
                    // Chinese: placeholder 13 becomes a key at x 351, and backspace narrows to 33
                    // starting at 378 (351 + 27). Cell 39 vanishes, and cell 40 widens to 66,
                    // covering x 345–411. Left shift widens to 62, absorbing cell 42's space. A
                    // location argument of 1 is KEY_LOCATION_STANDARD.
                    displayKeys[13].init(351, 54, 27, 27, 92, '?', 1, 0, pressedHighlight);
                    displayKeys[14].init(378, 54, 33, 27, 8, '?', 1, 0, pressedHighlight);
                    displayKeys[39].setBounds(0, 0, 0, 0);
                    displayKeys[40].init(345, 108, 66, 27, 10, '\n', 1, 0, pressedHighlight);
                    displayKeys[41].setBounds(0, 135, 62, 27);
                    displayKeys[42].setBounds(0, 0, 0, 0);
                    return;

                case 1:
                    background.setIcon(ukLayoutIcon);
                    return;

                case 2:
                    background.setIcon(usLayoutIcon);
                    // US: left shift widens to 62 and cell 42 gets zero size, so clicks at x 34–61
                    // on that row hit shift.
                    displayKeys[41].setBounds(0, 135, 62, 27);
                    displayKeys[42].setBounds(0, 0, 0, 0);
                    return;

                case 3:
                    background.setIcon(frenchLayoutIcon);
                    return;

                case 4:
                    // The extra delete-key image is shown only for German, Hungarian, Russian and
                    // Swedish; the listener hid it above for every other case.
                    deleteKeyLabel.setVisible(true);
                    background.setIcon(germanLayoutIcon);
                    return;

                case 5:
                    deleteKeyLabel.setVisible(true);
                    background.setIcon(hungarianLayoutIcon);
                    return;

                case 6:
                    background.setIcon(italianLayoutIcon);
                    return;

                case 7:
                    background.setIcon(japaneseLayoutIcon);
                    // Japanese fills placeholders 13, 53 and 56–58 and narrows right shift and
                    // space to make room. Location arguments 2 and 3 are KEY_LOCATION_LEFT and
                    // KEY_LOCATION_RIGHT.
                    displayKeys[13].init(351, 54, 27, 27, 18182, '?', 1, 0, pressedHighlight);
                    displayKeys[27].setBounds(365, 81, 46, 27);
                    displayKeys[39].init(345, 108, 27, 27, 92, '?', 1, 0, pressedHighlight);
                    displayKeys[40].setBounds(372, 108, 39, 27);
                    displayKeys[41].setBounds(0, 135, 62, 27);
                    displayKeys[14].setBounds(378, 54, 33, 27);
                    displayKeys[25].init(311, 81, 27, 27, 512, '?', 1, 0, pressedHighlight);
                    displayKeys[26].init(338, 81, 27, 27, 93, '?', 1, 0, pressedHighlight);
                    displayKeys[53].init(331, 135, 27, 27, 18193, '?', 1, 0, pressedHighlight);
                    displayKeys[54].setBounds(358, 135, 52, 27);
                    displayKeys[55].setBounds(135, 162, 94, 27);
                    displayKeys[56].init(109, 162, 27, 27, 29, '?', 2, 0, pressedHighlight);
                    displayKeys[57].init(229, 162, 27, 27, 28, '?', 3, 0, pressedHighlight);
                    displayKeys[58].init(256, 162, 27, 27, 241, '?', 3, 0, pressedHighlight);
                    displayKeys[59].init(284, 162, 27, 27, 18, (char)255, 3, 1, ctrlLabel);
                    displayKeys[60].init(310, 162, 27, 27, 18178, '?', 3, 1, fnLabel);
                    displayKeys[61].init(337, 162, 27, 27, 525, '?', 3, 0, pressedHighlight);
                    displayKeys[62].init(362, 162, 48, 27, 17, (char)255, 3, 1, menuLabel);
                    // The modifier highlight labels are re-sized to this layout's changed cells.
                    rightShiftLabel.setBounds(displayKeys[54].bounds);
                    ctrlLabel.setBounds(displayKeys[59].bounds);
                    fnLabel.setBounds(displayKeys[62].bounds);
                    menuLabel.setBounds(displayKeys[61].bounds);
                    return;

                case 8:
                    background.setIcon(koreanLayoutIcon);
                    // Korean removes cell 39, widens cell 40 to 66, and makes left shift span 62.
                    // Cells 56, 57 and the space bar are re-fitted around the narrower space key
                    // at x 136.
                    displayKeys[27].init(365, 81, 46, 27, 10, '\n', 1, 0, pressedHighlight);
                    displayKeys[39].setBounds(0, 0, 0, 0);
                    displayKeys[40].init(345, 108, 66, 27, 10, '\n', 1, 0, pressedHighlight);
                    displayKeys[41].init(0, 135, 62, 27, 16, '?', 2, 1, leftShiftLabel);
                    displayKeys[42].init(0, 0, 0, 0, 0, '?', 1, 0, pressedHighlight);
                    displayKeys[13].init(351, 54, 27, 27, 92, '\\', 3, 0, pressedHighlight);
                    displayKeys[14].init(378, 54, 33, 27, 8, '?', 3, 0, pressedHighlight);
                    displayKeys[52].init(305, 135, 27, 27, 47, '/', 3, 0, pressedHighlight);
                    displayKeys[55].init(136, 162, 111, 27, 32, ' ', 3, 0, pressedHighlight);
                    displayKeys[56].init(109, 162, 27, 27, 263, (char)255, 3, 0, pressedHighlight);
                    displayKeys[57].init(247, 162, 27, 27, 18194, (char)255, 1, 0, pressedHighlight);
                    displayKeys[59].init(274, 162, 41, 27, 18, (char)255, 1, 1, ctrlLabel);
                    return;

                case 9:
                    background.setIcon(portugueseLayoutIcon);
                    // Portuguese changes only cell 39's character; Russian below does the same and
                    // also shows the delete image.
                    displayKeys[39].init(345, 108, 27, 27, 92, '*', 1, 0, pressedHighlight);
                    return;

                case 10:
                    deleteKeyLabel.setVisible(true);
                    background.setIcon(russianLayoutIcon);
                    displayKeys[39].init(345, 108, 27, 27, 92, '*', 1, 0, pressedHighlight);
                    return;

                case 11:
                    background.setIcon(spanishLayoutIcon);
                    displayKeys[0].init(0, 54, 27, 27, 192, '`', 1, 0, pressedHighlight);
                    return;

                case 12:
                    deleteKeyLabel.setVisible(true);
                    background.setIcon(swedishLayoutIcon);
                    // Swedish keeps cell 39's code 92 but gives it a different character.
                    displayKeys[39].init(345, 108, 27, 27, 92, '}', 1, 0, pressedHighlight);
                    return;

                default:
                    background.setIcon(usIntLayoutIcon);
                    displayKeys[39].init(345, 108, 27, 27, 92, '}', 1, 0, pressedHighlight);
                    displayKeys[41].setBounds(0, 135, 62, 27);
                    displayKeys[42].setBounds(0, 0, 0, 0);
                    return;
                }
            }

        };
        languageBox.addActionListener(actionlistener);
    }

    /**
     * Lights or hides the first display cell whose code and location both match an event from
     * elsewhere. For example, code 10 at standard location matches cell 27 before 40, so 27's
     * label is lit and enterHighlight covers 40. Numpad Enter (location 4) matches only cell 110.
     */
    public final void updateKeyHighlight(KeyEvent kbevent, boolean flag) {
        int i = kbevent.getKeyCode();
        for(int j = 0; j < displayKeys.length; j++)
            if(displayKeys[j].keyCode == i && displayKeys[j].location == kbevent.getKeyLocation()) {
                if(j == 27) {
                    enterHighlight.setBounds(displayKeys[40].bounds);
                    enterHighlight.setVisible(flag);
                } else
                if(j == 40) {
                    enterHighlight.setBounds(displayKeys[27].bounds);
                    enterHighlight.setVisible(flag);
                }
                // The label is re-sized on every call because pressedHighlight is shared by many
                // cells.
                JLabel jlabel1 = displayKeys[j].prepareLabel();
                jlabel1.setBounds(displayKeys[j].bounds);
                // For code 20 the label stays visible while capsLockLabel is shown, so a release
                // does not hide a lit lock key.
                if(i == 20) {
                    jlabel1.setVisible(flag);
                    if(capsLockLabel.isVisible())
                        jlabel1.setVisible(true);
                } else {
                    jlabel1.setVisible(flag);
                }
                // Stops at the first match, so at most one cell changes per event.
                break;
            }

    }

    /**
     * Index of the last cell pressed. It stays -1 until the first press lands on a cell; release
     * handling reads it.
     */
    private int selectedKeyIndex = -1;

    public final int getLanguageIndex() {
        return languageBox.getSelectedIndex();
    }

    /**
     * Maps a combo index to a code. An index of 14 or more is logged and replaced by 0, giving
     * "zh". A negative index is not caught here, so the array access throws.
     */
    public final String getLanguageName(int i) {
        if(i >= languageCodes.length) {
            System.out.println(new StringBuffer().append("Lang index overflow: ").append(i).toString());
            i = 0;
        }
        return languageCodes[i];
    }

    /**
     * Selecting an index fires the combo's action, which rebuilds displayKeys. The combo is also
     * made unfocusable on every call.
     */
    public final void setLanguageIndex(int i) {
        languageBox.setSelectedIndex(i);
        languageBox.setFocusable(false);
    }

    /**
     * Exact, case-sensitive match against languageCodes; "ja" gives 7, and no match gives 0. A
     * null name throws from s.equals.
     */
    public final void setLanguageByName(String s) {
        int i = 0;
        for(int j = 0; j < languageCodes.length; j++)
            if(s.equals(languageCodes[j])) {
                i = j;
                break;
            }

        setLanguageIndex(i);
    }

    /**
     * Parallel to languageCodes: entry n of each names the same layout, and both follow the
     * switch's case order.
     */
    private String languageNames[] = {
        "Chinese", "English UK", "English US", "French", "German", "Hungarian", "Italian", "Japanese", "Korean", "Portuguese", 
        "Russian", "Spanish", "Swedish", "US International"
    };

    private String languageCodes[] = {
        "zh", "en_GB", "en_US", "fr", "de", "hu", "it", "ja", "ko", "pt", 
        "ru", "es", "sv", "en_INT"
    };

    /**
     * Each flag drives both the indicator icon above the keypad and the highlight over its key.
     */
    public final void setLockIndicators(boolean caps, boolean scroll, boolean num) {
        capsLockLabel.setVisible(caps);
        capsKeyLabel.setVisible(caps);
        numLockIcon.setVisible(num);
        numKeyLabel.setVisible(num);
        scrollLockIcon.setVisible(scroll);
        scrollKeyLabel.setVisible(scroll);
    }

    /**
     * Handles one mouse press (flag true) or release (flag false). It tests the lock indicator
     * rectangles first, then the display cells, and ends with a single dispatch.
     */
    static void handleMousePress(KeyboardPanel kbdpanel, MouseEvent mouseevent, boolean flag) {
        char c = ' ';
        Point point = mouseevent.getPoint();
        int i = 0;
        int j = 0;
        int k = 0;
        // The caps indicator uses keys[86]'s code from the default layout, not displayKeys. Mode 1
        // starts the repeat timer on press and stops it on release.
        if(capsLockRect.contains(point)) {
            kbdpanel.dispatchKey(1, kbdpanel.keys[86].keyCode, '?', KeyEvent.KEY_LOCATION_STANDARD, flag);
            return;
        }
        if(scrollLockRect.contains(point)) {
            kbdpanel.dispatchKey(1, 145, '?', KeyEvent.KEY_LOCATION_STANDARD, flag);
            return;
        }
        // Clicking the num indicator also lights the keypad cell 105 through pressedHighlight.
        if(numLockRect.contains(point)) {
            kbdpanel.dispatchKey(1, 144, '?', KeyEvent.KEY_LOCATION_NUMPAD, flag);
            kbdpanel.pressedHighlight.setBounds(kbdpanel.keys[105].bounds);
            kbdpanel.pressedHighlight.setVisible(flag);
            return;
        }
        // A release over no cell goes to the pressed key's cell. A press over no cell leaves i, c
        // and k at 0, ' ' and 0, and a code-0 event is still dispatched below.
        int l = 0;
        do {
            if(l >= kbdpanel.displayKeys.length)
                break;
            // On a press, the first cell containing the point wins. On a release, the chosen cell
            // is always selectedKeyIndex. For example, press on cell 45 then release over cell 28:
            // the loop meets 28 first, switches l to 45 and releases 45.
            if(kbdpanel.displayKeys[l].bounds.contains(point) || !flag && l == kbdpanel.selectedKeyIndex) {
                // a release belongs to the key that was pressed
                if(flag)
                    kbdpanel.selectedKeyIndex = l;
                else
                if(kbdpanel.selectedKeyIndex < 0)
                    break; // no key was pressed: the release goes with code 0, as the press did
                else
                if(l != kbdpanel.selectedKeyIndex)
                    l = kbdpanel.selectedKeyIndex;
                i = kbdpanel.displayKeys[l].keyCode;
                c = kbdpanel.displayKeys[l].symbol;
                k = kbdpanel.displayKeys[l].group;
                if(l == 27) {
                    kbdpanel.enterHighlight.setBounds(kbdpanel.displayKeys[40].bounds);
                    kbdpanel.enterHighlight.setVisible(flag);
                } else
                if(l == 40) {
                    kbdpanel.enterHighlight.setBounds(kbdpanel.displayKeys[27].bounds);
                    kbdpanel.enterHighlight.setVisible(flag);
                }
                kbdpanel.pressedHighlight.setBounds(kbdpanel.displayKeys[l].bounds);
                kbdpanel.pressedHighlight.setVisible(flag);
                // j is a key location worked out from this event's point: 4 right of x 519, 2 over
                // cells 88, 90 or 41, 3 over cells 54, 59 or 62, otherwise 1. A release dragged
                // elsewhere can therefore carry a different location than its press.
                if(point.x > 519)
                    j = 4;
                else
                if(kbdpanel.displayKeys[88].bounds.contains(point) || kbdpanel.displayKeys[90].bounds.contains(point) || kbdpanel.displayKeys[41].bounds.contains(point))
                    j = 2;
                else
                if(kbdpanel.displayKeys[54].bounds.contains(point) || kbdpanel.displayKeys[59].bounds.contains(point) || kbdpanel.displayKeys[62].bounds.contains(point))
                    j = 3;
                else
                    j = 1;
                // modifier keys toggle on each press
                if(k == 1) {
                    // Releases of toggling modifiers are ignored; the toggle happens on press.
                    if(!flag)
                        return;
                    // If the label is already shown, this press turns the modifier off. flag
                    // becomes false, so a release is dispatched. The cell ends up in pressedKeys
                    // either way, and releaseAllKeys skips entries whose label is hidden.
                    if(kbdpanel.displayKeys[l].prepareLabel().isVisible()) {
                        flag = false;
                        kbdpanel.pressedKeys.remove(kbdpanel.displayKeys[l]);
                    }
                    kbdpanel.displayKeys[l].prepareLabel().setVisible(flag);
                    if(!kbdpanel.pressedKeys.contains(kbdpanel.displayKeys[l]))
                        kbdpanel.pressedKeys.add(kbdpanel.displayKeys[l]);
                }
                break;
            }
            l++;
        } while(true);
        // The 0x80000000 group sends, on release only, a keyTyped event with id 0, the cell's code
        // and '?'. dispatchKey is not called, so the repeat timer is untouched.
        if(k == 0x80000000) {
            if(!flag && kbdpanel.listener != null) {
                KeyEvent kbevent = new KeyEvent(kbdpanel, 0, 0L, 0, i, '?', 0);
                kbdpanel.listener.keyTyped(kbevent);
            }
        } else {
            // A latched modifier (group 1) does not repeat: mode 0 stops the repeat timer.
            kbdpanel.dispatchKey(k == 1 ? 0 : 1, i, c, j, flag);
        }
    }

    /**
     * Called from mouseExited to hide both hover labels.
     */
    static void hideHoverLabels(KeyboardPanel kbdpanel, MouseEvent mouseevent) {
        kbdpanel.hoverTop.setVisible(false);
        kbdpanel.hoverBottom.setVisible(false);
    }

    /**
     * hoverBottom is hidden on every move and shown only over the other half of Enter. hoverTop
     * jumps to the first cell under the pointer; over no cell it keeps its last position.
     */
    static void showHoverLabels(KeyboardPanel kbdpanel, MouseEvent mouseevent) {
        Point point = mouseevent.getPoint();
        kbdpanel.hoverBottom.setVisible(false);
        if(kbdpanel.displayKeys[27].bounds.contains(point)) {
            kbdpanel.hoverBottom.setVisible(true);
            kbdpanel.hoverBottom.setBounds(kbdpanel.displayKeys[40].bounds);
        } else
        if(kbdpanel.displayKeys[40].bounds.contains(point)) {
            kbdpanel.hoverBottom.setVisible(true);
            kbdpanel.hoverBottom.setBounds(kbdpanel.displayKeys[27].bounds);
        }
        for(int i = 0; i < kbdpanel.displayKeys.length; i++)
            if(kbdpanel.displayKeys[i].bounds.contains(point)) {
                kbdpanel.hoverTop.setBounds(kbdpanel.displayKeys[i].bounds);
                kbdpanel.hoverTop.setVisible(true);
                break;
            }

    }

    /**
     * Sends a mode-1 release, which also stops the repeat timer, for each latched cell whose label
     * is still shown, using the cell's own code, character and location. It then hides that label.
     * Entries stay in pressedKeys; later passes skip them by label visibility.
     */
    public final void releaseAllKeys() {
        new LabelCell();
        for(int i = 0; i < pressedKeys.size(); i++) {
            LabelCell cell = (LabelCell)pressedKeys.get(i);
            if(cell.prepareLabel().isVisible()) {
                dispatchKey(1, cell.keyCode, cell.symbol, cell.location, false);
                cell.prepareLabel().setVisible(false);
            }
        }

    }

    /** The remote view's names: clear releases the held keys, refresh hides every highlight. */
    public final void clear() {
        releaseAllKeys();
    }

    public final void refresh() {
        hideAllKeys();
    }

    /**
     * Same as updateKeyHighlight; flag true lights the key and false hides it.
     */
    public final void showKey(KeyEvent kbevent, boolean flag) {
        updateKeyHighlight(kbevent, flag);
    }

    /**
     * Hides the label of every display cell, which covers the shared pressedHighlight and the
     * modifier and lock-key highlights. enterHighlight, the hover labels and the lock indicator
     * icons keep their state. The null check lets it run before layoutKeys has created the cells.
     */
    public final void hideAllKeys() {
        for(int i = 0; i < displayKeys.length; i++)
            if(displayKeys[i] != null)
                displayKeys[i].prepareLabel().setVisible(false);

    }

    /**
     * Flips latched on each call.
     */
    final void toggleLatched() {
        if(latched) {
            latched = false;
            return;
        } else {
            latched = true;
            return;
        }
    }
}
