package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Single-instance chat dialog. It has a toolbar for chat mode and for KVM and KM access, a chat
 * history beside a user list, an input area with a send button, and a status bar.
 */
public class MessageOSD extends DialogWindow
{

    /** buttons toolbar to get/release kvm access */
    private JToolBar toolBar = new JToolBar();

    /** kvm access button labels */
    private String[] kvmLabels = { "Occupy KVM", "Release KVM" };

    /** kvm access button */
    JToggleButton kvmButton = new JToggleButton();

    /** km access button labels */
    private String[] kmLabels = { "Release KM", "Occupy KM" };

    /** km access button */
    JToggleButton kmButton = new JToggleButton();

    /** chat button labels */
    private String[] chatLabels = { "Enable Chat", "Disable Chat" };

    /** chat flag button */
    JToggleButton chatButton = new JToggleButton();

    /** offline panel */
    private JPanel offlinePanel = new JPanel();

    /** offline panel information display */
    JEditorPane infoPane = new JEditorPane();

    /** flag to show which panel is showing, main or offline panel */
    private boolean mainPanelShown = false;

    /** main panel layout manager */
    GridPanel layoutPanel = new GridPanel();

    /** border around the main panel */
    private EmptyBorder border = new EmptyBorder(5, 5, 5, 5);

    /** area to show the history messages */
    private JTextPane chatPane = new JTextPane();

    /** document for the chat pane */
    private StyledDocument chatDocument = chatPane.getStyledDocument();

    /** new message input area */
    JTextArea inputArea = new JTextArea("");

    /** userlist model */
    private DefaultListModel userListModel = new DefaultListModel();

    /** userlist in the chat dialog */
    JList userList = new JList(userListModel);

    /** send message button */
    JButton sendButton = new JButton("Send");

    /** status bar in the dialog */
    private JLabel statusLabel = new JLabel("");

    /** only instance of this dialog */
    private static MessageOSD instance = null;

    /** invoker that calls methods of this dialog by name */
    private static MethodInvoker invoker = null;

    /** reference to the kvm client */
    private KvmManager client;

    /** attribute list for text highlighting */
    private SimpleAttributeSet[] styles;

    /** current logged-in user */
    private HostEntry currentUser = null;

    /** toggle button to show/hide userlist
     */
    JToggleButton hideUserListButton = new JToggleButton("Hide Userlist");

    /** adjustable split pane to divide the message area and user list area */
    private JSplitPane splitPane;

    /** scroll pane for the user list in the layout */
    private JScrollPane userListScroll;

    /** reference to KvmManager */
    KvmManager listener = null;

    /** icon size in the button */
    private int iconSize = 18;

    /** last window dimension used to resize the dialog back */
    private Dimension windowSize = null;

    /**
     * Get the only instance of this dialog
     */
    public static MessageOSD getInstance()
    {
        // Created lazily on first call. close clears it, so the next call builds a fresh
        // dialog.
        if (instance == null)
        {
            instance = new MessageOSD();
        }
        return instance;
    }

    /**
     * Constructor with no argument, also the only constructor
     */
    private MessageOSD()
    {

    }

