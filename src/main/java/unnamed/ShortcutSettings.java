package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class is what performs much of the data handling involving local as
 * well as remote shortcut functionality.  Using this, you can recover
 * shortcut settings for the local as well as for the remote system stored in
 * memory.
 */
public final class ShortcutSettings implements Serializable {
    /**
     * A static reference to the only instance of this class.  This can
     * be retrieved when calling ShortcutSettings.getInstance() to ensure
     * uniqueness.
     */
    private static ShortcutSettings instance = null;

    /**
     * This data vector contains 'hotkey' configuration settings for a local
     * system.
     */
    private Vector localHotkeys;
    
    /** Contains configuration values for the remote system profile */
    private Vector remoteHotkeys;
    
    /** Contains a third hotkey list */
    private Vector presetHotkeys;
    
    /** A dirty bit to determine whether or not to write to a file */
    private boolean dirty = false;
    
    /** A private variable to keep track of the ALT key substitution code */
    private int altKeyCode, altKeyLocation;
    
    /** A private variable to keep track of the CTRL key substitution code */
    private int ctrlKeyCode, ctrlKeyLocation;
    
    /**
     * Contains the encoded messages built from the hotkey lists as well as
     * raw messages added later.
     */
    private Vector messages;
    
    /**
     * This is an internal variable to prevent a new key sequence from being
     * started while another key sequence is being sent.
     */
    private boolean sending = false;
    
    /**
     * This is an internal variable to keep track of whether the shortcuts are
     * enabled.  While they are disabled actions will not be performed.
     */
    private boolean enabled = true;
    
    /**
     * This is an internal variable to keep track of which of the two cursor
     * actions is sent next by the toggle shortcut; -1 until first use.
     */
    private int toggleState = -1;

    /**
     * Here is where the name of each of the actions associated with the
     * shortcut keys resides.
     */
    private String[] actionNames = new String[] {
        "Exit Remote Location", "Adjust Video", "Toggle OSD", 
        "Adjust Mouse", "Video Auto-Sync",
        "Show/Hide Local Cursor", "Substitute Ctrl Key",
        "Substitute Alt Key"
    };
    
    /**
     * The array below holds the default key sequence for each of the actions
     * named above.
     */
    private int[][] keyCodes = new int[][] {
        { KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4 },
        { KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7 },
        { KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5 },
        { KeyEvent.VK_F8, KeyEvent.VK_F7, KeyEvent.VK_F6 },
        { KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8 },
        { KeyEvent.VK_F4, KeyEvent.VK_F5 },
        { KeyEvent.VK_F11 },
        { KeyEvent.VK_F12 }
    };

    /**
     * This is a singleton accessor used to recreate or retrieve the reference
     * to the only instance of this class.  The instance, when created, is
     * stored as a static reference which is returned by calling this method.
     * @return a reference to the only instance of this class
     */
    static ShortcutSettings getInstance() {
        // The check and creation are not synchronized, so there is only one instance as long as
        // callers do not race on first use.
        if (instance == null) {
            instance = new ShortcutSettings();
            instance.load();
        }
        
        return instance;
    }
    
    /**
     * This is a utility method used to retrieve the human readable string
     * representation of a certain java.awt.KeyEvent integer.  This just maps
     * a method call to the java.awt.KeyEvent class.
     * @param codeID the keycode associated with a key
     * @return the String value for the key code
     */
    static String describeKey(int codeID) {
        // 18177 and 18178 are matched before the encoder lookup and get fixed names.
        if (codeID == 18177)
            return "L Win";
        else if (codeID == 18178)
            return "R Win";

        // The back quote and quote keys are shown as their characters.
        int index = codeID == KeyEvent.VK_BACK_QUOTE ? 0 : codeID == KeyEvent.VK_QUOTE ? 1 : -1;
        
        if (index >= 0)
            return "" + "`'".charAt(index);
        
        KeyEvent e = KeyEventEncoder.createKeyEvent(codeID);
        
        return KeyEvent.getKeyText( e.getKeyCode() );
    }
        
