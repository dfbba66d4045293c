/*
 * Rewrites AWT key events in place. Numpad navigation codes become numpad digit codes, and then
 * the given locale picks a remap table or a special code. For Japanese or British English,
 * remapKey hands the event to remap, which looks up the code or char in a table of
 * match/replacement entry pairs. The int result is column 5 of the replacement entry, or 0 when
 * nothing matched or no table applies.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * Remaps key events for the numeric keypad and locale specific keyboard layouts.
 */
public final class KeyboardLayoutMapper {

    // entries come in pairs: the key to match, then the replacement
    private static int[][] jaKeyMap = {
        {0xf3, 0x20, 0x20, 0x20, 1, 1},
        {0xc0, 0x60, 0x7e, 0x3f, 1, 1},
        {0xf4, 0x20, 0x20, 0x20, 1, 1},
        {0xc0, 0x60, 0x7e, 0x3f, 1, 1},
        {0x5b, 0x20, 0x20, 0x20, 1, 0},
        {0x5d, 0x20, 0x20, 0x20, 1, 0},
        {0x5d, 0x20, 0x20, 0x20, 1, 0},
        {0x5c, 0x20, 0x20, 0x20, 1, 0},
        {0x5c, 0x20, 0x20, 0x20, 1, 0},
        {0x4706, 0x20, 0x20, 0x20, 1, 0},
        {0xf1, 0x20, 0x20, 0x20, 1, 1},
        {0xf1, 0x60, 0x7e, 0x3f, 1, 1},
        {0xf2, 0x20, 0x20, 0x20, 1, 1},
        {0xf2, 0x60, 0x7e, 0x3f, 1, 1},
    };

    // UK keyboard remapping pairs
    private static int[][] gbKeyMap = {
        {0x208, 0x23, 0x7e, 0x20, 1, 0},
        {0x5c, 0x5c, 0x7c, 0x3f, 1, 0},
        {0x5c, 0x5c, 0x7c, 0x20, 1, 0},
        {0x4708, 0x3f, 0x3f, 0x20, 1, 0},
    };

    /**
     * The numpad step runs first, so the locale checks below read the already rewritten key code;
     * the local code keeps the original value only for the switch.
     */
    public static int remapKey(KeyEvent event, Locale locale) {
        int[][] keyMap = null;
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        int code = event.getKeyCode();

        // Only keys reported at the numpad location are rewritten, so the main arrow and editing
        // keys keep their codes; for example VK_LEFT from the keypad becomes VK_NUMPAD4.
        if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
            switch (code) {
                case 0x0c: // KP_CENTER
                case 0xff58:
                    event.setKeyCode(KeyEvent.VK_NUMPAD5);
                    break;

                case KeyEvent.VK_LEFT:
                    event.setKeyCode(KeyEvent.VK_NUMPAD4);
                    break;

                case KeyEvent.VK_UP:
                    event.setKeyCode(KeyEvent.VK_NUMPAD8);
                    break;

                case KeyEvent.VK_RIGHT:
                    event.setKeyCode(KeyEvent.VK_NUMPAD6);
                    break;

                case KeyEvent.VK_DOWN:
                    event.setKeyCode(KeyEvent.VK_NUMPAD2);
                    break;

                case KeyEvent.VK_HOME:
                    event.setKeyCode(KeyEvent.VK_NUMPAD7);
                    break;

                case KeyEvent.VK_PAGE_UP:
                    event.setKeyCode(KeyEvent.VK_NUMPAD9);
                    break;

                case KeyEvent.VK_PAGE_DOWN:
                    event.setKeyCode(KeyEvent.VK_NUMPAD3);
                    break;

                case KeyEvent.VK_END:
                    event.setKeyCode(KeyEvent.VK_NUMPAD1);
                    break;

                case KeyEvent.VK_INSERT:
                    event.setKeyCode(KeyEvent.VK_NUMPAD0);
                    break;

                case KeyEvent.VK_DELETE:
                    event.setKeyCode(KeyEvent.VK_DECIMAL);
                    break;
            }
        }

        if (lang.equals("ja")) {
            keyMap = jaKeyMap;
            if (event.getKeyCode() == KeyEvent.VK_BACK_SLASH
                    && (event.getKeyChar() == '_' || event.getKeyChar() == '\uff9b')) {
                event.setKeyCode(VK_JAPANESE_BACKSLASH);
                keyMap = null;
            }
        } else if (country.equals("GB") && lang.equals("en")) {
            // Both country GB and language en must match; en_US and other English locales fall
            // through to return 0.
            keyMap = gbKeyMap;
        } else if (lang.equals("ko")) {
            // Code 0 with char 0xffff (KeyEvent.CHAR_UNDEFINED) is the only Korean case changed,
            // and the result stays 0 because no table is used.
            if (event.getKeyCode() == 0 && event.getKeyChar() == 0xffff) {
                event.setKeyCode(VK_KOREAN_WON);
            }
            keyMap = null;
        }

        if (keyMap != null) {
            return remap(keyMap, event);
        }

        // Reached for every locale without a table, including ko and the Japanese backslash case,
        // and whenever remap is not called.
        return 0;
    }

    // Matches by key code, or by key char when the code is 0, and applies the paired entry
    private static int remap(int[][] keyMap, KeyEvent event) {
        int target = event.getKeyCode();
        char swapKeyChar = event.getKeyChar();

        // i steps by two, so only even-index entries are tested and odd-index entries serve only
        // as replacements; a table must have even length or i + 1 runs past its end. The first
        // matching pair wins. Example with gbKeyMap: code 0x5c skips index 0 (0x208) and matches
        // index 2. The event then gets code 0x4708 and char (char) 0x3f from index 3, and the
        // method returns that entry's column 5, which is 0.
        for (int i = 0; i < keyMap.length; i += 2) {
            if (target != 0) {
                if (target == keyMap[i][0]) {
                    event.setKeyCode(keyMap[i + 1][0]);
                    event.setKeyChar((char) keyMap[i + 1][1]);
                    return keyMap[i + 1][5];
                }
            } else {
                // With no key code, an entry matches only if its own code column is 0 and the
                // event's char equals one of columns 1 to 3.
                if (0 == keyMap[i][0]
                        && (swapKeyChar == (char) keyMap[i][1]
                        || swapKeyChar == (char) keyMap[i][2]
                        || swapKeyChar == (char) keyMap[i][3])) {
                    event.setKeyCode(keyMap[i + 1][0]);
                    event.setKeyChar((char) keyMap[i + 1][1]);
                    return keyMap[i + 1][5];
                }
            }
        }
        return 0;
    }
    /**
     * Assigned by remapKey in place of the event's own code; neither value appears in the two
     * tables.
     */
    private static final int VK_JAPANESE_BACKSLASH = 0x4711;
    private static final int VK_KOREAN_WON = 0x4712;
}