    /**
     * Try to build the appearance of this dialog
     */
    public final void buildLayout()
    {
        // setup the styles
        styles = new SimpleAttributeSet[7];
        // appendMessage uses its type argument as an index into this array, so valid types are 0
        // to 6.
        for (int index = 0; index < styles.length; ++index)
        {
            styles[index] = new SimpleAttributeSet();
        }
        StyleConstants.setForeground(styles[0], Color.blue);
        StyleConstants.setForeground(styles[1], Color.black);
        StyleConstants.setForeground(styles[2], Color.green);
        StyleConstants.setForeground(styles[3], Color.red);
        StyleConstants.setForeground(styles[3], Color.pink);
        StyleConstants.setForeground(styles[5], Color.black);
        StyleConstants.setForeground(styles[4], Color.black);

        // setup the main panel
        layoutPanel.setBorder(border);

        // setup the offline panel which holds the information
        infoPane.setContentType("text/html");

        // setup the chat pane
        JScrollPane chatScroll = new JScrollPane(chatPane);
        chatScroll.setWheelScrollingEnabled(true);
        chatScroll.setPreferredSize(new Dimension(100, 100));
        chatScroll.setAutoscrolls(true);

        // setup user list
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userListScroll = new JScrollPane(userList);
        userListScroll.setPreferredSize(new Dimension(45, 100));
        userListScroll.setMaximumSize(new Dimension(200, 10000));
        userList.setCellRenderer(new UserCellRenderer());

        // setup the split panel
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chatScroll, userListScroll);
        // The divider starts 235 px from the left. A resize weight of 0.7 gives the chat side 70%
        // of any change in width: widening the dialog by 100 px adds 70 px to the chat and 30 px
        // to the list.
        splitPane.setDividerLocation(235);
        splitPane.setDividerSize(8);
        splitPane.setResizeWeight(0.7);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);

        // add the scroll pane to the layout pane
        layoutPanel.addComponent(splitPane, 1, 1, 3, 2, 1, 1.0, 1.0);

        // placeholder panel, not added to the layout
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.add(new JLabel("Occupied area"));
        buttonPanel.add(new JLabel("Occupied area2"));

        // setup the input text area
        JScrollPane inputPane = new JScrollPane(inputArea);
        inputPane.setPreferredSize(new Dimension(100, 60));

        // add the input text area to the layout pane
        layoutPanel.addComponent(inputPane, 3, 1, 2, 1, 2, 1.0, 1.0);

        // add a send button
        sendButton.setPreferredSize(new Dimension(45, 60));
        layoutPanel.addComponent(sendButton, 3, 3, 1, 1, 2, 0.5, 1.0);

        // add status bar to the layout pane
        statusLabel.setPreferredSize(new Dimension(100, 20));
        statusLabel.setText("");
        statusLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        layoutPanel.addComponent(statusLabel, 4, 1, 3, 1, GridBagConstraints.HORIZONTAL, 1.0, 1.0);

        // repaint the layout panel
        layoutPanel.repaint();

        // the chat history is read only
        chatPane.setEditable(false);

        // setup the input text area
        inputArea.setLineWrap(true);
        // LimitedDocument caps the input text at 896 characters.
        LimitedDocument document = new LimitedDocument(896);
        inputArea.setDocument(document);
        inputArea.addKeyListener(new KeyAdapter()
        {
            // Typed characters are checked rather than key presses, so Ctrl+Enter can be told
            // apart from a plain Enter.
            public void keyTyped(KeyEvent evt)
            {
                // Enter sends the chatting message, Ctrl+Enter inserts a newline
                if (evt.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    if (evt.isControlDown())
                    {
                        inputArea.append("\n");
                    }
                    else
                    {
                        // Same path as the send button: send the whole area, then clear it.
                        sendMessage(inputArea.getText());
                        inputArea.setText("");
                    }
                }
            }

            // Recomputed after every key, so Send is enabled only while the input holds text.
            public void keyReleased(KeyEvent evt)
            {
                if (inputArea.getText().length() > 0)
                {
                    sendButton.setEnabled(true);
                }
                else
                {
                    sendButton.setEnabled(false);
                }
            }
        });

        // setup the button
        sendButton.setMargin(new Insets(0, 0, 0, 0));
        // Starts disabled because the input area starts empty.
        sendButton.setEnabled(false);
        sendButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                sendMessage(inputArea.getText());
                inputArea.setText("");
            }
        });

        // get image for occupy KVM
        kvmButton.setIcon(new ImageIcon(UserCellRenderer.occupiedIcon.getImage().getScaledInstance(iconSize,
                iconSize, Image.SCALE_DEFAULT)));

        // setup KVM access button
        kvmButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Both access buttons stay disabled until showRequestResult calls
                // updateAccessButtons, so a second request cannot be sent while one is pending.
                kvmButton.setToolTipText("Waiting...");
                kvmButton.setEnabled(false);
                kmButton.setEnabled(false);
                // The toggle has already flipped when this runs, so isSelected is the requested
                // state: 1 asks to occupy KVM, 0 asks to release.
                if (kvmButton.isSelected())
                {
                    requestAccess(1);
                }
                else
                {
                    requestAccess(0);
                }
            }
        });

        // get image for occupy KM
        kmButton.setIcon(new ImageIcon(UserCellRenderer.singleOperateIcon.getImage()
                .getScaledInstance(iconSize, iconSize, Image.SCALE_DEFAULT)));

        kmButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {

            }
        });

        // setup KM access button
        kmButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                kmButton.setToolTipText("Waiting...");
                kmButton.setEnabled(false);
                kvmButton.setEnabled(false);
                // Selected asks to occupy KM with command 2; deselected releases with 0.
                if (kmButton.isSelected())
                {
                    requestAccess(2);
                }
                else
                {
                    requestAccess(0);
                }
            }
        });

        // add chat button as toggle button
        chatButton.setToolTipText(chatLabels[1]);
        chatButton.setIcon(new ImageIcon(UserCellRenderer.busyIcon.getImage().getScaledInstance(iconSize, iconSize,
                Image.SCALE_DEFAULT)));

        chatButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Selected sends mode 0, which sets the current user's flag. That flag then adds
                // 0x80 to every access command.
                if (chatButton.isSelected())
                {
                    setChatMode(0);
                }
                else
                {
                    setChatMode(1);
                }
            }
        });

        hideUserListButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (hideUserListButton.isSelected())
                {
                    setUserListVisible(false);
                }
                else
                {
                    setUserListVisible(true);
                }
            }
        });

        // deal with double click or single click on the host list
        userList.addMouseListener(new MouseAdapter()
        {
            // Acts only on a double click, with the device model active, a listener set and an
            // entry other than index 0 selected.
            public void mouseClicked(MouseEvent evt)
            {
                // only can talk to a user when the device model is active
                if (DeviceModel.active == false)
                {
                    return;
                }

                // prevent message to broadcast
                if (userList.getSelectedIndex() == 0)
                {
                    return;
                }

                // get the user to talk to
                if (evt.getClickCount() < 2 || listener == null)
                {
                    return;
                }
                listener.toggleTalk((HostEntry) userList.getSelectedValue());
            }
        });

        // add components to the toolbar
        toolBar.add(chatButton);
        toolBar.add(kvmButton);
        toolBar.add(kmButton);

        // setup the offline information pane
        infoPane.setEditable(false);
        infoPane.setEnabled(true);

        // switch to the main panel when a link is activated
        infoPane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent evt)
            {
                if ((evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED))
                {
                    // frame links are handled by the document
                    if (evt instanceof HTMLFrameHyperlinkEvent)
                    {
                        ((HTMLDocument) infoPane.getDocument())
                                .processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) evt);
                    }
                    else
                    {
                        // Any other activated link switches the offline panel back to the main
                        // panel.
                        MessageOSD.getInstance().switchPanel(true);
                    }
                }
            }
        });
        offlinePanel.add(infoPane);

        // make the toolbar small
        toolBar.setSize(100, 100);

        // make the toolbar fixed
        toolBar.setFloatable(false);

        // show the main panel
        switchPanel(true);

        // set to the default window size
        windowSize = new Dimension(380, 480);

        super.register();
    }

    /**
     * Ask whether to accept a talking request from another user
     * @param user the user who sent the request
     * @return true if the request is accepted, false otherwise
     */
    public final boolean confirmTalkRequest(HostEntry user)
    {
        // Blocks until answered. Closing the prompt returns CLOSED_OPTION, which counts as a
        // refusal.
        int result = JOptionPane.showConfirmDialog(dialog,
                "Do you want to accept the talking request from " + user.describe(), "Talking request",
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
        {
            return true;
        }
        return false;
    }

    /**
     * Show the main panel through the method invoker
     * @param main ignored, the main panel is always shown
     */
    public final void switchPanel(boolean main)
    {

        // prepare the method parameter
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = boolean.class;

        // construct the method invoker
        if (invoker == null)
        {
            // Built once and reused. internalSwitchToMainPanel is looked up by its name string, so
            // renaming that method breaks this call. The argument passed is always true.
            invoker = new MethodInvoker(MessageOSD.getInstance());
        }

        // call the real method by name
        invoker.invoke("internalSwitchToMainPanel", parameterTypes, new Boolean(true));
    }

    /**
     * The real method that shows the main or the offline panel
     * @param main true to show the main panel, false to show the offline panel
     */
    public void internalSwitchToMainPanel(boolean main)
    {
        // The guard keeps components from being added twice. onShow clears the flag first so a new
        // dialog still gets its content.
        if (mainPanelShown == main)
        {
            // nothing changes, do nothing
            return;
        }
        mainPanelShown = main;
        if (main)
        {
            // remove offline panel
            dialog.getContentPane().remove(offlinePanel);

            // show main panel and toolbar
            dialog.getContentPane().add(layoutPanel, BorderLayout.CENTER);
            dialog.getContentPane().add(toolBar, BorderLayout.PAGE_START);

            // set the dialog size
            Dimension dimension = dialog.getSize();
            // Only a dialog shrunk below 250 px in either dimension is restored. For example, the
            // 200x150 offline size grows back to the saved windowSize.
            if (dimension.width < 250 || dimension.height < 250)
            {
                if (windowSize != null)
                {
                    dialog.setSize(windowSize);
                }
            }

            // move cursor/focus to the input chat area
            inputArea.requestFocusInWindow();
            return;
        }

        // hide main panel and toolbar
        dialog.getContentPane().remove(layoutPanel);
        dialog.getContentPane().remove(toolBar);

        dialog.getContentPane().add(offlinePanel, BorderLayout.CENTER);

        // now change the size to a smaller one to save space
        Dimension dimension = dialog.getSize();
        // The size is saved only when it exceeds 300 px in either dimension. This way the small
        // 200x150 offline size never becomes the restore size.
        if (dimension.width > 300 || dimension.height > 300)
        {
            windowSize = dimension;
        }
        dialog.setSize(200, 150);
    }

    /**
     * Method to update the button appearance according to privilege level
     */
    protected final void updateAccessButtons()
    {
        // check default state
        if (currentUser == null)
        {
            return;
        }

        // check whether the user has no access
        if (currentUser.hasNoAccess() || currentUser.isKvmHeldByOther())
        {
            // No access and KVM held by another are checked first, so they take precedence over every other
            // state: both buttons are cleared and locked.
            kvmButton.setSelected(false);
            kmButton.setSelected(false);

            kvmButton.setEnabled(false);
            kvmButton.setToolTipText("No Access");
            kmButton.setEnabled(false);
            kmButton.setToolTipText("No Access");
            return;
        }

        // check whether the user holds KVM
        if (currentUser.holdsKvm())
        {
            // While KVM is held, only its release is offered and KM is locked.
            kvmButton.setToolTipText(kvmLabels[1]);
            kmButton.setToolTipText("No Access");
            kvmButton.setSelected(true);
            kvmButton.setEnabled(true);
            kmButton.setEnabled(false);
            kvmButton.setSelected(true);
            kmButton.setSelected(false);
            return;
        }

        // KVM not held, offer to occupy the kvm
        kvmButton.setToolTipText(kvmLabels[0]);

        // check whether another user holds KM
        if (currentUser.isKmHeldByOther())
        {
            // Then both buttons end up unselected and disabled, with KM showing "View
            // Only".
            kmButton.setToolTipText("View Only");
            kmButton.setSelected(true);
            kvmButton.setSelected(false);
            kmButton.setSelected(false);

            kmButton.setEnabled(false);
            kvmButton.setEnabled(false);
            return;
        }

        // check whether the user holds KM
        kvmButton.setEnabled(true);
        kmButton.setEnabled(true);
        if (currentUser.holdsKm())
        {
            // While KM is held, only its release is offered and KVM is locked.
            kvmButton.setSelected(false);
            kvmButton.setEnabled(false);
            kmButton.setSelected(true);
            kmButton.setToolTipText(kmLabels[0]);
            return;
        }

        // default state
        kvmButton.setSelected(false);
        kmButton.setSelected(false);
        kmButton.setToolTipText(kmLabels[1]);
    }

    /**
     * Show or hide the userlist
     * @param visible true for visible, false for invisiable
     */
    public final void setUserListVisible(boolean visible)
    {
        if (visible)
        {
            // With no constraint the list fills the empty right slot, because the left slot still
            // holds the chat pane.
            splitPane.add(userListScroll);
        }
        else
        {
            splitPane.remove(userListScroll);
        }
    }

    /**
     * Set the current user
     * @param user the user to set
     */
    public final void setCurrentUser(HostEntry user)
    {
        currentUser = user;
        updateAccessButtons();
    }

    /**
     * Get the current user
     * @return currentUser
     */
    public final HostEntry getCurrentUser()
    {

        return currentUser;
    }

    /**
     * Add an item in the user list
     * @param user the item to add in the list
     */
    public final void addListItem(Object user)
    {
        userListModel.addElement(user);
    }

    /**
     * Clear all the items in user list
     */
    public final void clearUserList()
    {
        userListModel.clear();
    }

    /**
     * Set the status
     * @param status the status string to set
     */
    public final void setStatus(String status)
    {
        statusLabel.setText(status);
    }

    /**
     * Refresh the user information
     * @param user the user to refresh
     */
    public final void refreshUser(HostEntry user)
    {
        userList.repaint();
    }

    /**
     * Get the selected user in the user list
     * @return HostEntry
     */
    public final HostEntry getSelectedUser()
    {
        return (HostEntry) userList.getSelectedValue();
    }

    /**
     * Select a user in the user list
     * @param index the index of the user to select
     */
    public final void selectUser(int index)
    {
        userList.setSelectedIndex(index);
    }

    /**
     * Send message to the selected/talking user
     * @param message message to send
     */
    protected final void sendMessage(String message)
    {
        // ignore empty messages
        if (message.length() < 1)
        {
            return;
        }

        // ignore a single line break
        if (message.equals("\n") || message.equals("\r\n") || message.equals("\n\r"))
        {
            return;
        }

        // get the message destination, 0 if no user is selected
        int address;
        // When nothing is selected, address 0 is used. Otherwise the entry's id is used, and the
        // byte cast below keeps only its low 8 bits.
        HostEntry user = (HostEntry) userList.getSelectedValue();
        if (user == null)
        {
            address = 0;
        }
        else
        {
            address = user.getId();
        }

        // append to the chat area
        appendMessage(currentUser, message, 0);

        // check whether the kvm client is ready or not
        if (client == null)
        {
            client = KvmManager.getInstance();
        }

        // strip the ending '\n' and '\r'
        if (message.endsWith("\n"))
        {
            // At most one trailing "\n" and then one trailing "\r" are removed. "abc\r\n" becomes
            // "abc", but "abc\n\r" only becomes "abc\n".
            message = message.substring(0, message.length() - 1);
        }
        if (message.endsWith("\r"))
        {
            message = message.substring(0, message.length() - 1);
        }

        // send the message
        client.sendText((byte) address, message);

        // move focus back to the input area
        inputArea.requestFocus();
    }

    /**
     * Method to send the access command
     * @param command the command to send
     */
    protected final void requestAccess(int command)
    {
        // check whether the kvm client is ready or not
        if (client == null)
        {
            client = KvmManager.getInstance();
        }

        // copy the command to send
        int accessCommand = command;

        // change the command according to access state
        if (currentUser.isChatOff())
        {
            // Chat off sets the high bit. Command 2 with chat off is sent as 0x82 (130).
            // showRequestResult masks with 0x7f, which recovers 2.
            accessCommand = accessCommand | 0x80;
        }

        // send out the command
        client.sendCommand(accessCommand);
    }

    /**
     * Method to change chat mode, set to busy or normal
     * @param mode 0 to select the chat button, otherwise deselect it
     */
    protected final void setChatMode(int mode)
    {
        // check whether the kvm client is ready or not
        if (client == null)
        {
            client = KvmManager.getInstance();
        }

        // change the button look according the the new mode
        if (mode == 0)
        {
            // change button label to enable chat
            chatButton.setToolTipText(chatLabels[0]);
            chatButton.setSelected(true);
            // Requires currentUser to be set. The flag chosen here is what sendUserInfo reports
            // and what requestAccess reads.
            currentUser.setChatOff(true);
        }
        else
        {
            chatButton.setToolTipText(chatLabels[1]);
            chatButton.setSelected(false);
            currentUser.setChatOff(false);
        }

        // check which mode the user wants to change
        if (mode == 0)
        {
            currentUser.setChatOff(true);
        }
        else
        {
            currentUser.setChatOff(false);
        }

        client.sendUserInfo(currentUser);
    }

    /**
     * Append a message to the chat area
     * @param host the sender, may be null
     * @param message message to add
     * @param type index of the text style
     */
    public final void appendMessage(HostEntry host, String message, int type)
    {
        // get user info to prepend to the message
        String displayMessage = message;
        // With a sender, the line reads "<describe()>:<message>". Without one, the message is
        // shown as is.
        if (host != null)
        {
            displayMessage = host.describe() + ":" + message;
        }

        try
        {
            // first check whether there are enough room in chat text area
            String presentText = chatPane.getText();
            // The history is capped at 128 * 1024 = 131072 bytes, measured in the platform default
            // charset.
            int textLength = presentText.getBytes().length;
            int messageLength = displayMessage.getBytes().length;
            int totalLength = textLength + messageLength;
            int maxLength = 128 * 1024;
            if (totalLength > maxLength)
            {
                // Example: 131000 bytes of history plus a 200-byte line exceeds the cap by 128.
                // Removal starts at offset 0 and runs past the characters of those 128 bytes up to
                // the next line break (or only past them when none follows), so the oldest text
                // goes first.
                int overflowLength = totalLength - maxLength;
                byte[] data = presentText.getBytes();
                if (data.length > overflowLength)
                {
                    // the characters that the first overflowLength bytes reach into
                    int cutIndex = new String(data, 0, overflowLength).length();

                    // prepare to remove the old text
                    int endIndex = presentText.indexOf("\n", cutIndex);

                    // remove the old text (the document counts characters, not bytes)
                    chatDocument.remove(0, endIndex < 0 ? cutIndex : endIndex);
                }
            }

            // now add the real text
            chatDocument.insertString(chatDocument.getLength(), displayMessage, styles[type]);
            // A line break is added when the message lacks one, so each message starts on its own
            // line.
            if (!displayMessage.endsWith("\n") && !displayMessage.endsWith("\r"))
            {
                chatDocument.insertString(chatDocument.getLength(), "\n", styles[type]);
            }
            // Moving the caret to the end keeps the newest message in view.
            chatPane.setCaretPosition(chatPane.getDocument().getLength());
        }
        catch (BadLocationException ex)
        {
            // do nothing
            return;
        }
    }

    /**
     * Handle the result of an access request and update the buttons
     * @param type the type of the request
     * @param result request result, 0 for success, non-zero for failure
     */
    public final void showRequestResult(int type, int result)
    {
        // prepare for different text
        String message = "Request ";

        // The low 7 bits carry the request: 0 is a release, bit 1 is KVM and bit 2 is KM. The 0x80
        // flag bit is ignored.
        if ((type & 0x7f) == 0)
        {
            message += "release ";
            if (currentUser.holdsKvm())
            {
                message += "occupy KVM";
            }
            if (currentUser.holdsKm())
            {
                message += "occupy KM";
            }
        }
        else
        {
            // the one to access KVM
            if ((type & 1) != 0)
            {
                message += "occupy KVM";
            }

            // the one to access KM
            if ((type & 2) != 0)
            {
                message += "occupy KM";
            }
        }

        // complete the message
        if (result == 0)
        {
            message += " successful.";
        }
        else
        {
            message += " failed.";
        }

        appendMessage(null, message, 2);

        // finally update the button
        updateAccessButtons();
    }

    /**
     * Set the listener notified when a user in the list is double-clicked
     * @param listener the reference to KvmManager
     */
    public final void setListener(KvmManager listener)
    {
        this.listener = listener;
    }

    /**
     * Show or hide the dialog
     * @param visible true if show, false to hide
     */
    final void onShow(boolean visible)
    {
        if (visible)
        {
            // check whether the dialog is already shown
            if (dialog != null)
            {
                dialog.setVisible(true);
                return;
            }

            // read the current input locale
            Locale currentLocale = ClientApplet.getInstance().mainFrame.getFrame().getInputContext().getLocale();

            // create the dialog
            dialog = new JDialog(ClientApplet.getInstance().mainFrame.getFrame(), "Message Board", false);
            // Closing only hides the dialog, so the instance and its chat history survive until
            // close.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.getContentPane().setLayout(new BorderLayout());
            // windowSize is first set in buildLayout, so buildLayout has to run before the dialog
            // is first shown.
            dialog.setSize(windowSize);
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    // hide the window instead of disposing it
                    dialog.setVisible(false);
                    WindowGridPanel.focusView();
                }
            });

            // now update the layout, based on what is the current shown panel
            mainPanelShown = false;
            // mainPanelShown was cleared just before, so the guard in internalSwitchToMainPanel
            // does not skip filling this new dialog.
            switchPanel(true);

            // show the dialog
            dialog.setVisible(true);
            return;
        }

        // now hide the dialog
        if (dialog != null)
        {
            dialog.setVisible(false);
        }
    }

    /**
     * Close and remove all the handlers
     */
    final void close()
    {
        // close the window, if existed
        if (dialog != null)
        {
            dialog.dispose();
        }

        // The KvmManager singleton is reset together with this dialog.
        KvmManager.getInstance();
        KvmManager.resetInstance();

        invoker = null;
        // Clearing both statics makes the next getInstance build a new dialog and a new invoker.
        instance = null;
        dialog = null;
    }

}