    /**
     * This is a utility method used to retrieve the human readable string
     * representation of a certain key sequence.  This just maps a method call
     * to the describeKey() method contained in this class for each key press
     * and then concatinates the results, returning them back to the calling
     * method.
     * @param v the data vector containing the hotkey information
     * @return the String representation of the key sequence recieved thus far
     */
    static String describeSequence(Vector v) {
        // Only presses (height 32769) contribute, with no separator, so the default F2, F3, F4
        // sequence reads as F2F3F4 in an English locale.
        String str = "";
        int len = v.size();
        
        for (int i = 0; i < len; i++)
            if (((Placement)v.get(i)).height == 32769)
                str += describeKey( ((Placement)v.get(i)).y );
        
        return str;
    }

    ShortcutSettings() {
        localHotkeys = new Vector();
        remoteHotkeys = new Vector();
        presetHotkeys = new Vector();
        messages = new Vector();
        
        // -1 means no substitution; the key locations stay 0 until buildMessages() sets them.
        altKeyCode = -1;
        ctrlKeyCode = -1;
    }

    /**
     * This method returns the keycode substituted for the ALT key.
     * @return the ALT substitution keycode, or -1 if none is set
     */
    final int getAltKeyCode() { return altKeyCode; }

    /**
     * This method returns the keycode substituted for the CTRL key.
     * @return the CTRL substitution keycode, or -1 if none is set
     */
    final int getCtrlKeyCode() { return ctrlKeyCode; }

    /**
     * This method returns the key location associated with the keycode
     * substituted for the ALT key.
     * @return the key location of the ALT substitution key
     */
    final int getAltKeyLocation() { return altKeyLocation; }

    /**
     * This method returns the key location associated with the keycode
     * substituted for the CTRL key.
     * @return the key location of the CTRL substitution key
     */
    final int getCtrlKeyLocation() { return ctrlKeyLocation; }

    /**
     * This method read and returns the data vector containing the keyboard
     * settings for the local system.
     * @return the data vector containing the local hotkey information
     */
    final Vector getLocalHotkeys() { return localHotkeys; }
    
    /**
     * This method read and returns the data vector containing the keyboard
     * settings for the remote system.
     * @return the data vector containing the remote hotkey information
     */
    final Vector getRemoteHotkeys() { return remoteHotkeys; }
    
    /**
     * This method read and returns the third hotkey data vector.
     * @return the data vector containing the third hotkey list
     */
    final Vector getPresetHotkeys() { return presetHotkeys; }
    
    /**
     * Rebuilds messages from the current lists and marks the settings unsaved; call this after
     * editing either hotkey list.
     */
    final void refresh() {
        rebuildMessages();
        dirty = true;
        return;
    }
    
    /** The file the hotkey and user macro lists are kept in between runs. */
    static final File settingsFile = new File(System.getProperty("user.home"), ".remote-console-macros");

