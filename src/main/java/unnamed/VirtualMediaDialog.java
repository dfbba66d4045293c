/*
 * Lets the user build a list of ISO files and folders in a table and send one mount request for
 * the whole list over the client connection. The constructor only lays out the widgets.
 * bindListeners must run next: it attaches the listeners, loads the arrow icons and creates
 * tableModel, which nothing else sets. The Add, Remove, Up and Down buttons edit the shared
 * entries vector and refresh the table, and the Add popup's items call back into actionPerformed,
 * which appends one entry. mountDevices rejects overlapping write-enabled paths, submits each
 * entry to a stream channel, packs a header plus one 16-byte record per entry into a buffer,
 * stores the file ids as pending for the session and writes the buffer.
 */
package unnamed;

import java.awt.Container;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

/* VirtualMediaDialog - Extends JDialog used for the Virtual Media configuration
 */
public final class VirtualMediaDialog extends JDialog implements ActionListener {

    private JPanel contentPanel;
    private JPanel buttonPanel;
    private JButton addButton;
    private JButton removeButton;
    private JButton mountButton;
    private JButton exitButton;
    private JTable mediaTable;
    /**
     * The ItemInfo list behind the table, in display order. The table model, the Remove, Up and
     * Down buttons, actionPerformed and mountDevices all read or change this one vector, and a row
     * index in the table is an index into it.
     */
    Vector entries;
    private JButton upButton;
    private JButton downButton;
    private JCheckBox disableHighSpeedBox;
    /**
     * Stays null until bindListeners runs, so actionPerformed and refreshTable fail if they are
     * called before that.
     */
    private AbstractTableModel tableModel;
    /**
     * The table reads its headers from these names, and bindListeners also uses them as the keys
     * for looking up columns with getColumn, so renaming an entry here changes both.
     */
    final String[] columnNames;
    /**
     * Indexed by ItemInfo.deviceType to fill column 1 (0 is ISO, 1 is Folder). buildAddMenu also
     * takes its menu item labels from here.
     */
    final String[] deviceTypes;
    /**
     * Holds the class whose getResource loads the arrow icons. It is filled on first use and
     * shared by all dialogs.
     */
    private static Class loaderClass;