    /**
     * Reads the lists from the settings file, or sets the default hotkeys when there is none, and
     * builds the hotkey messages.
     */
    final void load() {
        boolean read = false;
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(settingsFile));
            read = readSettings(ois);
            ois.close();
        }
        catch (IOException e) { }
        if (!read)
            resetToDefaults();
        rebuildMessages();
    }

    /**
     * Rebuilds the hotkey messages and writes the lists to the settings file.
     */
    final void save() {
        refresh();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(settingsFile));
            writeSettings(oos);
            oos.close();
        }
        catch (IOException e) { }
    }

    /**
     * Returns true if the update flag is set, meaning that there are updates
     * waiting that need to be committed to disk.
     * @return the state of the information pool (true = unsaved information)
     */
    final boolean isDirty() { return dirty; }
    
    /**
     * This method wipes the local key sequences and restores them to the
     * default values reflected in the keyCodes data array.
     */
    final void resetToDefaults() {
        // Only the local list is reset. Remote entries and the message list stay as they are until
        // rebuildMessages() runs.
        localHotkeys.clear();
        
        for (int i = 0; i < actionNames.length; i++) {
            Channel td = new Channel();
            
            td.name = actionNames[i];
            td.messages.clear();
            
            for (int j = 0; j < keyCodes[i].length; j++) {
                Placement p = new Placement();
                p.y = keyCodes[i][j];
                p.width = 1;
                
                // Only VK_CONTROL gets the left-hand location; every other default key uses width
                // 1, the value of KEY_LOCATION_STANDARD.
                if (p.y == KeyEvent.VK_CONTROL)
                    p.width = KeyEvent.KEY_LOCATION_LEFT;

                // 32768 | 1 = 32769 marks a press and 32768 | 2 = 32770 a release. Each key gets a
                // press followed at once by its release, so {F2, F3, F4} yields six entries.
                p.height = 32768 | 1;
                td.messages.add(p);
                // A new object is needed so that setting the release flag leaves the press entry
                // at 32769.
                p = new Placement(p);
                p.height = 32768 | 2;
                td.messages.add(p);
            }
            
            // Entries 6 and 7 are the Ctrl and Alt substitutions, whose first key buildMessages()
            // reads. Entries 1 to 5 get level 0, and buildMessages() skips local entries whose
            // level is 0.
            if ((i == 7) || (i == 6)) {
                if (i == 7)
                    td.setLevel(1, false);
                
                td.slotIndex = 2;
            }
            else if (i == 0)
                td.setLevel(KeyEvent.KEY_LOCATION_STANDARD, false);
            else
                td.setLevel(0, false);
            
            localHotkeys.add(td);
        }
        
        return;
    }
    
    /**
     * This method reads the previous entries from the configuration file.
     * @param ois  the object input stream to use
     * @return true if the reading was completed successfully, else false
     */
    final boolean readSettings(ObjectInputStream ois) {
        try {
            // Reads in the order writeSettings() writes. If the second read fails, localHotkeys is
            // already replaced while remoteHotkeys keeps its old value. The message list is not
            // rebuilt here.
            localHotkeys = (Vector)ois.readObject();
            remoteHotkeys = (Vector)ois.readObject();
            dirty = false;
        }
        catch (IOException e) {
            return false;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
    
    /**
     * This method writes the custom data vector containing the keyboard
     * configuration settings to a file for later retrieval.
     * @param oos the object output stream to use
     * @return true if the writing was completed successfully, else false
     */
    final boolean writeSettings(ObjectOutputStream oos) {
        try {
            // The order must match readSettings(). The preset list and the message list are not
            // saved.
            oos.writeObject(localHotkeys);
            oos.writeObject(remoteHotkeys);
            dirty = false;
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Retrieves the message queue associated with the hotkey configurations.
     * @return the data vector containing all of the messages
     */
    final Vector getMessages() { return messages; }
    
    /**
     * Plays back the key sequence of an entry of the remote hotkey list on a
     * separate thread.
     * @param comp the component which invoked this method 
     * @param actn the action taken by the user to make playback occur
     * @param index the index of the entry in the remote hotkey data vector
     * @return 1 if the playback was started, or -1 if another sequence is
     *            being sent or the entry is missing
     */
    public final int sendEntry(Component comp, int actn, int index) {
        if (sending)
            return -1;
        
        Channel TD;
        
        // Vector.get throws ArrayIndexOutOfBoundsException for an index out of range; only a null
        // entry gives -1.
        if ((TD = (Channel)remoteHotkeys.get(index)) == null)
            return -1;

        /*
         * An action of 100 means the entry's own mode is used.
         */
        if (actn == 100)
            actn = TD.mode;

        final int act = actn;
        // Playback uses the entry's pending vector, not its messages vector.
        final Vector pending = TD.pending;
        
        (new Thread(new Runnable() {
            public final void run() {
                ShortcutSettings.playSequence(ShortcutSettings.this,
                    comp,
                    act,
                    pending
                );
            }
        } )).start();
        
        // The caller is held for 100 ms. A return of 1 only means the thread was started.
        ClientApplet.sleepMillis(100);

        return 1;
    }
    
    /**
     * A simple utility method simliar to the ones to be found elsewhere in
     * the code.  It takes as arguments an encoder vector, an output array,
     * and an offset into this byte array.  After each keystroke is encoded,
     * it is appended to the output array.
     * @param cmds a data vector containing encoded keys
     * @param buffer a flat byte array in which to assimilate the data
     * @param index which byte to start writing to in the buffer
     * @return the number of bytes written to the buffer
     */
    static int encodeSequence(Vector cmds, byte[] buffer, int index) {
        byte[] b = new byte[24];
        int len = cmds.size();
        int appendage = 0, sz;
        
        for (int i = 0; i < len; i++) {
            Placement p = (Placement) cmds.get(i);
            // buffer must have room for every encoded key from index on, or System.arraycopy
            // throws. Keys are written in list order, as a press or a release according to height.
            int cmdCode = KeyEventEncoder.remapKey(p.y, p.width);

            if (p.height == 32769)
                sz = KeyEventEncoder.encodeKeyPress(cmdCode, b);
            else
                sz = KeyEventEncoder.encodeKeyRelease(cmdCode, b);
            
            System.arraycopy(b, 0, buffer, index, sz);
            appendage += sz;
            index += sz;
        }
        return appendage;
    }
    
    /**
     * This method encodes each entry of the given hotkey data vector into a
     * message with a length and checksum header and adds it to the message
     * list.  For the local list the ALT and CTRL substitution keys are
     * recorded as well.
     * @param type the flag combined with the entry index (local or remote)
     * @param cmds the data vector containing the overall configuration
     */
    private void buildMessages(int type, Vector cmds) {
        // rh holds a 2-byte header followed by the encoded keys, so one entry's keys must encode
        // to at most 254 bytes or arraycopy throws.
        byte[] rh = new byte[256];
        byte[] workspace = new byte[256];
        Placement p;

        
        int len = cmds.size(), count, i, index, l;
        
        // Integer.MIN_VALUE marks the local list. Clearing the substitution codes first leaves -1
        // when entry 6 or 7 is skipped or absent.
        if (type == Integer.MIN_VALUE) {
            altKeyCode = -1;
            ctrlKeyCode = -1;
        }
        
        for (int j = 0; j < len; j++) {
            Channel TD = (Channel)cmds.get(j);
            
            if (type == Integer.MIN_VALUE) {
                /**
                 * Local entries with a level of 0 are skipped.
                 */
                if (TD.getLevel() == 0)
                    continue;
                
                /* ALT and/or CTRL keys must be substituted. */
                int codeID = -1;
                int location = -1;
                
                // The truncation changes the stored entry itself, not just its message. For
                // defaults built by resetToDefaults() the kept key is the press.
                if ((j == 7) || (j == 6)) {
                    Vector vec = TD.messages;

                    // Only the first key is kept
                    if (vec.size() > 1) {
                        Object obj = vec.get(0);
                        vec.removeAllElements();
                        vec.add(obj);
                    }
                  
                    // An entry 6 or 7 without keys throws here, because get(0) fails on an empty
                    // Vector.
                    if ( (p=(Placement)TD.messages.get(0)) != null) {
                        codeID = p.y;
                        location = p.width;
                    }

                    // Index 7 sets the ALT substitute and index 6 the CTRL substitute, matching
                    // actionNames.
                    if (j == 7) {
                        altKeyCode = codeID;
                        altKeyLocation = location;
                    }

                    if (j == 6) {
                        ctrlKeyCode = codeID;
                        ctrlKeyLocation = location;
                    }
                }
            }
            
            count = TD.messages.size();
            
            // Entries without keys produce no message, so message ordinals do not line up with
            // entry indices; the entry index travels in command instead.
            if (count > 0) {
                l = 2;
            
                for (index = 0; index < count; index++) {
                    p = (Placement) TD.messages.get(index);
                    int cmdCode = KeyEventEncoder.remapKey(p.y, p.width);

                    if (p.height == 32769)
                        i = KeyEventEncoder.encodeKeyPress(cmdCode, workspace);
                    else
                        i = KeyEventEncoder.encodeKeyRelease(cmdCode, workspace);

                    System.arraycopy(workspace, 0, rh, l, i);

                    l += i;
                }
                
                // Calculate checksum byte and update opcode length.
                int checksum = 0;
        
                // Example: payload bytes 0xF0 and 0x20 give a length byte of 2 and a checksum of
                // (240 + 32) & 255 = 16.
                for (int k = 2; k < l; k++)
                    checksum = (checksum + (rh[k] & 255)) & 255;
        
                rh[0] = (byte) (l - 2);
                rh[1] = (byte) checksum;
                
                ByteBuffer buffer = new ByteBuffer();
                buffer.data = new byte[l];
                System.arraycopy(rh, 0, buffer.data, 0, l);
                // The list flag sits in the high bits and the entry index in the low bits: local
                // entry 3 becomes 0x80000003 and remote entry 3 becomes 0x40000003.
                buffer.command = type | (j);

                messages.add(buffer);
            }
        }
    }

    /**
     * This method rebuilds the message list from the local and the remote
     * hotkey data vectors.
     */
    final void rebuildMessages() {
        messages.clear();
        
        // Local messages come first and remote ones after them; runMessage() ordinals index this
        // combined order.
        buildMessages( Integer.MIN_VALUE, localHotkeys );
        buildMessages( 1073741824, remoteHotkeys );
        
        return;
    }

    /**
     * This is a utility method used to handle the merging of the keystrokes
     * into the ByteBuffer containing them + additional transfer information,
     * then add the buffer to the vector containing all of the keystrokes.
     * @param cmdCode the command code to accompany the data with
     * @param data the byte array containing the data to be added
     * @param index the index within the byte array to begin reading from
     * @param len the number of bytes to read from the byte array
     */
    final void addRawMessage(int cmdCode, byte[] data, int index, int len) {
        ByteBuffer h = new ByteBuffer();
        
        h.data = new byte[len];
        System.arraycopy(data, index, h.data, 0, len);
        
        // 0x20000000 marks a raw message. runMessage() keeps only the low 24 bits of cmdCode, and
        // only its lowest byte reaches the packet.
        h.command = 0x20000000 | cmdCode;
        messages.add(h);
    }

    /**
     * Calling this method clears the message list and rebuilds it from the
     * hotkey data vectors.
     */
    final void resetMessages() {
        // Raw messages added with addRawMessage() are dropped; only messages built from the hotkey
        // lists come back.
        messages.clear();
        rebuildMessages();
    }

    /**
     * When one of the actions is triggered by pressing the hotkey
     * combination the execution is later routed to this area, allowing the
     * ordinal value passed in to select the message to be executed.
     * @param ordinal the index of the message in the message list
     */
    final void runMessage(int ordinal) {
        if (ordinal < 0 || ordinal >= messages.size())
            return;
        
        if (!enabled)
            return;

        ByteBuffer buffer;
        int cmdCode;
        
        if ((buffer = (ByteBuffer) messages.get(ordinal)) == null)
            return;
        
        // The high bits select a local action, a remote hotkey or a raw
        // message; the low 24 bits hold the index or command.
        if ( ((cmdCode = buffer.command) & 0x80000000) != 0) {
            // Masking with 16777215 (0xFFFFFF) recovers the entry index, so local entry 5, stored
            // as 0x80000005, selects case 5.
            cmdCode = cmdCode & 16777215;
            ActionEvent e;
            ClientApplet session = ClientApplet.getInstance();
            ShortcutSettings ss = this;
            CursorWindow cw = session.mainFrame.floatingToolbar;

            switch (cmdCode) {
                case 0:
                    e = new ActionEvent(ss, 0, "Exit");
                    break;
                case 1:
                    e = new ActionEvent(ss, 0, "Settings");
                    break;
                case 2:
                    cw.setBackgrounded(cw.isBackgrounded() ^ true);
                    return;
                case 3:
                    e = new ActionEvent(ss, 0, "CaliMouse");
                    break;
                case 4:
                    cw.openSettingsDialog();
                    return;
                case 5:
                    // If uninitialized, the state must be
                    // correspondingly set.
                
                    if (ss.toggleState == -1) {
                        // The first toggle takes its starting point from the pointer style. With
                        // style 2 it sends cursorNames[1] first, otherwise cursorNames[2], and
                        // after that the two alternate.
                        if (session.screen.frameStore.pointerStyle == 2)
                            ss.toggleState = 1;
                        else
                            ss.toggleState = 0;
                    }

                    if (ss.toggleState == 0) {
                        e = new ActionEvent(ss, 0, cw.cursorNames[2]);
                        ss.toggleState = 1;
                    }
                    else {
                        e = new ActionEvent(ss, 0, cw.cursorNames[1]);
                        ss.toggleState = 0;
                    }
                    break;
                default:
                    return;
            }
            cw.actionPerformed(e);
        }
        else if ((cmdCode & 0x40000000) != 0) {
            // Remote entries replay with their own mode (action 100); the new JPanel only serves
            // as the source component.
            sendEntry(new JPanel(), 100, cmdCode & 16777215);
        }
        else if ((cmdCode & 0x20000000) != 0) {
            FileTransfer fileTransfer = ClientApplet.getInstance().fileTransfer;
            
            cmdCode = cmdCode & 16777215;
            
            // A random counter from 0 to 999 goes into h[5] and h[6], high byte first.
            fileTransfer.counter = (short) (Math.random() * 1000.0D);
            byte[] h = new byte[16];
            h[0] = 6;
            h[1] = 0;
        
            h[1] |= 208;
        
            h[2] = 0;
            h[3] = 4;
        
            h[4] = 34;
        
            h[5] = (byte) (fileTransfer.counter >> 8);
            h[6] = (byte) fileTransfer.counter;

            h[7] = (byte) cmdCode;

            fileTransfer.link.connection.writeAll(h, 8);
        }
        
        return;
    }
    
    /** The key codes pressed in a sequence, each followed by a comma. */
    private static String pressedKeys(Vector v) {
        String str = "";
        for (int i = 0; i < v.size(); i++)
            if (((Placement) v.get(i)).height == 32769)
                str += ((Placement) v.get(i)).y + ",";
        return str;
    }

    /**
     * This is a method which checks to see if one key sequence collides with
     * the other.  A collision occurs when a key sequence retreived from the
     * configuration list contains the start of another such sequence, which
     * would prevent the key sequence beginning with a short prefix from being
     * retreived by a typist.
     * @param seq1 the first sequence to be checked for collisions
     * @param seq2 the second sequence to be checked for collisions
     * @return true if there was a collision or false otherwise
     */
    static boolean sequencesOverlap(Vector seq1, Vector seq2) {
        String str1, str2;
        
        str1 = pressedKeys(seq1);
        str2 = pressedKeys(seq2);
        
        // A sequence without key presses never conflicts with anything.
        if ((str1 == "") || (str2 == ""))
            return false;
        
        // Equal sequences also match at index 0, so duplicates count as a conflict. The comparison
        // is on the pressed key codes, each ended by a comma, so F1 is no prefix of F10.
        if (str1.indexOf(str2) == 0)
            return true;
        else if (str2.indexOf(str1) == 0)
            return true;
        
        return false;
    }
    
    /**
     * This simple utility method is used to check for a collision between one
     * key sequence and the ones existing in the data vector.  A conflict
     * occurs when one sequence is prefixed with the other.
     * @param list the data vector containing the list of existing sequences
     * @param td the Channel object containing the sequence to be tested
     * @return true if a sequence in the list conflicts, and false otherwise
     */
    private boolean conflictsWithOthers(Vector list, Channel td) {
        int len = list.size();
        
        for (int i = 0; i < len; i++) {
            Channel TD2 =  (Channel) list.get(i);
            
            // Only the very same object is skipped, so an equal copy in the list still conflicts.
            if (TD2 != td)
                if (sequencesOverlap(TD2.messages, td.messages))
                    return true;
        }
        
        return false;
    }
    
    /**
     * This method iterates through the data vectors and checks for collisions
     * between key sequences.  We check the local system pool first, followed
     * by the remote system pool.  The entry itself is ignored.
     * @param td the Channel object to be evaluated
     * @return true if a conflict occurs, otherwise false
     */
    public final boolean hasConflict(Channel td) {
        boolean result = conflictsWithOthers(localHotkeys, td);
        
        if (result)
            return result;
        
        result = conflictsWithOthers(remoteHotkeys, td);
        
        return result;
    }
    
    /**
     * This method is responsible for checking to see if another entry in the
     * data vector already uses a particular name.
     * @param list the data vector containing the list of existing names
     * @param td the Channel object containing the name to be tested
     * @param name the candidate name
     * @return true if the name is being used, and false otherwise
     */
    public static boolean nameInUse(Vector list, Channel td, String name) {
        int len = list.size();
        
        for (int i = 0; i < len; i++) {
            Channel TD2 =  (Channel) list.get(i);
            
            if (TD2 == td)
                continue;
            
            // Names compare exactly and case-sensitively, and the entry being named is skipped by
            // identity.
            if (TD2.name.equals(name))
               return true;
        }
        
        return false;
    }
    
    /**
     * This method allows you to specify whether the key macros defined by this
     * class are to be executed.  Passing 'false' to this method prevents the
     * messages from being run.
     * @param state whether to enable application use
     */
    public final void setEnabled(boolean state) { enabled = state; }
    
    /**
     * Static variables holding the key code and the pattern length of the
     * last entry examined by matchPattern().
     */
    private static int matchedKey, matchedLength;
    
    /**
     * This method takes the indicated byte array and attempts to find a match
     * in the given pattern HashMap.  The static values are set to the key code
     * and the pattern length of the last examined entry.
     * @param codeMap the hash map containing all of the keycode mappings (that
     *           is, the corresponding byte arrays as well as the KEY constants)
     * @param data the text containing the enclosing byte sequence
     * @param index the index into the array where to begin reading
     * @param length the number of bytes to pull from the array
     * @return true if a match is found
     */
    private static boolean matchPattern(Map codeMap, byte[] data, int index, int length) {
        // Results pass through the static fields, so parseKeys() must not run on two threads at
        // once. HashMap order is unspecified, so when one pattern is a prefix of another, which
        // one matches is not fixed.
        boolean ok = false;
        Map.Entry entry;

        // First, do a test match of the key presses.
        
        for (Iterator i = codeMap.entrySet().iterator(); i.hasNext(); ) {
            // Prepare supplement arrays and key code.
        
            matchedKey = ((Integer) ((entry = (Map.Entry)i.next()).getKey()));
            byte[] key = (byte[]) (entry.getValue());
            matchedLength = key.length;
            
            // Quick test for conclusive evidence that the key is not a match.
        
            for (int j = 0; j < key.length; j++) {
                // A pattern matches only if every one of its bytes equals data from index on; a
                // pattern longer than length never matches.
                if ( (j < length) && (key[j] == data[index+j]) ) {
                    ok = true;
                }
                else {
                    ok = false;
                    break;
                }
            }
        
            if (ok) break;    // Can abort the test loop now.
        }        
        
        return ok;
    }
    
    /**
     * This method is used to inspect a byte sequence and retrieve the
     * corresponding key presses and releases.  The purpose of this method is
     * to translate encoded keystrokes into KeyEvent values.
     * @param cmds the data vector in which to place the key sequence
     * @param data the text containing the enclosing byte sequence
     * @param index the index into the array where to begin reading
     * @param length the number of bytes to pull from the array
     */
    public static void parseKeys(Vector cmds, byte[] data, int index, int length) {
        int i = index, limit = i + length;

        
        while (i < limit) {
            boolean ok;
        
            // Presses are tried before releases, using the same flags as resetToDefaults() (32769
            // press, 32770 release).
            int flags = 32768 | 1;
        
            ok = matchPattern(KeyEventEncoder.pressCodes, data, i, limit - i);
        
            if (!ok) {
                ok = matchPattern(KeyEventEncoder.releaseCodes, data, i, limit - i);
                flags = 32768 | 2;
            }
        
            /* If we didn't find a match, increment the index and retry. */
            if (!ok) {
                // Bytes that match no pattern are skipped one at a time and add nothing to cmds.
                i++;
                continue;
            }

            /* Otherwise, add the keypress information to the data vector. */
            KeyEvent e = KeyEventEncoder.createKeyEvent(matchedKey);
            
            // matchedKey and matchedLength still hold the matching entry, because matchPattern()
            // stops right after a match.
            i += matchedLength;
            
            Placement p = new Placement();
                    
            p.y = e.getKeyCode();
            p.width = e.getKeyLocation();
            p.height = flags;
                    
            cmds.add(p);
        }
    }
    
    /**
     * This method plays the keystrokes of a given command sequence through
     * the on-screen keyboard.
     * @param settings the settings object whose sending flag is set meanwhile
     * @param comp the component which invoked this method 
     * @param actn the action taken by the user to make playback occur
     * @param cmds the data vector containing a command sequence
     */
    static void playSequence(ShortcutSettings settings, Component comp, int actn, Vector cmds) {
        Placement p;
        int len = cmds.size();
        int i;
        
        // While this flag is true, sendEntry() returns -1. It is cleared however the loop ends.
        settings.sending = true;
        
        try {
        for (i = 0; i < len; i++) {
            p = (Placement) cmds.get(i);

            // Action 1 waits each entry's recorded x milliseconds before its key. Any other action
            // waits 300 ms before the sixth, twelfth, eighteenth entry and so on.
            if (actn == 1)
                ClientApplet.sleepMillis(p.x);
            else {
                if ((i % 6) == 5)
                    ClientApplet.sleepMillis(300);
            }

            // Entries without bit 32768 still take their wait but are not dispatched.
            if ( (p.height & 32768) != 0) {
                boolean state = true;
                
                // Only 32770 counts as a release; any other flagged value, such as 32769, is
                // dispatched as a press.
                if (p.height == (32768 | 2))
                    state = false;

                OnScreenKeyboard.getInstance().init();
                OnScreenKeyboard.getInstance().panel.dispatchKeyEvent(comp, 0, p.y, ' ', p.width, state);
            }
        }
        }
        finally {
        settings.sending = false;
        }
    }
}