    /**
     * Builds a modal dialog on the given frame. contentPanel has three grid rows: row 0 holds the
     * table and arrow buttons, row 1 the high-speed checkbox and row 2 the four action buttons. No
     * listeners, model or icons are set here.
     */
    VirtualMediaDialog(JFrame title) {
        super(title, true);
        VirtualMediaDialog self = this;
        contentPanel = new JPanel();
        (self.contentPanel).setLayout(
                new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        buttonPanel = new JPanel();
        (self.buttonPanel).setLayout(
                new GridLayoutManager(1, 4, new Insets(10, 10, 10, 10), -1, -1, false, false));
        JPanel content = self.contentPanel;
        JPanel buttons = self.buttonPanel;
        // Places the button row in the last of contentPanel's three rows, below the table and the
        // options row.
        content.add(buttons, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 0, null,
                null, null));
        JButton addBtn;
        (addBtn = addButton = new JButton()).setText("Add");
        buttons.add(addBtn, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null,
                null, null));
        JButton removeBtn;
        (removeBtn = removeButton = new JButton()).setText("Remove");
        buttons.add(removeBtn, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null,
                null, null));
        JButton mountBtn;
        (mountBtn = mountButton = new JButton()).setText("Mount");
        buttons.add(mountBtn, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null,
                null, null));
        JButton exitBtn;
        (exitBtn = exitButton = new JButton()).setText("Exit");
        buttons.add(exitBtn, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null,
                null, null));
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new GridLayoutManager(1, 2,
                new Insets(0, 0, 0, 0), -1, -1, false, false));
        JPanel content1 = self.contentPanel;
        content1.add(tablePanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null,
                null, null));
        JPanel arrowPanel = new JPanel();
        // Uses five rows: spacers in rows 0, 2 and 4 and the Up and Down buttons in rows 1 and 3,
        // so the two buttons stay centred in the column with a gap between them.
        arrowPanel.setLayout(new GridLayoutManager(5, 1,
                new Insets(10, 5, 10, 10), -1, -1, false, false));
        tablePanel.add(arrowPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 0, 3, null,
                null, null));
        JButton upBtn;
        (upBtn = upButton = new JButton()).setText("");
        arrowPanel.add(upBtn, new GridConstraints(1, 0, 1, 1, 0, 1, 0, 0, null,
                null, null));
        JButton downBtn;
        (downBtn = downButton = new JButton()).setText("");
        arrowPanel.add(downBtn, new GridConstraints(3, 0, 1, 1, 0, 1, 0, 0, null,
                null, null));
        arrowPanel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6,
                null, null, null));
        arrowPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 2, 1, 6,
                null, null, null));
        arrowPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6,
                null, null, null));
        JScrollPane scrollPane = new JScrollPane();
        tablePanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null,
                null, null));
        JTable table;
        (table = mediaTable = new JTable()).setAutoResizeMode(2);
        table.setShowVerticalLines(true);
        scrollPane.setViewportView(table);
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridLayoutManager(1, 3,
                new Insets(0, 0, 0, 0), -1, -1, false, false));
        JPanel content2 = self.contentPanel;
        content2.add(optionsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null,
                null, null));
        JCheckBox highSpeedBox;
        (highSpeedBox = disableHighSpeedBox = new JCheckBox()).setText("Disable High Speed USB Operation Mode");
        optionsPanel.add(highSpeedBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null,
                null, null));
        optionsPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1,
                null, null, null));
        this.columnNames
                = (new String[]{"Write Mode", "Device Type", "Device Name/Path"});
        this.deviceTypes = (new String[]{"ISO File", "Folder"});
        // Starts empty, so the Remove, Up, Down and Mount actions all do nothing useful until the
        // user adds an entry.
        self.entries = new Vector();
        setTitle("Virtual Media Control");
    }

    /**
     * Runs once after construction to wire up the dialog, set the arrow icons, install the table
     * model and editor, put contentPanel into the content pane and set the size. Entries can be
     * added or shown only after this call.
     */
    final void bindListeners() {
        VirtualMediaDialog this1 = this;
        addButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                JPopupMenu popupMenu = VirtualMediaDialog.buildAddMenu(
                        VirtualMediaDialog.this);
                // Opens the menu at the Add button's right edge. The button's y is relative to
                // buttonPanel, so buttonPanel's own y is added to move the menu down toward the
                // button row.
                int x = (VirtualMediaDialog.getAddButton(VirtualMediaDialog.this).getX()
                        + VirtualMediaDialog.getAddButton(VirtualMediaDialog.this).getWidth());
                int y = (VirtualMediaDialog.getAddButton(VirtualMediaDialog.this).getY()
                        + VirtualMediaDialog.getButtonPanel(VirtualMediaDialog.this).getY());
                popupMenu.show(this1, x, y);
            }
        });
        exitButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                this1.dispose();
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                int row = VirtualMediaDialog.getTable(VirtualMediaDialog.this).getSelectedRow();
                // getSelectedRow returns -1 when no row is selected. Then nothing is removed, but
                // the table is still refreshed.
                if (row >= 0) {
                    VirtualMediaDialog.this.entries.remove(row);
                    // Removing a row drops the count below three, so Add is enabled again after
                    // actionPerformed disabled it.
                    VirtualMediaDialog.getAddButton(VirtualMediaDialog.this).setEnabled(true);
                }
                VirtualMediaDialog.refreshTable(VirtualMediaDialog.this);
            }
        });
        mountButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                VirtualMediaDialog.mountDevices(VirtualMediaDialog.this);
            }
        });
        String imagePath = "/resources/images/";
        // The icons are looked up with the absolute path /resources/images/ on the class cached in
        // loaderClass. That class is loaded only once, the first time this runs.
        URL upUrl = ((loaderClass != null ? loaderClass
                : (loaderClass
                = VirtualMediaDialog.loadClass("unnamed.CursorWindow"))))
                .getResource(new StringBuffer().append(imagePath).append("UpArrow.jpg").toString());
        Image upImage = Toolkit.getDefaultToolkit().getImage(upUrl);
        ImageIcon upIcon = new ImageIcon(upImage);
        upButton.setIcon(upIcon);
        URL downUrl = ((loaderClass != null ? loaderClass
                : (loaderClass
                = VirtualMediaDialog.loadClass("unnamed.CursorWindow"))))
                .getResource(new StringBuffer().append(imagePath).append("DownArrow.jpg").toString());
        Image downImage = Toolkit.getDefaultToolkit().getImage(downUrl);
        ImageIcon downIcon = new ImageIcon(downImage);
        downButton.setIcon(downIcon);
        upButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                int row = VirtualMediaDialog.getTable(VirtualMediaDialog.this).getSelectedRow();
                int target = row - 1;
                // Moves the selected entry up by swapping it with the entry above and keeping it
                // selected. With row 2 selected, entries 1 and 2 trade places and row 1 becomes
                // selected. Row 0 or no selection (-1) does nothing.
                if (row > 0) {
                    Object moved = VirtualMediaDialog.this.entries.get(row);
                    Object swapped = VirtualMediaDialog.this.entries.get(target);
                    (VirtualMediaDialog.this.entries).set(target, moved);
                    (VirtualMediaDialog.this.entries).set(row, swapped);
                    VirtualMediaDialog.refreshTable(VirtualMediaDialog.this);
                    VirtualMediaDialog.getTable(VirtualMediaDialog.this).setRowSelectionInterval(target, target);
                }
            }
        });
        downButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                int row = VirtualMediaDialog.getTable(VirtualMediaDialog.this).getSelectedRow();
                int target = row + 1;
                // Same swap going down. The target row must exist, so with three entries a
                // selection of row 2 gives target 3, which is not below 3, and nothing moves.
                if (row >= 0 && target < (VirtualMediaDialog.this.entries).size()) {
                    Object moved = VirtualMediaDialog.this.entries.get(row);
                    Object swapped = VirtualMediaDialog.this.entries.get(target);
                    (VirtualMediaDialog.this.entries).set(target, moved);
                    (VirtualMediaDialog.this.entries).set(row, swapped);
                    VirtualMediaDialog.refreshTable(VirtualMediaDialog.this);
                    VirtualMediaDialog.getTable(VirtualMediaDialog.this).setRowSelectionInterval(target, target);
                }
            }
        });
        // A model that reads entries directly: one row per ItemInfo and three columns. Every edit
        // to entries has to be followed by fireTableDataChanged, which refreshTable and
        // actionPerformed call, or the table shows stale rows.
        tableModel = (new AbstractTableModel() {
            public final int getColumnCount() {
                return (VirtualMediaDialog.this.columnNames).length;
            }

            public final String getColumnName(int index) {
                return VirtualMediaDialog.this.columnNames[index];
            }

            public final Object getValueAt(int row, int column) {
                ItemInfo entry = (ItemInfo) VirtualMediaDialog.this.entries.get(row);
                if (column == 1) {
                    return (VirtualMediaDialog.this.deviceTypes)[entry.deviceType];
                }
                if (column == 2) {
                    return entry.label;
                }
                if (column == 0) {
                    // -1 marks an entry whose write mode cannot be changed
                    int writeMode = entry.writeMode;
                    if (!entry.writable)
                        writeMode = -1;
                    // Column 0 gives the renderer an Integer: the entry's writeMode, or -1 when
                    // the entry is not writable.
                    return new Integer(writeMode);
                }
                return "test";
            }

            public final boolean isCellEditable(int row, int column) {
                ItemInfo entry = (ItemInfo) VirtualMediaDialog.this.entries.get(row);
                // Only column 0 of a writable entry is editable. Only a folder whose path passed
                // canWrite is writable, so ISO entries are always read-only.
                if (column == 0 && entry.writable)
                    return true;
                return false;
            }

            // Ignores the incoming value and flips writeMode between 0 and 1 on each commit from
            // the checkbox editor. An entry at 1 becomes 0, and any other value becomes 1.
            public final void setValueAt(Object value, int row,
                                         int column) {
                ItemInfo entry = (ItemInfo) VirtualMediaDialog.this.entries.get(row);
                if (entry != null && column == 0) {
                    if (entry.writeMode == 1) {
                        entry.writeMode = 0;
                        return;
                    }
                    entry.writeMode = 1;
                }
            }

            public final int getRowCount() {
                return (VirtualMediaDialog.this.entries).size();
            }

        });
        mediaTable.setModel(tableModel);
        // Both the write-mode and device-type columns get a preferred width of 5.
        mediaTable.getColumn(columnNames[0]).setPreferredWidth(5);
        mediaTable.getColumn(columnNames[1]).setPreferredWidth(5);
        // Column 0 is edited with a plain checkbox and drawn by CheckBoxCellRenderer labelled
        // "Enable Write". Because isCellEditable allows this column only for writable entries,
        // only those can be toggled.
        DefaultCellEditor comboBoxEditor
                = new DefaultCellEditor(new JCheckBox());
        CheckBoxCellRenderer checkBoxRenderer
                = new CheckBoxCellRenderer("Enable Write");
        mediaTable.getColumn(columnNames[0]).setCellEditor(comboBoxEditor);
        mediaTable.getColumn(columnNames[0])
                .setCellRenderer(checkBoxRenderer);
        Container contentPane = getContentPane();
        contentPane.add(contentPanel);
        // A close operation of 2 is DISPOSE_ON_CLOSE, so closing the window disposes the dialog
        // the same way the Exit button does.
        setDefaultCloseOperation(2);
        setSize(600, 300);
    }

    /**
     * Handles the Add popup's menu items by their action command: "ISO" and "Folder" open a file
     * chooser through the applet's FileTransfer, and any other command makes a type-2 entry
     * labelled "Host". A null path from the chooser means nothing is chosen and nothing is added.
     */
    public final void actionPerformed(ActionEvent event) {
        FileTransfer writer = ClientApplet.getInstance().fileTransfer;
        ItemInfo entry = null;
        if (event.getActionCommand().equalsIgnoreCase("ISO")) {
            String isoPath = writer.chooseFile(this, 2, 1);
            if (isoPath != null) {
                entry = new ItemInfo();
                entry.deviceType = 0;
                entry.label = isoPath;
                entry.writeMode = 0;
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Folder")) {
            String folderPath = writer.chooseFile(this, 2, 2);
            if (folderPath != null) {
                entry = new ItemInfo();
                entry.deviceType = 1;
                entry.label = folderPath;
                entry.writeMode = 0;
                File file = new File(folderPath);
                // A folder is writable only if File.canWrite returns true for its path, and only
                // writable entries can have their write-mode cell edited. ISO entries never get
                // this flag.
                if (file.canWrite())
                    entry.writable = true;
            }
        } else {
            entry = new ItemInfo();
            entry.deviceType = 2;
            entry.label = "Host";
            entry.writeMode = 0;
        }
        // The Add button is disabled only when the count reaches exactly three. The Remove
        // listener turns it back on.
        if (entry != null) {
            entries.add(entry);
            tableModel.fireTableDataChanged();
            if (entries.size() == 3)
                addButton.setEnabled(false);
        }
    }

    /**
     * Builds the Add popup with one item per deviceTypes name. Each item sends its action command
     * to the dialog's actionPerformed. The sub-menu with the USB1 item is added only when
     * deviceTypes holds more than two names.
     */
    static JPopupMenu buildAddMenu(VirtualMediaDialog dialog) {
        VirtualMediaDialog this1 = dialog;
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem isoItem;
        (isoItem = new JMenuItem(this1.deviceTypes[0])).setActionCommand("ISO");
        isoItem.addActionListener(this1);
        popupMenu.add(isoItem);
        JMenuItem folderItem;
        (folderItem = new JMenuItem(this1.deviceTypes[1]))
                .setActionCommand("Folder");
        folderItem.addActionListener(this1);
        popupMenu.add(folderItem);
        if ((this1.deviceTypes).length > 2) {
            JMenu jMenu = new JMenu(this1.deviceTypes[2]);
            JMenuItem usb1Item;
            (usb1Item = new JMenuItem("USB1"))
                    .setActionCommand("USB1");
            usb1Item.addActionListener(this1);
            jMenu.add(usb1Item);
            popupMenu.add(jMenu);
        }
        return popupMenu;
    }

    static JButton getAddButton(VirtualMediaDialog dialog) {
        VirtualMediaDialog target = dialog;
        return (target.addButton);
    }

    static JPanel getButtonPanel(VirtualMediaDialog dialog) {
        VirtualMediaDialog target = dialog;
        return (target.buttonPanel);
    }

    static JTable getTable(VirtualMediaDialog dialog) {
        VirtualMediaDialog target = dialog;
        return (target.mediaTable);
    }

    /**
     * Tells the table that every row may have changed, so it reloads its row count and cells from
     * entries.
     */
    static void refreshTable(VirtualMediaDialog dialog) {
        dialog.tableModel.fireTableDataChanged();
    }

    /**
     * Returns false and leaves the dialog open when there are no entries, when write-enabled paths
     * overlap, or when the channel rejects an entry. Returns true only after the request buffer is
     * written, and then disposes the dialog.
     */
    static boolean mountDevices(VirtualMediaDialog dialog) {
        VirtualMediaDialog dialog1 = dialog;
        int size = dialog.entries.size();
        if (size <= 0)
            return false;
        VirtualMediaDialog dialog2 = dialog1;
        int entryCount = dialog2.entries.size();
        // Writable entries must not have nested or identical paths
        boolean conflict = false;
        // Only write-enabled entries (writeMode 1) are compared. The paths are compared with a
        // separator appended, so "/a" and "/a/b" or two equal paths conflict, "/a" and "/ab" not.
        for (int i = 0; i < entryCount; i++) {
            ItemInfo entry = (ItemInfo) dialog2.entries.get(i);
            if (entry.writeMode == 1) {
                for (int j = 0; j < entryCount; j++) {
                    ItemInfo otherEntry = (ItemInfo) dialog2.entries.get(j);
                    // Example: with "/data" and "/data/sub" both at writeMode 1, "/data/sub/"
                    // starts with "/data/", so a conflict is found. If either one has writeMode 0,
                    // that pair is skipped.
                    if (j != i && otherEntry.writeMode == 1 &&
                            ((entry.label + File.separator).startsWith(otherEntry.label + File.separator) ||
                                    (otherEntry.label + File.separator).startsWith(entry.label + File.separator))) {
                        conflict = true;
                        break;
                    }
                }

                if (conflict) break;
            }
        }
        if (conflict) {
            JOptionPane.showMessageDialog(dialog1, "Path duplicate! ");
            return false;
        }
        ByteWriter receiveLoop = ClientApplet.getInstance().receiveLoop;
        Vector entries = dialog1.entries;
        boolean disableHighSpeed = dialog1.disableHighSpeedBox.isSelected();
        Vector vector = entries;
        int count = vector.size();
        StreamChannel channel = receiveLoop.transfer.catalog;
        // 12-byte header followed by 16 bytes per entry
        int maxDataLen = 12 + (count << 4);
        byte[] dataBuffer = new byte[maxDataLen];
        // The first byte is the length minus 2 cast to a byte. For two entries, 12 + 32 = 44
        // bytes, so byte 0 is 42.
        dataBuffer[0] = (byte) (maxDataLen - 2);
        dataBuffer[1] = (byte) 0;
        dataBuffer[2] = (byte) 0;
        dataBuffer[3] = (byte) 6;
        // Bytes 4 and 6 to 9 copy the identifiers in receiveLoop.info. Byte 10 is fixed at 1.
        dataBuffer[4] = receiveLoop.info.id;
        dataBuffer[5] = (byte) 6;
        dataBuffer[6] = receiveLoop.info.typeCode;
        dataBuffer[7] = receiveLoop.info.subCode;
        dataBuffer[8] = receiveLoop.info.flags;
        dataBuffer[9] = receiveLoop.info.mode;
        dataBuffer[10] = (byte) 1;
        dataBuffer[11] = (byte) count;
        // The high-speed option shares byte 11 with the entry count by setting its top bit: two
        // entries with the box checked give 0x02 | 0x80 = 0x82.
        if (disableHighSpeed)
            dataBuffer[11] |= Byte.MIN_VALUE;
        int offset = 12;
        boolean transferStatus = true;
        Vector fileIds = new Vector();
        for (int i = 0; i < count; i++) {
            ImageOperation operation = new ImageOperation();
            // Takes the next id from ByteWriter's static counter. The counter moves on for every
            // entry, even one whose submit fails.
            int fileId = ByteWriter.nextId++;
            operation.setFileId(fileId);
            ItemInfo entry = (ItemInfo) vector.get(i);
            // Folders get the same size and differ only in method, 6 when write is enabled and 5
            // otherwise. Entries of type 2 set neither a path nor an image name.
            if (entry.deviceType == 1) {
                if (entry.writeMode == 1) {
                    operation.setSize(2147200000);
                    operation.setMethod(6);
                } else {
                    operation.setSize(2147200000);
                    operation.setMethod(5);
                }
                operation.setPath(entry.label);
            } else if (entry.deviceType == 0) {
                // ISO labels that end in "img", in any letter case, get method 2. All other ISO
                // labels get method 7.
                if (entry.label.toLowerCase().endsWith("img"))
                    operation.setMethod(2);
                else
                    operation.setMethod(7);
                operation.setImageName(entry.label);
            }
            int streamId = channel.submit(operation);
            // A negative stream id from any entry clears transferStatus. Then nothing is sent, no
            // pending ids are recorded, and the user is told while the dialog stays open.
            if (streamId < 0) {
                transferStatus = false;
            } else {
                DiskImageMount mount;
                // A record is written, and its id saved for the pending map, only when the channel
                // holds a mount for this file id. Otherwise offset does not advance.
                if ((mount = channel.getEntry(fileId)) != null) {
                    // Each record holds 4 bytes of size divided by block size, 4 bytes of block
                    // size, 4 bytes of write mode, a type byte, a sub byte and 2 bytes of file id,
                    // 16 in all.
                    ByteWriter.writeInt(
                            (int) (operation.getSize()
                                    / ((mount.getLayout()).reservedSectors)),
                            dataBuffer, offset);
                    offset += 4;
                    // Example: a folder size of 2147200000 with reservedSectors 512 writes 4193750
                    // as the first field and then 512.
                    ByteWriter.writeInt((mount.getLayout()).reservedSectors,
                            dataBuffer, offset);
                    offset += 4;
                    ByteWriter.writeInt(entry.writeMode, dataBuffer,
                            offset);
                    offset += 4;
                    dataBuffer[offset] = receiveLoop.info.typeCode;
                    offset++;
                    dataBuffer[offset] = receiveLoop.info.subCode;
                    offset++;
                    ByteWriter.writeShort(fileId, dataBuffer, offset);
                    offset += 2;
                    // Collects the ids whose records were written. They are stored in pending
                    // under the session id.
                    fileIds.add(new Integer(fileId));
                }
            }
        }
        if (transferStatus) {
            // Masks the id byte to 0 to 255 so a negative byte still gives a positive key. For
            // example, byte -1 gives key 255.
            int sessionId = receiveLoop.info.id & 0xff;
            // The pending ids are stored before the buffer is written to the connection, so they
            // are in place by the time the request goes out.
            receiveLoop.pending
                    .put(new Integer(sessionId), fileIds);
            (ClientApplet.getInstance().connection.connection)
                    .writeAll(dataBuffer, dataBuffer.length);
        } else {
            JOptionPane.showMessageDialog(dialog1, "Mount failed! ");
            return false;
        }
        dialog1.dispose();
        return true;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * exception as its cause, so the icon lookup needs no try block.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
