/*
 * Runs a Swing dialog for listing, recording, editing, playing, importing and exporting keyboard
 * macros held in three vectors from ShortcutSettings: local hotkeys, remote hotkeys shown as User
 * Macros, and preset hotkeys shown as System Macros. Radio buttons switch the shared
 * MacroTableModel between these lists, and the buttons reach handleCommand through one listener by
 * their action commands. Recording and hotkey capture share state: currentMacro names the target,
 * macroEvents is the live vector that recordKeyEvent appends to, savedEvents is a copy taken first
 * so cancel can put it back, and mode decides which key listener records. Changes to the preset
 * list are marked dirty and sent over the server link by uploadServerMacros when that list is left
 * or the window closes.
 */
package unnamed;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class MacroPanel extends DialogWindow
{
   private ShortcutSettings macroManager;
   /**
    * List from getRemoteHotkeys, shown when listType is 0; addMacro appends to it in that mode and
    * exportMacros always writes this list, whichever list is on screen.
    */
   private Vector userMacros;
   private Vector hotkeyMacros;
   private Vector serverMacros;
   /**
    * List that table rows are resolved against for Record, EditList and deleteMacros. It starts as
    * userMacros and is changed only by ConfigMacro and ConfigServer; ConfigHotkey leaves it as it
    * was, which is why SetHK picks its list from listType instead.
    */
   private Vector currentList = null;
   /**
    * Macro being recorded, edited or given a new hotkey; set by Record, EditList and SetHK before
    * any cancel path reads it.
    */
   private Channel currentMacro;
   /**
    * Live vector that recordKeyEvent appends to: the target's pending list while recording or
    * editing events, its messages list while capturing a hotkey.
    */
   private Vector macroEvents;
   /**
    * Copy of the live vector taken before it is cleared or edited; Cancel, Edit_Cancel and the
    * control window's Cancel put this copy back into the macro.
    */
   private Vector savedEvents;
   /**
    * 0 when idle, 1 while recording (recordKeyListener appends), 2 only for the duration of
    * playSelected, 3 while capturing a hotkey (hotkeyKeyListener appends).
    */
   int mode = 0;
   /**
    * 0 for user macros, 1 for hotkeys, 2 for system macros; starts at 1 to match the hotkey list
    * the constructor loads and the preselected Hotkeys radio.
    */
   private int listType = 1;
   private int rowState = 0;
   /**
    * Time of the previous recorded key event; each new event stores the milliseconds since this
    * value, so it is reset whenever recording starts or resumes.
    */
   private long lastEventTime;
   /**
    * -1 means not yet seeded. addMacro seeds it from the list size on first use and only ever
    * increases it, so later names keep counting upward even after macros are deleted.
    */
   private int nextUserMacroIndex = -1;
   private int nextServerMacroIndex = -1;
   private JPopupMenu playMenu = new JPopupMenu();
   private MacroControls recordDialog;
   protected MacroTableModel tableModel;
   private KeyLogTableModel eventModel;
   JTable macroTable = new JTable();
   private JScrollPane tableScroll = new JScrollPane(macroTable);
   private JButton playButton = new JButton("Play");
   private JButton playOptionsButton = new JButton(">");
   private JButton insertButton = new JButton("Insert");
   private JButton removeButton = new JButton("Remove");
   private JButton recordButton = new JButton("Record");
   private JButton addButton = new JButton("Add");
   private JButton deleteButton = new JButton("Delete");
   private JButton resetButton = new JButton("Reset");
   private JButton editButton = new JButton("Edit");
   private JButton setHotkeyButton = new JButton("Set Hotkey");
   private JButton importButton = new JButton("Import");
   private JButton exportButton = new JButton("Export");
   private JButton searchButton = new JButton("Search");
   private JButton saveButton = new JButton("Save");
   private JButton cancelButton = new JButton("Cancel");
   private JButton moveUpButton = new JButton("Move Up");
   private JButton moveDownButton = new JButton("Move Down");
   private JButton hideWindowButton = new JButton("Hide Window");
   private JButton continueButton = new JButton("Continue");
   private JButton exitButton = new JButton("Exit");
   private JButton pauseButton = new JButton("Pause");
   private JButton clearButton = new JButton("Clear");
   private JButton stopButton = new JButton("Stop");
   private JLabel statusLabel = new JLabel("");
   private JLabel searchLabel = new JLabel("Search: ");
   private JRadioButton byNameRadio = new JRadioButton("By Name ", true);
   private JRadioButton byKeyRadio = new JRadioButton("By Key ", false);
   private JRadioButton userMacrosRadio = new JRadioButton("User Macros", false);
   private JRadioButton hotkeysRadio = new JRadioButton("Hotkeys", true);
   private JRadioButton systemMacrosRadio = new JRadioButton("System Macros", false);
   private JTextField searchField = new JTextField();
   private JScrollPane dialogScroll = new JScrollPane();
   private ActionListener buttonListener;
   private ActionListener commandListener;
   private KeyListener recordKeyListener;
   private KeyListener hotkeyKeyListener;
   /**
    * Shared by every instance: entry i says whether MacroTableModel column i gets a table column.
    * showColumns and showServerColumns overwrite all six entries before buildColumns reads them.
    */
   private static boolean[] columnVisibility = new boolean[] {true, true, true, true, true, true};
   /**
    * Set by add, delete, record and edit while the server list is shown; uploadServerMacros sends
    * the list only while this is true and clears it afterwards.
    */
   private boolean serverDirty = false;

   /**
    * Fetches the three lists, builds the listeners, sets fixed pixel bounds for a null layout, and
    * wires every action command; the dialog itself is only created on first show.
    */
   public MacroPanel()
   {
      new LinkedList<>();
      new JFrame();
      // The panel edits the vectors these calls return and then calls save on the same
      // ShortcutSettings instance.
      this.macroManager = ShortcutSettings.getInstance();
      this.hotkeyMacros = this.macroManager.getLocalHotkeys();
      this.userMacros = this.macroManager.getRemoteHotkeys();
      this.serverMacros = this.macroManager.getPresetHotkeys();
      this.currentList = this.userMacros;
      this.tableModel = new MacroTableModel(this);
      this.eventModel = new KeyLogTableModel();
      // The table opens on the hotkey list, matching listType 1 and the selected Hotkeys radio,
      // even though currentList starts as userMacros.
      this.tableModel.setEntries(this.hotkeyMacros);
      // Handed to MacroControls, the small control window shown while recording; its commands go
      // to handleRecordDialogAction.
      this.buttonListener = new ActionListener() {
         public final void actionPerformed(ActionEvent ee) {
            MacroPanel.handleRecordDialogAction(MacroPanel.this, ee);
         }
      };
      this.commandListener = new ActionListener() {
         public final void actionPerformed(ActionEvent ee) {
            MacroPanel.forwardAction(MacroPanel.this, ee);
         }
      };
      // Registered with the InputRouter dispatcher rather than the table, so keys pressed in the
      // main frame while the panel is hidden are recorded. It acts only in mode 1 and ignores keys
      // whose source is the panel's own dialog.
      this.recordKeyListener = new KeyListener() {
         public final void keyTyped(KeyEvent k) {
         }

         public final void keyPressed(KeyEvent k) {
            if ((k.getSource() != MacroPanel.this.dialog) && (MacroPanel.this.mode == 1)) {
               MacroPanel.this.recordKeyEvent(k);
            }

         }

         public final void keyReleased(KeyEvent k) {
            if ((k.getSource() != MacroPanel.this.dialog) && (MacroPanel.this.mode == 1)) {
               MacroPanel.this.recordKeyEvent(k);
            }

         }
      };
      // Attached to the table, since SetHK moves focus there; it acts only in mode 3. Releases
      // also repaint the selected row so the hotkey column shows the keys captured so far.
      this.hotkeyKeyListener = new KeyListener() {
         public final void keyTyped(KeyEvent k) {
         }

         public final void keyPressed(KeyEvent k) {
            if ((k.getSource() != MacroPanel.this.dialog) && (MacroPanel.this.mode == 3)) {
               MacroPanel.this.recordKeyEvent(k);
            }

         }

         public final void keyReleased(KeyEvent k) {
            if ((k.getSource() != MacroPanel.this.dialog) && (MacroPanel.this.mode == 3)) {
               MacroPanel.this.recordKeyEvent(k);
               int row = MacroPanel.this.macroTable.getSelectedRow();
               if (row >= 0) {
                  MacroPanel.this.tableModel.fireTableRowsUpdated(row, row);
               }

            }
         }
      };
      InputRouter.getInstance().dispatcher.addListener(this.recordKeyListener);
      this.macroTable.addKeyListener(this.hotkeyKeyListener);
      this.macroTable.getTableHeader().setReorderingAllowed(false);
      // With automatic column creation off, setModel keeps the current columns; that is why each
      // model switch below is followed by showColumns, showServerColumns or showEventColumns.
      this.macroTable.setAutoCreateColumnsFromModel(false);
      this.macroTable.setModel(this.tableModel);
      // From 1 to 4 shows model columns 1, 2 and 3, the hotkey layout.
      showColumns(this.macroTable, 1, 4);
      JTableHeader tableHeader = this.macroTable.getTableHeader();
      tableHeader.setUpdateTableInRealTime(false);
      this.dialogScroll.setSize(550, 150);
      // The table goes into dialogScroll, and dialogScroll is what setDialogVisible places in the
      // dialog at these bounds.
      this.dialogScroll.getViewport().add(this.macroTable);
      this.dialogScroll.setBounds(10, 45, 350, 260);
      // Both items route through handleCommand: PLAY_DIRECT plays in mode 0, PLAY_WITH_TIME in
      // mode 1 of playSelected.
      JMenuItem directItem = new JMenuItem("Play Without wait");
      directItem.addActionListener(this.commandListener);
      directItem.setActionCommand("PLAY_DIRECT");
      this.playMenu.add(directItem);
      JMenuItem timedItem = new JMenuItem("Play With Time Control");
      timedItem.addActionListener(this.commandListener);
      timedItem.setActionCommand("PLAY_WITH_TIME");
      this.playMenu.add(timedItem);
      DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
      selectionModel.setSelectionMode(0);
      selectionModel.setLeadAnchorNotificationEnabled(false);
      // 22 and 32 are the Swing constants for always showing the vertical and horizontal scroll
      // bars.
      this.tableScroll.setVerticalScrollBarPolicy(22);
      this.tableScroll.setHorizontalScrollBarPolicy(32);
      this.tableScroll.setVisible(true);
      this.tableScroll.setVisible(true);
      this.exportButton.setToolTipText("Export a Macro");
      this.statusLabel.setText("");
      // Each group makes its radio buttons mutually exclusive: search by name or key, and one of
      // the three macro lists.
      ButtonGroup searchGroup = new ButtonGroup();
      searchGroup.add(this.byNameRadio);
      searchGroup.add(this.byKeyRadio);
      ButtonGroup listGroup = new ButtonGroup();
      listGroup.add(this.hotkeysRadio);
      listGroup.add(this.userMacrosRadio);
      listGroup.add(this.systemMacrosRadio);
      this.moveUpButton.setMargin(new Insets(0, 0, 0, 0));
      this.recordButton.setMargin(new Insets(0, 0, 0, 0));
      this.playOptionsButton.setMargin(new Insets(0, 0, 0, 0));
      this.playButton.setMargin(new Insets(0, 0, 0, 0));
      this.removeButton.setMargin(new Insets(0, 0, 0, 0));
      this.insertButton.setMargin(new Insets(0, 0, 0, 0));
      this.continueButton.setMargin(new Insets(0, 0, 0, 0));
      this.hideWindowButton.setMargin(new Insets(0, 0, 0, 0));
      this.pauseButton.setMargin(new Insets(0, 0, 0, 0));
      this.stopButton.setMargin(new Insets(0, 0, 0, 0));
      this.setHotkeyButton.setMargin(new Insets(0, 0, 0, 0));
      this.clearButton.setBounds(370, 237, 90, 25);
      this.clearButton.setMargin(new Insets(0, 0, 0, 0));
      this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
      this.moveDownButton.setMargin(new Insets(0, 0, 0, 0));
      this.hotkeysRadio.setBounds(20, 20, 90, 25);
      this.userMacrosRadio.setBounds(120, 20, 120, 25);
      // When config flag 16 is off the User Macros radio is hidden in setDialogVisible, so the
      // System Macros radio takes its place instead of leaving a gap.
      if (!Config.isEnabled(16)) {
         this.systemMacrosRadio.setBounds(this.userMacrosRadio.getBounds());
      } else {
         this.systemMacrosRadio.setBounds(240, 20, 120, 25);
      }
      this.statusLabel.setBounds(380, 20, 200, 25);
      this.searchLabel.setBounds(10, 305, 100, 25);
      this.byNameRadio.setBounds(110, 305, 100, 25);
      this.byKeyRadio.setBounds(210, 305, 100, 25);
      this.searchField.setBounds(10, 332, 256, 25);
      this.searchButton.setBounds(270, 332, 90, 25);
      this.searchButton.setMargin(new Insets(0, 0, 0, 0));
      this.exitButton.setMargin(new Insets(0, 0, 0, 0));
      // Several buttons share a slot, such as Record and Stop at 370,77 or Pause, Add and Continue
      // at 370,109; the mode methods decide which are visible, and some also move Save, Cancel and
      // Clear.
      this.playButton.setBounds(370, 45, 70, 25);
      this.playOptionsButton.setBounds(440, 45, 20, 25);
      this.recordButton.setBounds(370, 77, 90, 25);
      this.stopButton.setBounds(370, 77, 90, 25);
      this.pauseButton.setBounds(370, 109, 90, 25);
      this.addButton.setBounds(370, 109, 90, 25);
      this.continueButton.setBounds(370, 109, 90, 25);
      this.deleteButton.setBounds(370, 141, 90, 25);
      this.editButton.setBounds(370, 173, 90, 25);
      this.resetButton.setBounds(370, 173, 90, 25);
      this.saveButton.setBounds(370, 173, 90, 25);
      this.cancelButton.setBounds(370, 205, 90, 25);
      this.setHotkeyButton.setBounds(370, 205, 90, 25);
      this.importButton.setBounds(370, 237, 90, 25);
      this.exportButton.setBounds(370, 269, 90, 25);
      this.moveUpButton.setBounds(370, 237, 90, 25);
      this.moveDownButton.setBounds(370, 269, 90, 25);
      this.hideWindowButton.setBounds(370, 141, 90, 25);
      this.exitButton.setBounds(370, 332, 90, 25);
      // Sets the initial hotkey-mode visibility before the dialog exists, so the first show
      // already has the right buttons.
      showHotkeyMode();
      JTableHeader header = this.macroTable.getTableHeader();
      // Clicks on the header go to handleHeaderClick, which toggles the enable column for all
      // rows.
      header.addMouseListener(new MouseAdapter() {
         public final void mouseClicked(MouseEvent e) {
            MacroPanel.handleHeaderClick(MacroPanel.this.macroTable, e);
         }
      });
      // handleCommand compares these strings ignoring case. Pause, Continue and Stop carry the
      // Edit_ commands so they work in the event editor and while recording.
      this.userMacrosRadio.addActionListener(this.commandListener);
      this.userMacrosRadio.setActionCommand("ConfigMacro");
      this.hotkeysRadio.addActionListener(this.commandListener);
      this.hotkeysRadio.setActionCommand("ConfigHotkey");
      this.systemMacrosRadio.addActionListener(this.commandListener);
      this.systemMacrosRadio.setActionCommand("ConfigServer");
      this.moveUpButton.addActionListener(this.commandListener);
      this.moveUpButton.setActionCommand("MoveUp");
      this.moveDownButton.addActionListener(this.commandListener);
      this.moveDownButton.setActionCommand("MoveDown");
      this.playOptionsButton.addActionListener(this.commandListener);
      this.playOptionsButton.setActionCommand("PlayOpt");
      this.playButton.addActionListener(this.commandListener);
      this.playButton.setActionCommand("Play");
      this.addButton.addActionListener(this.commandListener);
      this.addButton.setActionCommand("Addlist");
      this.deleteButton.addActionListener(this.commandListener);
      this.deleteButton.setActionCommand("DeleteList");
      this.recordButton.addActionListener(this.commandListener);
      this.recordButton.setActionCommand("Record");
      this.editButton.addActionListener(this.commandListener);
      this.editButton.setActionCommand("EditList");
      this.setHotkeyButton.addActionListener(this.commandListener);
      this.setHotkeyButton.setActionCommand("SetHK");
      this.importButton.addActionListener(this.commandListener);
      this.importButton.setActionCommand("ImportList");
      this.exportButton.addActionListener(this.commandListener);
      this.exportButton.setActionCommand("ExportList");
      this.searchButton.addActionListener(this.commandListener);
      this.searchButton.setActionCommand("SearchList");
      this.exitButton.addActionListener(this.commandListener);
      this.exitButton.setActionCommand("Exit");
      this.cancelButton.addActionListener(this.commandListener);
      this.cancelButton.setActionCommand("Cancel");
      this.saveButton.addActionListener(this.commandListener);
      this.saveButton.setActionCommand("Save");
      this.clearButton.addActionListener(this.commandListener);
      this.clearButton.setActionCommand("Clear");
      this.resetButton.addActionListener(this.commandListener);
      this.resetButton.setActionCommand("Reset");
      this.hideWindowButton.addActionListener(this.commandListener);
      this.hideWindowButton.setActionCommand("HideWin");
      this.pauseButton.addActionListener(this.commandListener);
      this.pauseButton.setActionCommand("Edit_Pause");
      this.continueButton.addActionListener(this.commandListener);
      this.continueButton.setActionCommand("Edit_Record");
      this.stopButton.addActionListener(this.commandListener);
      this.stopButton.setActionCommand("Edit_Save");
   }

   /**
    * Appends a new Channel to the user or server list with a name NewMacroN not already used,
    * selects it as the new last row and opens its name cell for typing. With three user macros and
    * NewMacro3 already taken, the counter starts at 3, rejects NewMacro3 and settles on NewMacro4.
    */
   private void addMacro()
   {
      this.macroTable.getSelectedRow();
      // Read before the append, so it is the row just past the old end, where the new macro
      // appears after the refresh.
      int rowCount = this.tableModel.getRowCount();
      Channel macro = new Channel();
      if (this.listType == 0) {
         if (this.nextUserMacroIndex == -1) {
            this.nextUserMacroIndex = this.userMacros.size();
         }
         // The counter advances after each name is built, so the next call starts beyond the last
         // number tried.
         do {
            macro.name = new StringBuffer().append("NewMacro").append(this.nextUserMacroIndex).toString();
            this.nextUserMacroIndex++;
         } while (ShortcutSettings.nameInUse(this.userMacros, macro, macro.name));
         this.userMacros.add(macro);
      } else if (this.listType == 2) {
         if (this.nextServerMacroIndex == -1) {
            this.nextServerMacroIndex = this.serverMacros.size();
         }
         do {
            macro.name = new StringBuffer().append("NewMacro").append(this.nextServerMacroIndex).toString();
            this.nextServerMacroIndex++;
         } while (ShortcutSettings.nameInUse(this.serverMacros, macro, macro.name));
         this.serverMacros.add(macro);
         this.serverDirty = true;
      }
      this.tableModel.fireTableDataChanged();
      this.macroTable.setRowSelectionInterval(rowCount, rowCount);
      // Opens the in-place editor on the first visible column; in the user and server layouts that
      // is model column 2 or 3, which buildColumns gives a JTextField editor, so the cast holds.
      this.macroTable.editCellAt(rowCount, 0);
      JTextField editorComponent = (JTextField) this.macroTable.getEditorComponent();
      editorComponent.selectAll();
      editorComponent.requestFocus();
   }

   /**
    * Removes the selected rows from currentList, then selects the row at the lowest deleted
    * position, or the new last row if that fell off the end, and saves.
    */
   private void deleteMacros()
   {
      int[] selectedRows = this.macroTable.getSelectedRows();
      int i = selectedRows.length - 1;
      int lastRow = 0;
      // i was taken from the length before sorting, so the loop walks the sorted rows from highest
      // to lowest; removing high indices first keeps the lower indices valid. For rows 1 and 3, 3
      // goes first, then 1, and lastRow ends as 1.
      Arrays.sort(selectedRows);
      Vector list = this.currentList;
      if (this.listType == 2) {
         this.serverDirty = true;
      }
      for (; i >= 0; i--) {
         list.removeElementAt(this.tableModel.toModelIndex(selectedRows[i]));
         lastRow = selectedRows[i];
      }
      this.tableModel.fireTableDataChanged();
      // With five rows and row 4 deleted, lastRow is 4 but only four rows remain, so the selection
      // clamps to row 3; an emptied table gives -1 and nothing is selected.
      int row = lastRow > this.tableModel.getRowCount() - 1 ? this.tableModel.getRowCount() - 1 : lastRow;
      if (row >= 0) {
         this.macroTable.setRowSelectionInterval(row, row);
      }
      this.macroManager.save();
   }

   /**
    * Dispatches on the action command, ignoring case; most branches return at once, and the
    * list-switch branches may call this method again with a synthetic Cancel or Edit_Cancel event.
    */
   private void handleCommand(ActionEvent event)
   {
      String command = event.getActionCommand();
      // Starts recording into the selected macro, or into a freshly added one when nothing is
      // selected. The pending events are copied to savedEvents and then cleared, the panel is
      // hidden behind the control window, and focus moves to the main frame so keys reach
      // recordKeyListener through InputRouter.
      if (command.equalsIgnoreCase("Record")) {
         if (this.recordDialog == null) {
            this.recordDialog = new MacroControls(this.buttonListener);
         }
         int selectedRow = this.macroTable.getSelectedRow();
         if (selectedRow < 0) {
            addMacro();
            selectedRow = this.macroTable.getSelectedRow();
         }
         // A negative index skips the setup, but the dirty flag, disabling and focus steps below
         // still run.
         int index = this.tableModel.toModelIndex(selectedRow);
         if (index >= 0) {
            this.currentMacro = (Channel) this.currentList.get(index);
            this.macroEvents = this.currentMacro.pending;
            this.savedEvents = new Vector(this.macroEvents);
            this.macroEvents.clear();
            this.recordDialog.onShow(true);
            this.recordDialog.setMacroTitle("MacroKey");
            this.recordDialog.recordButton.setText("Pause");
            this.recordDialog.showButton.setText("Show");
            setDialogVisible(false);
            this.mode = 1;
            this.lastEventTime = System.currentTimeMillis();
         }
         if (this.listType == 2) {
            this.serverDirty = true;
         }
         // Turned back on by closeWindow and by the control window's Done and Cancel actions.
         this.macroManager.setEnabled(false);
         ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocus();
         InputRouter.captureFocus();
         return;
      }
      // The menu opens at the options button's position in content-pane coordinates.
      if (command.equalsIgnoreCase("PlayOpt")) {
         this.playMenu.show(this.dialog.getContentPane(), (int) this.playOptionsButton.getLocation().getX(),
               (int) this.playOptionsButton.getLocation().getY());
         return;
      }
      if (command.equalsIgnoreCase("Play")) {
         // The plain Play button passes 100, the popup items pass 0, 1 and 2.
         playSelected(100);
         return;
      }
      if (command.equalsIgnoreCase("Addlist")) {
         addMacro();
         return;
      }
      if (command.equalsIgnoreCase("DeleteList")) {
         deleteMacros();
         return;
      }
      // Switches the table to the event editor for the selected macro: its pending list is shown
      // through eventModel, the event columns replace the macro columns, and Save, Cancel and
      // Record are rewired to their Edit_ commands. The events are copied to savedEvents but not
      // cleared, so editing starts from the existing recording.
      if (command.equalsIgnoreCase("EditList")) {
         int selectedRow = this.macroTable.getSelectedRow();
         if (selectedRow >= 0) {
            this.currentMacro = (Channel) this.currentList.get(this.tableModel.toModelIndex(selectedRow));
            this.macroEvents = this.currentMacro.pending;
            this.savedEvents = new Vector(this.macroEvents);
            this.eventModel.setEvents(this.macroEvents);
            this.macroTable.setModel(this.eventModel);
            showEventColumns();
            // showHotkeyMode and showUserMacroMode, which showServerMacroMode calls, put these
            // three commands back to Save, Cancel and Record.
            this.saveButton.setActionCommand("Edit_Save");
            this.cancelButton.setActionCommand("Edit_Cancel");
            this.recordButton.setActionCommand("Edit_Record");
            this.playButton.setEnabled(false);
            this.playOptionsButton.setEnabled(false);
            this.recordButton.setVisible(true);
            this.addButton.setEnabled(false);
            this.deleteButton.setEnabled(false);
            this.saveButton.setLocation(370, 173);
            this.cancelButton.setLocation(370, 205);
            this.editButton.setVisible(false);
            this.setHotkeyButton.setVisible(false);
            this.importButton.setVisible(false);
            this.exportButton.setVisible(false);
            this.resetButton.setVisible(false);
            this.stopButton.setVisible(true);
            this.pauseButton.setVisible(true);
            this.hideWindowButton.setVisible(false);
            this.cancelButton.setVisible(true);
            this.saveButton.setVisible(true);
            this.moveUpButton.setVisible(true);
            this.moveDownButton.setVisible(true);
            this.removeButton.setVisible(true);
            this.insertButton.setVisible(true);
            this.continueButton.setVisible(false);
            this.clearButton.setVisible(false);
            this.saveButton.setVisible(true);
            this.statusLabel.setText("Edit Mode...");
            if (this.listType == 2) {
               this.serverDirty = true;
            }
         }
         return;
      }
      // Captures a new hotkey for the selected macro. The list comes from listType, not
      // currentList, because the hotkey view never sets currentList. The macro's messages are
      // saved and cleared, mode 3 makes hotkeyKeyListener append the keys pressed on the table,
      // and Save, Cancel and Clear finish the capture.
      if (command.equalsIgnoreCase("SetHK")) {
         int selectedRow = this.macroTable.getSelectedRow();
         int index = this.tableModel.toModelIndex(selectedRow);
         if (index >= 0) {
            Vector list;
            if (this.listType == 0) {
               list = this.userMacros;
            } else if (this.listType == 2) {
               list = this.serverMacros;
            } else {
               list = this.hotkeyMacros;
            }
            this.currentMacro = (Channel) list.get(index);
            this.macroEvents = this.currentMacro.messages;
            this.savedEvents = new Vector(this.macroEvents);
            this.macroEvents.clear();
            this.mode = 3;
            this.rowState = 0;
            this.playButton.setVisible(true);
            this.playOptionsButton.setVisible(true);
            this.recordButton.setVisible(true);
            this.addButton.setVisible(true);
            this.deleteButton.setVisible(true);
            this.editButton.setVisible(true);
            this.setHotkeyButton.setVisible(false);
            this.importButton.setVisible(false);
            this.exportButton.setVisible(false);
            this.playButton.setEnabled(false);
            this.playOptionsButton.setEnabled(false);
            this.recordButton.setEnabled(false);
            this.addButton.setEnabled(false);
            this.deleteButton.setEnabled(false);
            this.editButton.setEnabled(false);
            this.resetButton.setVisible(false);
            this.saveButton.setLocation(370, 205);
            this.cancelButton.setLocation(370, 237);
            // Clear sits below Cancel here because the Import and Move Up slots are hidden in this
            // state.
            this.clearButton.setLocation(370, 269);
            this.cancelButton.setVisible(true);
            this.saveButton.setVisible(true);
            this.clearButton.setVisible(true);
            this.statusLabel.setText("Set HotKey....");
            this.macroTable.requestFocus();
         }
         return;
      }
      if (command.equalsIgnoreCase("ImportList")) {
         importMacros();
         return;
      }
      if (command.equalsIgnoreCase("ExportList")) {
         exportMacros();
         return;
      }
      if (command.equalsIgnoreCase("SearchList")) {
         String text = this.searchField.getText();
         // 0 searches by name, 1 by key, following the selected radio.
         int searchType = 0;
         if (this.byKeyRadio.isSelected()) {
            searchType = 1;
         }
         this.tableModel.search(searchType, text);
         return;
      }
      // Switches to the user list. Leaving the server list sends its pending changes first; a
      // recording in progress is cancelled with Edit_Cancel and a hotkey capture with Cancel
      // before the editable user layout, columns 2 to 5, is shown.
      if (command.equalsIgnoreCase("ConfigMacro")) {
         this.currentList = this.userMacros;
         if (this.listType == 2) {
            uploadServerMacros();
         }
         if (this.listType != 0) {
            if (this.mode == 3 || this.mode == 1) {
               handleCommand(new ActionEvent(this, 0, this.mode == 1 ? "Edit_Cancel" : "Cancel"));
            }
            this.macroTable.setModel(this.tableModel);
            this.listType = 0;
            this.tableModel.setEditable(true);
            showColumns(this.macroTable, 2, 6);
            this.tableModel.setEntries(this.userMacros);
            this.macroTable.setModel(this.tableModel);
            showUserMacroMode();
            return;
         }
      } else if (command.equalsIgnoreCase("ConfigHotkey")) {
         // Switches to the read-only hotkey list with columns 1 to 3, uploading server changes and
         // cancelling any recording or capture first, as the user-list branch does.
         if (this.listType == 2) {
            uploadServerMacros();
         }
         if (this.listType != 1) {
            if (this.mode == 3 || this.mode == 1) {
               handleCommand(new ActionEvent(this, 0, this.mode == 1 ? "Edit_Cancel" : "Cancel"));
            }
            this.macroTable.setModel(this.tableModel);
            this.tableModel.setEditable(false);
            showColumns(this.macroTable, 1, 4);
            this.listType = 1;
            this.tableModel.setEntries(this.hotkeyMacros);
            this.macroTable.setModel(this.tableModel);
            showHotkeyMode();
            return;
         }
      } else if (command.equalsIgnoreCase("ConfigServer")) {
         this.currentList = this.serverMacros;
         if (this.listType != 2) {
            if (this.mode == 3 || this.mode == 1) {
               handleCommand(new ActionEvent(this, 0, this.mode == 1 ? "Edit_Cancel" : "Cancel"));
            }
            this.listType = 2;
            this.tableModel.setEditable(true);
            this.macroTable.setModel(this.tableModel);
            showServerColumns(this.macroTable);
            this.serverMacros.clear();
            this.tableModel.setEntries(this.serverMacros);
            this.macroTable.setModel(this.tableModel);
            showServerMacroMode();
            ClientApplet.getInstance().connection.link.selectChannel(2);
            return;
         }
      } else {
         if (command.equalsIgnoreCase("MoveUp")) {
            moveEvent(-1);
            return;
         }
         if (command.equalsIgnoreCase("MoveDown")) {
            moveEvent(1);
            return;
         }
         if (command.equalsIgnoreCase("PLAY_DIRECT")) {
            playSelected(0);
            return;
         }
         if (command.equalsIgnoreCase("PLAY_WITH_TIME")) {
            playSelected(1);
            return;
         }
         if (command.equalsIgnoreCase("PLAY_WITH_KBMS_TIME")) {
            playSelected(2);
            return;
         }
         if (command.equalsIgnoreCase("Exit")) {
            closeWindow();
            return;
         }
         // Shows the control window with a button label matching the state: Record when idle,
         // Pause while recording or capturing.
         if (command.equalsIgnoreCase("HideWin")) {
            if (this.recordDialog == null) {
               this.recordDialog = new MacroControls(this.buttonListener);
            }
            if (this.mode == 0) {
               this.recordDialog.recordButton.setText("Record");
            } else {
               this.recordDialog.recordButton.setText("Pause");
            }
            this.recordDialog.onShow(true);
            setDialogVisible(false);
            return;
         }
         // Ends a hotkey capture without keeping it: savedEvents goes back into messages, and
         // macroEvents is left holding the discarded capture.
         if (command.equalsIgnoreCase("Cancel")) {
            if (this.listType == 1) {
               showHotkeyMode();
            } else if (this.listType == 0) {
               showUserMacroMode();
            } else if (this.listType == 2) {
               showServerMacroMode();
            }
            this.macroEvents = this.currentMacro.messages;
            this.currentMacro.messages = this.savedEvents;
            this.mode = 0;
            int selectedRow = this.macroTable.getSelectedRow();
            if (selectedRow >= 0) {
               this.tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
            }
            return;
         }
         // On a hotkey conflict the captured keys are cleared and mode stays 3, so the user can
         // press another combination; otherwise the list layout returns and ShortcutSettings
         // saves.
         if (command.equalsIgnoreCase("Save")) {
            if (this.macroManager.hasConflict(this.currentMacro)) {
               showHotkeyConflict(this.dialog, this.currentMacro);
               this.macroEvents.clear();
               this.macroTable.requestFocus();
               return;
            }
            if (this.listType == 1) {
               showHotkeyMode();
            } else if (this.listType == 0) {
               showUserMacroMode();
            } else if (this.listType == 2) {
               showServerMacroMode();
            }
            this.mode = 0;
            this.macroManager.save();
            return;
         }
         if (command.equalsIgnoreCase("Clear")) {
            // Empties the captured keys while staying in capture mode, and refocuses the table so
            // the next keys are caught.
            this.macroEvents.clear();
            int selectedRow = this.macroTable.getSelectedRow();
            if (selectedRow >= 0) {
               this.tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
            }
            this.macroTable.requestFocus();
            return;
         }
         // Reverts the hotkeys through ShortcutSettings, repaints and saves; the button is visible
         // only in the hotkey layout.
         if (command.equalsIgnoreCase("Reset")) {
            this.macroManager.resetToDefaults();
            this.tableModel.fireTableDataChanged();
            this.macroManager.save();
            return;
         }
         // Leaves the event editor: the copy from before editing goes back into pending and the
         // macro table returns with the columns of the current list.
         if (command.equalsIgnoreCase("Edit_Cancel")) {
            this.macroEvents = this.currentMacro.messages;
            this.currentMacro.pending = this.savedEvents;
            this.mode = 0;
            this.macroTable.setModel(this.tableModel);
            if (this.listType == 0) {
               showUserMacroMode();
               showColumns(this.macroTable, 2, 6);
               return;
            }
            if (this.listType == 2) {
               showServerMacroMode();
               showServerColumns(this.macroTable);
               return;
            }
         } else if (command.equalsIgnoreCase("Edit_Save")) {
            this.mode = 0;
            this.macroTable.setModel(this.tableModel);
            if (this.listType == 0) {
               showUserMacroMode();
               showColumns(this.macroTable, 2, 6);
               return;
            }
            if (this.listType == 2) {
               showServerMacroMode();
               showServerColumns(this.macroTable);
               return;
            }
         } else {
            // Resumes recording into the same live vector, resetting lastEventTime so the first
            // new delay is counted from now, and moves focus to the main frame.
            if (command.equalsIgnoreCase("Edit_Record")) {
               this.mode = 1;
               showRecordingState();
               this.lastEventTime = System.currentTimeMillis();
               ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocus();
               InputRouter.captureFocus();
               return;
            }
            // Stops recording without leaving the editor; mode 0 makes recordKeyListener ignore
            // keys.
            if (command.equalsIgnoreCase("Edit_Pause")) {
               this.mode = 0;
               showPausedState();
            }
         }
      }
   }

   /** Sends the edited server macros, one packet per macro, when they were changed. */
   private void uploadServerMacros()
   {
      if (this.serverDirty) {
         // The link is switched to channel 1 before the batch; ConfigServer switches it to 2.
         ServerLink link = ClientApplet.getInstance().connection.link;
         Vector macros = this.macroManager.getPresetHotkeys();
         link.selectChannel(1);
         // Packet layout: bytes 0-1 hold the length minus two, high byte first. Byte 2 is the
         // fixed 41, bytes 3-4 hold the session id, byte 5 is the last-packet flag, the name
         // starts at 6 and the encoded events start at 70. One buffer is reused for every macro,
         // grown for a macro whose events need more than its 512 bytes.
         byte[] packet = new byte[512];
         // Bytes 2 to 4 are the same for every macro, so they are written once before the loop.
         int size = macros.size();
         packet[2] = 41;
         System.arraycopy(link.sessionId, 0, packet, 3, 2);
         for (int i = 0; i < size; i++) {
            Channel macro = (Channel) macros.get(i);
            // marks the last packet of the batch
            if (i == size - 1) {
               packet[5] = 1;
            } else {
               packet[5] = 0;
            }
            // The packet grows to hold every event, at most 24 bytes each.
            if (70 + 24 * macro.pending.size() > packet.length) {
               packet = Arrays.copyOf(packet, 70 + 24 * macro.pending.size());
            }
            // The name uses the platform default charset and is cut to 63 bytes with a zero after
            // it. A 70-byte name copies bytes 6 to 68 and puts the zero at 69, just before the
            // events at 70.
            byte[] nameBytes = macro.name.getBytes();
            System.arraycopy(nameBytes, 0, packet, 6, Math.min(nameBytes.length, 63));
            packet[6 + Math.min(nameBytes.length, 63)] = 0;
            ShortcutSettings.getInstance();
            int length = ShortcutSettings.encodeSequence(macro.pending, packet, 70);
            length += 70;
            // Worked example: if encodeEvents returns 30, length becomes 100 and bytes 0-1 carry
            // 98, as 0x00 then 0x62. Only length bytes are sent, not the whole buffer.
            packet[0] = (byte) (length - 2 >> 8);
            packet[1] = (byte) (length - 2);
            link.send(packet, 0, length);
            ClientApplet.sleepMillis(1);
         }
         // Cleared only after the whole batch, so an exception while sending leaves the list
         // marked for the next upload.
         this.serverDirty = false;
      }
   }

   /**
    * Returns to idle, re-enables ShortcutSettings, sends pending server changes and hides the
    * dialog directly, so savedLocation keeps its earlier value. If System Macros was showing, the
    * panel switches back to the hotkey list so the next show starts there.
    */
   private void closeWindow()
   {
      this.mode = 0;
      this.macroManager.setEnabled(true);
      uploadServerMacros();
      this.dialog.setVisible(false);
      if (this.systemMacrosRadio.isSelected()) {
         this.hotkeysRadio.setSelected(true);
         handleCommand(new ActionEvent(this, 0, "ConfigHotkey"));
      }
      ClientApplet.getInstance().mainFrame.getFocusTarget().requestFocusInWindow();
   }

   final void onShow(boolean show)
   {
      setDialogVisible(show);
   }

   /**
    * Creates the dialog on the first show and only toggles it after that. Hiding through this
    * method records the current location so the next creation reuses it.
    */
   final void setDialogVisible(boolean show)
   {
      if (show) {
         if (this.dialog != null) {
            this.dialog.setVisible(true);
            return;
         }
         this.dialog = new JDialog(getMainFrame(), "Macros", false);
         // 0 is DO_NOTHING_ON_CLOSE, so the window listener's closeWindow does the hiding and
         // upload.
         this.dialog.setDefaultCloseOperation(0);
         this.dialog.getContentPane().add(this.dialogScroll);
         this.dialog.setResizable(false);
         this.dialog.setSize(480, 390);
         // The first position is set from the main frame's bounds: for a frame at 0,0 sized 1024
         // by 768, x is 1024 - 460 - 0 - 20 = 544 and y is 768 - 420 - 0 - 80 = 268; negative
         // results clamp to 0.
         if (this.savedLocation == null) {
            Rectangle bounds = ClientApplet.getInstance().mainFrame.getFrame().getBounds();
            int x = bounds.width - 460 - bounds.x - 20;
            int y = bounds.height - 420 - bounds.y - 80;
            if (x < 0) {
               x = 0;
            }
            if (y < 0) {
               y = 0;
            }
            this.savedLocation = new Point(x, y);
         }
         this.dialog.setLocation(this.savedLocation);
         this.dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
               MacroPanel.onWindowClosing(MacroPanel.this);
            }
         });
         register();
         this.dialog.setFocusable(true);
         // With no layout manager, the setBounds and setLocation calls made elsewhere are what
         // place each component.
         this.dialog.getContentPane().setLayout(null);
         this.dialog.getContentPane().add(this.playButton);
         this.dialog.getContentPane().add(this.playOptionsButton);
         this.dialog.getContentPane().add(this.saveButton);
         this.dialog.getContentPane().add(this.cancelButton);
         this.dialog.getContentPane().add(this.moveUpButton);
         this.dialog.getContentPane().add(this.moveDownButton);
         this.dialog.getContentPane().add(this.continueButton);
         this.dialog.getContentPane().add(this.insertButton);
         this.dialog.getContentPane().add(this.removeButton);
         this.dialog.getContentPane().add(this.recordButton);
         this.dialog.getContentPane().add(this.addButton);
         this.dialog.getContentPane().add(this.deleteButton);
         this.dialog.getContentPane().add(this.resetButton);
         this.dialog.getContentPane().add(this.editButton);
         this.dialog.getContentPane().add(this.setHotkeyButton);
         this.dialog.getContentPane().add(this.importButton);
         this.dialog.getContentPane().add(this.exportButton);
         this.dialog.getContentPane().add(this.stopButton);
         this.dialog.getContentPane().add(this.pauseButton);
         this.dialog.getContentPane().add(this.hideWindowButton);
         this.dialog.getContentPane().add(this.clearButton);
         this.dialog.getContentPane().add(this.statusLabel);
         this.dialog.getContentPane().add(this.searchLabel);
         this.dialog.getContentPane().add(this.hotkeysRadio);
         this.dialog.getContentPane().add(this.userMacrosRadio);
         this.dialog.getContentPane().add(this.systemMacrosRadio);
         this.dialog.getContentPane().add(this.byNameRadio);
         this.dialog.getContentPane().add(this.byKeyRadio);
         this.dialog.getContentPane().add(this.searchField);
         this.dialog.getContentPane().add(this.searchButton);
         this.dialog.getContentPane().add(this.exitButton);
         // Config flags 9 and 16 hide the System Macros and User Macros radios respectively.
         if (!Config.isEnabled(9)) {
            this.systemMacrosRadio.setVisible(false);
         }
         if (!Config.isEnabled(16)) {
            this.userMacrosRadio.setVisible(false);
         }
         this.dialog.setVisible(true);
         return;
      }
      if (this.dialog != null) {
         this.savedLocation = this.dialog.getLocation();
         this.dialog.setVisible(false);
      }
   }

   /**
    * Replaces all table columns with one per KeyLogTableModel column, removing from the last so
    * indices stay valid; needed because the table does not create columns from its model.
    */
   private void showEventColumns()
   {
      for (int columnCount = this.macroTable.getColumnModel().getColumnCount(); columnCount > 0; columnCount--) {
         this.macroTable.removeColumn(this.macroTable.getColumnModel().getColumn(columnCount - 1));
      }
      for (int i = 0; i < KeyLogTableModel.columns.length; i++) {
         TableColumn column = new TableColumn(i, KeyLogTableModel.columns[i].width);
         this.macroTable.addColumn(column);
      }
   }

   /**
    * Reads a macro file: version, magic, macro count, then per macro its flags, UTF-16 name,
    * hotkey keys, events and event delays, closed by a running byte checksum.
    */
   private void importMacros()
   {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Importing Macros");
      chooser.addChoosableFileFilter(new McrFileFilter());
      if (chooser.showOpenDialog(getMainFrame()) == 0) {
         File selectedFile = chooser.getSelectedFile();
         try {
            FileInputStream stream = new FileInputStream(selectedFile);
            // The first int must be 1 and the second the same constant exportMacros writes; either
            // mismatch stops the import with an error.
            if (readInt(stream) != 1) {
               JOptionPane.showMessageDialog(getMainFrame(), "File format error", "error", 0);
               stream.close();
               return;
            }
            if (readInt(stream) != 1296122703) {
               JOptionPane.showMessageDialog(getMainFrame(), "File format error", "error", 0);
               stream.close();
               return;
            }
            Vector macros = new Vector();
            int count = readInt(stream);
            // One sum runs through all macros: each macro starts from sum, threads it through
            // runningSum, and hands it back to sum after the delay count.
            int sum = 0;
            byte[] buffer = new byte[10240];
            for (int m = 0; m < count; m++) {
               int flags = readInt(stream);
               int runningSum = checksum(flags, sum);
               int nameLength = readInt(stream);
               runningSum = checksum(nameLength, runningSum);
               // The buffer grows to fit a longer field; with 10240 bytes, a name of 12000 bytes
               // gets a new buffer of 12001.
               if (nameLength > buffer.length) {
                  buffer = new byte[nameLength + 1];
               }
               stream.read(buffer, 0, nameLength);
               runningSum = checksum(buffer, 0, nameLength, runningSum);
               // Decodes with UTF-16, matching exportMacros, whose UTF-16 encoding writes a byte
               // order mark that this decoding reads back.
               String name = new String(buffer, 0, nameLength, "UTF-16");
               Channel macro = new Channel(name);
               int hotkeyLength = readInt(stream);
               runningSum = checksum(hotkeyLength, runningSum);
               if (hotkeyLength > buffer.length) {
                  buffer = new byte[hotkeyLength + 1];
               }
               stream.read(buffer, 0, hotkeyLength);
               runningSum = checksum(buffer, 0, hotkeyLength, runningSum);
               // The hotkey bytes become the macro's messages and the event bytes below its
               // pending list; both use parseKeys.
               ShortcutSettings.parseKeys(macro.messages, buffer, 0, hotkeyLength);
               macro.mode = flags;
               int eventLength = readInt(stream);
               runningSum = checksum(eventLength, runningSum);
               if (eventLength > buffer.length) {
                  buffer = new byte[eventLength + 1];
               }
               stream.read(buffer, 0, eventLength);
               runningSum = checksum(buffer, 0, eventLength, runningSum);
               Vector events = macro.pending;
               ShortcutSettings.parseKeys(events, buffer, 0, eventLength);
               int delayCount = readInt(stream);
               sum = checksum(delayCount, runningSum);
               // Delays are written into x of the parsed events in order, the same field
               // recordKeyEvent fills with elapsed milliseconds.
               for (int k = 0; k < delayCount; k++) {
                  Placement action = (Placement) events.get(k);
                  int delay = readInt(stream);
                  action.x = delay;
                  sum = checksum(delay, sum);
               }
               macros.add(macro);
            }
            // The trailing int must equal the accumulated sum; otherwise nothing parsed is used.
            if (readInt(stream) != sum) {
               JOptionPane.showMessageDialog(getMainFrame(), "File format error", "error", 0);
               stream.close();
               return;
            }
            stream.close();
            // The parsed macros go to ImportDialog, and the table's column 1 header becomes Enable
            // before the repaint.
            ImportDialog importDialog = new ImportDialog(this.dialog);
            importDialog.setTitle("Import Macro");
            importDialog.setMacros(macros);
            importDialog.setSize(this.dialog.getSize());
            importDialog.setLocationRelativeTo(getMainFrame());
            importDialog.setVisible(true);
            MacroTableModel.setColumnName(1, "Enable");
            this.tableModel.fireTableDataChanged();
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   /** Adds the four bytes of a value to the running checksum. */
   private static int checksum(int value, int sum)
   {
      // Each byte of the int is added unsigned; 258, which is 0x00000102, adds 2 + 1 = 3, and -1
      // adds 4 * 255 = 1020.
      return sum + (value & 0xff) + (value >> 8 & 0xff) + (value >> 16 & 0xff) + (value >>> 24);
   }

   /**
    * Adds each of the first length bytes as an unsigned value, so a byte of -1 counts as 255.
    */
   private static int checksum(byte[] data, int offset, int length, int sum)
   {
      for (int i = 0; i < length; i++) {
         sum += data[i + 0] & 0xff & 0xff;
      }
      return sum;
   }

   /**
    * Writes the int high byte first: 1 becomes 00 00 00 01.
    */
   private static void writeInt(FileOutputStream stream, int value) throws IOException
   {
      stream.write(value >>> 24);
      stream.write(value >> 16 & 0xff);
      stream.write(value >> 8 & 0xff);
      stream.write(value & 0xff);
   }

   /**
    * Reads four bytes high first, mirroring writeInt. At end of stream read returns -1, which &
    * 0xff turns into 255, so a truncated file yields 0xff bytes rather than an exception.
    */
   private static int readInt(FileInputStream stream) throws IOException
   {
      return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8
            | stream.read() & 0xff;
   }

   /**
    * Writes userMacros to a .mcr file in the layout importMacros reads: version 1, the constant,
    * the count, then per macro its mode, UTF-16 name, encoded hotkey, encoded events and one delay
    * per event, and finally the checksum of all of it.
    */
   private void exportMacros()
   {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Saving Macro");
      chooser.addChoosableFileFilter(new McrFileFilter());
      if (chooser.showSaveDialog(getMainFrame()) == 0) {
         File selectedFile = chooser.getSelectedFile();
         // The extension is added only when missing, so "a.mcr" stays as it is and "a" becomes
         // "a.mcr", before the file is looked for.
         if (!selectedFile.getName().endsWith(".mcr")) {
            selectedFile = new File(new StringBuffer().append(selectedFile).append(".mcr").toString());
         }
         // Stays 0 when the file is new, so the write goes ahead; for an existing file Yes returns
         // 0, while No or closing the dialog give 1 or -1 and nothing is written.
         int choice = 0;
         if (selectedFile.exists()) {
            Object[] options = {"Yes", "No"};
            choice = JOptionPane.showOptionDialog(this.dialog,
                  new StringBuffer().append(selectedFile.toString())
                        .append(" already exits.\n Do you want to replace it?").toString(), "Confirm", 0, 3, null,
                  options, options[1]);
         }
         if (choice == 0) {
            if (!selectedFile.exists()) {
               try {
                  selectedFile.createNewFile();
               } catch (IOException e) {
               }
            }
            try {
               int sum = 0;
               FileOutputStream stream = new FileOutputStream(selectedFile);
               writeInt(stream, 1);
               writeInt(stream, 1296122703);
               int size = this.userMacros.size();
               writeInt(stream, size);
               byte[] buffer = new byte[10240];
               for (int i = 0; i < size; i++) {
                  Channel macro = (Channel) this.userMacros.get(i);
                  writeInt(stream, macro.mode);
                  int runningSum = checksum(macro.mode, sum);
                  byte[] nameBytes = macro.name.getBytes("UTF-16");
                  int length = nameBytes.length;
                  writeInt(stream, length);
                  runningSum = checksum(length, runningSum);
                  stream.write(nameBytes);
                  runningSum = checksum(nameBytes, 0, length, runningSum);
                  Vector hotkeyKeys = macro.messages;
                  // The buffer is grown to five bytes per entry when that exceeds its length,
                  // before encodeSequence fills it.
                  int hotkeyCapacity = hotkeyKeys.size() * 5;
                  if (hotkeyCapacity > buffer.length) {
                     buffer = new byte[hotkeyCapacity + 1];
                  }
                  int hotkeyLength = ShortcutSettings.encodeSequence(hotkeyKeys, buffer, 0);
                  writeInt(stream, hotkeyLength);
                  runningSum = checksum(hotkeyLength, runningSum);
                  stream.write(buffer, 0, hotkeyLength);
                  runningSum = checksum(buffer, 0, hotkeyLength, runningSum);
                  Vector events = macro.pending;
                  int eventCapacity = events.size() * 5;
                  if (eventCapacity > buffer.length) {
                     buffer = new byte[eventCapacity + 1];
                  }
                  int eventLength = ShortcutSettings.encodeSequence(events, buffer, 0);
                  writeInt(stream, eventLength);
                  runningSum = checksum(eventLength, runningSum);
                  stream.write(buffer, 0, eventLength);
                  runningSum = checksum(buffer, 0, eventLength, runningSum);
                  int eventCount = events.size();
                  writeInt(stream, eventCount);
                  // sum carries from one macro to the next, so the value written after the loop
                  // covers every field of every macro.
                  sum = checksum(eventCount, runningSum);
                  for (int k = 0; k < eventCount; k++) {
                     int delay = ((Placement) events.get(k)).x;
                     writeInt(stream, delay);
                     sum = checksum(delay, sum);
                  }
               }
               writeInt(stream, sum);
               stream.close();
               return;
            } catch (FileNotFoundException e) {
               return;
            } catch (IOException e) {
               return;
            }
         }
      }
   }

   /**
    * Hotkey layout: single-row selection, only Set Hotkey and Reset usable, search disabled. It
    * also restores the Save, Cancel and Record commands that EditList rewires.
    */
   private void showHotkeyMode()
   {
      this.macroTable.setSelectionMode(0);
      this.rowState = 0;
      this.saveButton.setActionCommand("Save");
      this.cancelButton.setActionCommand("Cancel");
      this.recordButton.setActionCommand("Record");
      this.playButton.setVisible(true);
      this.playOptionsButton.setVisible(true);
      this.recordButton.setVisible(true);
      this.addButton.setVisible(true);
      this.deleteButton.setVisible(true);
      this.editButton.setVisible(true);
      this.setHotkeyButton.setVisible(true);
      this.importButton.setVisible(true);
      this.exportButton.setVisible(true);
      this.playButton.setEnabled(false);
      this.playOptionsButton.setEnabled(false);
      this.recordButton.setEnabled(false);
      this.addButton.setEnabled(false);
      this.deleteButton.setEnabled(false);
      this.editButton.setEnabled(false);
      this.setHotkeyButton.setEnabled(true);
      this.importButton.setEnabled(false);
      this.exportButton.setEnabled(false);
      this.stopButton.setVisible(false);
      this.pauseButton.setVisible(false);
      this.hideWindowButton.setVisible(false);
      this.cancelButton.setVisible(false);
      this.saveButton.setVisible(false);
      this.moveUpButton.setVisible(false);
      this.moveDownButton.setVisible(false);
      this.insertButton.setVisible(false);
      this.removeButton.setVisible(false);
      this.continueButton.setVisible(false);
      this.clearButton.setVisible(false);
      this.resetButton.setVisible(true);
      this.searchButton.setEnabled(false);
      this.byNameRadio.setEnabled(false);
      this.byKeyRadio.setEnabled(false);
      this.searchLabel.setEnabled(false);
      this.searchField.setEnabled(false);
      this.statusLabel.setText("");
   }

   private void showUserMacroMode()
   {
      // 2 is multiple-interval selection, which lets deleteMacros remove several macros at once;
      // the hotkey layout uses 0, single selection.
      this.macroTable.setSelectionMode(2);
      this.rowState = 0;
      this.saveButton.setActionCommand("Save");
      this.cancelButton.setActionCommand("Cancel");
      this.recordButton.setActionCommand("Record");
      this.cancelButton.setLocation(370, 150);
      this.statusLabel.setText("");
      this.playButton.setVisible(true);
      this.playOptionsButton.setVisible(true);
      this.recordButton.setVisible(true);
      this.addButton.setVisible(true);
      this.deleteButton.setVisible(true);
      this.editButton.setVisible(true);
      this.setHotkeyButton.setVisible(true);
      this.importButton.setVisible(true);
      this.exportButton.setVisible(true);
      this.playButton.setEnabled(true);
      this.playOptionsButton.setEnabled(true);
      this.recordButton.setEnabled(true);
      this.addButton.setEnabled(true);
      this.deleteButton.setEnabled(true);
      this.editButton.setEnabled(true);
      this.setHotkeyButton.setEnabled(true);
      this.importButton.setEnabled(true);
      this.exportButton.setEnabled(true);
      this.stopButton.setVisible(false);
      this.pauseButton.setVisible(false);
      this.hideWindowButton.setVisible(false);
      this.cancelButton.setVisible(false);
      this.saveButton.setVisible(false);
      this.moveUpButton.setVisible(false);
      this.moveDownButton.setVisible(false);
      this.removeButton.setVisible(false);
      this.continueButton.setVisible(false);
      this.clearButton.setVisible(false);
      this.resetButton.setVisible(false);
      this.searchButton.setEnabled(true);
      this.byNameRadio.setEnabled(true);
      this.byKeyRadio.setEnabled(true);
      this.searchLabel.setEnabled(true);
      this.searchField.setEnabled(true);
   }

   private void showServerMacroMode()
   {
      // Starts from the user layout and then hides Play, Set Hotkey, Import and Export, which this
      // list does not offer.
      showUserMacroMode();
      this.playButton.setVisible(false);
      this.playOptionsButton.setVisible(false);
      this.recordButton.setVisible(true);
      this.addButton.setVisible(true);
      this.deleteButton.setVisible(true);
      this.editButton.setVisible(true);
      this.setHotkeyButton.setVisible(false);
      this.importButton.setVisible(false);
      this.exportButton.setVisible(false);
      this.recordButton.setEnabled(true);
      this.addButton.setEnabled(true);
      this.deleteButton.setEnabled(true);
      this.editButton.setEnabled(true);
      this.stopButton.setVisible(false);
      this.pauseButton.setVisible(false);
      this.hideWindowButton.setVisible(false);
      this.cancelButton.setVisible(false);
      this.saveButton.setVisible(false);
      this.moveUpButton.setVisible(false);
      this.moveDownButton.setVisible(false);
      this.removeButton.setVisible(false);
      this.continueButton.setVisible(false);
      this.clearButton.setVisible(false);
      this.resetButton.setVisible(false);
      this.searchButton.setEnabled(true);
      this.byNameRadio.setEnabled(true);
      this.byKeyRadio.setEnabled(true);
      this.searchLabel.setEnabled(true);
      this.searchField.setEnabled(true);
   }

   /**
    * Recording layout inside the panel: Stop and Pause replace Record and Add, Cancel moves up to
    * 370,141, and the list commands are disabled.
    */
   private void showRecordingState()
   {
      this.rowState = 0;
      this.cancelButton.setLocation(370, 141);
      this.playButton.setEnabled(false);
      this.playOptionsButton.setEnabled(false);
      this.recordButton.setVisible(false);
      this.addButton.setVisible(false);
      this.deleteButton.setVisible(false);
      this.editButton.setVisible(false);
      this.setHotkeyButton.setEnabled(false);
      this.importButton.setEnabled(false);
      this.exportButton.setEnabled(false);
      this.stopButton.setVisible(true);
      this.pauseButton.setVisible(true);
      this.hideWindowButton.setVisible(false);
      this.cancelButton.setVisible(true);
      this.saveButton.setVisible(false);
      this.moveUpButton.setVisible(false);
      this.moveDownButton.setVisible(false);
      this.insertButton.setVisible(false);
      this.removeButton.setVisible(false);
      this.continueButton.setVisible(false);
      this.clearButton.setVisible(false);
      this.statusLabel.setText("Recording ......");
   }

   /**
    * Paused layout: Continue, carrying Edit_Record, takes Pause's place so recording can resume;
    * mode is set to 0 here as well as by the callers.
    */
   private void showPausedState()
   {
      this.rowState = 0;
      this.statusLabel.setText("Recording Paused......");
      this.mode = 0;
      this.cancelButton.setLocation(370, 173);
      this.playButton.setEnabled(true);
      this.playOptionsButton.setEnabled(true);
      this.playButton.setEnabled(false);
      this.playOptionsButton.setEnabled(false);
      this.recordButton.setVisible(false);
      this.addButton.setVisible(false);
      this.deleteButton.setVisible(false);
      this.editButton.setVisible(false);
      this.setHotkeyButton.setEnabled(false);
      this.importButton.setEnabled(false);
      this.exportButton.setEnabled(false);
      this.stopButton.setVisible(true);
      this.pauseButton.setVisible(false);
      this.hideWindowButton.setVisible(false);
      this.cancelButton.setVisible(true);
      this.saveButton.setVisible(false);
      this.moveUpButton.setVisible(false);
      this.moveDownButton.setVisible(false);
      this.removeButton.setVisible(false);
      this.continueButton.setVisible(true);
      this.clearButton.setVisible(false);
   }

   /** Swaps the selected event with its neighbour, unless a key release would then precede its press. */
   private void moveEvent(int offset)
   {
      int selectedRow = this.macroTable.getSelectedRow();
      int target = selectedRow + offset;
      if (target >= 0 && target < this.macroTable.getRowCount()) {
         // The swap is made first so the scan below checks the order as it would be.
         Placement targetAction = (Placement) this.macroEvents.get(target);
         Placement selectedAction = (Placement) this.macroEvents.get(selectedRow);
         this.macroEvents.set(target, selectedAction);
         this.macroEvents.set(selectedRow, targetAction);
         Vector pressed = new Vector();
         boolean valid = true;
         // pressed holds presses not yet matched. Each event that is not a press must match an
         // earlier press with the same key code in y and location in width. For press A, release
         // A, press B, release B, moving release A down is accepted; moving it up puts release A
         // first, and the swap is undone.
         for (int row = 0; row < this.macroTable.getRowCount(); row++) {
            Placement action = (Placement) this.macroEvents.get(row);
            if (action.height != 32769) {
               boolean matched = false;
               for (int k = 0; k < pressed.size(); k++) {
                  Placement press = (Placement) pressed.get(k);
                  if (press.height == 32769 && action.y == press.y && action.width == press.width) {
                     matched = true;
                     pressed.remove(press);
                     break;
                  }
               }
               if (!matched) {
                  valid = false;
               }
            } else {
               pressed.add(action);
            }
         }
         if (!valid) {
            this.macroEvents.set(target, targetAction);
            this.macroEvents.set(selectedRow, selectedAction);
            return;
         }
         this.macroEvents.set(target, selectedAction);
         this.macroEvents.set(selectedRow, targetAction);
         this.tableModel.fireTableDataChanged();
         this.macroTable.setRowSelectionInterval(target, target);
         return;
      }
   }

   /**
    * Turns a key event into a Placement: height is the event type, y the key code, width the key
    * location and x the milliseconds since the previous event. A press at 1000 after lastEventTime
    * 900 stores 100.
    */
   final void recordKeyEvent(KeyEvent event)
   {
      if (this.macroEvents != null) {
         Placement action = new Placement();
         // Every event other than KEY_PRESSED, including KEY_RELEASED, is stored as type 32770.
         if (event.getID() == KeyEvent.KEY_PRESSED) {
            action.height = 32769;
         } else {
            action.height = 32770;
         }
         action.y = event.getKeyCode();
         action.width = event.getKeyLocation();
         action.x = (int) (System.currentTimeMillis() - this.lastEventTime);
         // Updated before the repeat check, so after a skipped repeat the next delay is counted
         // from the repeat, not from the last stored event.
         this.lastEventTime = System.currentTimeMillis();
         Placement previous = null;
         if (this.macroEvents.size() > 0) {
            previous = (Placement) this.macroEvents.get(this.macroEvents.size() - 1);
         }
         // skip an exact repeat of the previous key event
         if (previous != null && (previous.height & 0x8000) != 0 && (action.height & 0x8000) != 0
               && previous.y == action.y && previous.width == action.width
               && previous.height == action.height) {
            return;
         }
         this.macroEvents.add(action);
         this.eventModel.fireTableDataChanged();
         // Consuming the event stops it from being processed further once it has been recorded.
         event.consume();
      }
   }

   /**
    * Plays the selected macro through ShortcutSettings using its list index, not its view row;
    * mode is 2 only for the duration of the call.
    */
   private void playSelected(int playMode)
   {
      this.mode = 2;
      int selectedRow = this.macroTable.getSelectedRow();
      int index = this.tableModel.toModelIndex(selectedRow);
      if (index >= 0) {
         this.macroManager.sendEntry(this.dialog, playMode, index);
      }
      this.mode = 0;
   }

   /**
    * Server layout: only model columns 2 and 4 are shown.
    */
   private static void showServerColumns(JTable table)
   {
      for (int i = 0; i < columnVisibility.length; i++) {
         columnVisibility[i] = false;
      }
      columnVisibility[2] = true;
      columnVisibility[4] = true;
      buildColumns(table, columnVisibility);
   }

   /**
    * Removes every current column, then adds one per visible model column with model index i, so
    * view columns map back to the right data. Column 1 gets a check box renderer, editor and
    * select-all header, column 5 a combo box editor, and the rest text fields aligned per
    * MacroTableModel.columns.
    */
   private static void buildColumns(JTable table, boolean[] visible)
   {
      if (table.getColumnModel().getColumnCount() > 0) {
         for (int columnCount = table.getColumnModel().getColumnCount(); columnCount > 0; columnCount--) {
            table.removeColumn(table.getColumnModel().getColumn(columnCount - 1));
         }
      }
      for (int i = 0; i < visible.length; i++) {
         if (visible[i]) {
            TableCellRenderer renderer;
            if (i == 1) {
               renderer = new CheckBoxRenderer();
            } else {
               DefaultTableCellRenderer alignedRenderer = new DefaultTableCellRenderer();
               alignedRenderer.setHorizontalAlignment(MacroTableModel.columns[i].alignment);
               renderer = alignedRenderer;
            }
            DefaultCellEditor editor;
            if (i == 5) {
               editor = new DefaultCellEditor(new JComboBox(MacroTableModel.comboChoices));
            } else if (i == 1) {
               editor = new DefaultCellEditor(new JCheckBox());
            } else {
               editor = new DefaultCellEditor(new JTextField());
            }
            TableColumn column;
            if (i == 1) {
               CheckBoxRenderer checkRenderer = new CheckBoxRenderer();
               column = new TableColumn(1, MacroTableModel.columns[1].width, checkRenderer, editor);
               column.setHeaderRenderer(new SelectAllHeaderRenderer());
            } else {
               column = new TableColumn(i, MacroTableModel.columns[i].width, renderer, editor);
            }
            table.addColumn(column);
         }
      }
   }

   /**
    * Marks columns from through to minus one as visible, with to capped at six; showColumns(table,
    * 2, 6) shows columns 2, 3, 4 and 5.
    */
   public static void showColumns(JTable table, int from, int to)
   {
      if (to > columnVisibility.length) {
         to = columnVisibility.length;
      }
      for (int i = 0; i < columnVisibility.length; i++) {
         columnVisibility[i] = false;
      }
      for (int i = from; i < to; i++) {
         columnVisibility[i] = true;
      }
      buildColumns(table, columnVisibility);
   }

   /** A click on the first header column toggles the enable flag of every row. */
   static void handleHeaderClick(JTable table, MouseEvent event)
   {
      // View column 0 is model column 1 in the hotkey layout, the only column buildColumns gives a
      // SelectAllHeaderRenderer; other first columns have no header renderer and return at the
      // null check.
      int columnIndex = table.getColumnModel().getColumnIndexAtX(event.getX());
      if (columnIndex == 0) {
         TableColumn column = table.getColumnModel().getColumn(columnIndex);
         SelectAllHeaderRenderer headerRenderer = (SelectAllHeaderRenderer) column.getHeaderRenderer();
         if (headerRenderer == null) {
            return;
         }
         // The new check state is written into model column 1 of every row, so a first click on an
         // unticked header enables all rows.
         Boolean selected = new Boolean(headerRenderer.toggle());
         MacroTableModel model = (MacroTableModel) table.getModel();
         for (int i = 0; i < model.getRowCount(); i++) {
            model.setValueAt(selected, i, 1);
         }
         model.fireTableDataChanged();
      }
      // Repaints the header after any click so the check box shows its new state.
      table.getTableHeader().resizeAndRepaint();
   }

   /**
    * Builds the message from the macro's name and the text form of its hotkey keys.
    */
   static void showHotkeyConflict(JDialog dialog, Channel macro)
   {
      StringBuffer buffer = new StringBuffer().append("Macro ").append(macro.name).append("'s hotkey ");
      JOptionPane.showMessageDialog(dialog,
            buffer.append(ShortcutSettings.describeSequence(macro.messages)).append(" conflict with others").toString(),
            "Error", 0);
   }

   final void showError(String message)
   {
      JOptionPane.showMessageDialog(this.dialog, message, "Error", 0);
   }

   public final void refresh()
   {
      this.tableModel.fireTableDataChanged();
   }

   /**
    * Handles the control window. RecordControl toggles between recording and paused by the
    * button's text; Done keeps the recording; Cancel puts back savedEvents; Show opens the
    * recording in the event editor.
    */
   static void handleRecordDialogAction(MacroPanel panel, ActionEvent event)
   {
      if (event.getActionCommand().equalsIgnoreCase("RecordControl")) {
         JButton source = (JButton) event.getSource();
         if (!source.getText().equalsIgnoreCase("Record")) {
            source.setText("Record");
            panel.showPausedState();
            panel.mode = 0;
            return;
         }
         source.setText("Pause");
         panel.showRecordingState();
         panel.mode = 1;
         panel.lastEventTime = System.currentTimeMillis();
      } else {
         if (event.getActionCommand().equalsIgnoreCase("Done")) {
            panel.mode = 0;
            panel.recordDialog.onShow(false);
            panel.macroTable.setModel(panel.tableModel);
            // Only the user list is saved here; server-list changes were marked dirty by Record
            // and go out through uploadServerMacros.
            if (panel.listType == 0) {
               showColumns(panel.macroTable, 2, 6);
               panel.macroManager.save();
               panel.showUserMacroMode();
            } else if (panel.listType == 2) {
               showServerColumns(panel.macroTable);
               panel.showServerMacroMode();
            }
            panel.setDialogVisible(true);
            panel.macroManager.setEnabled(true);
            return;
         }
         if (event.getActionCommand().equalsIgnoreCase("Cancel")) {
            panel.mode = 0;
            panel.macroTable.setModel(panel.tableModel);
            if (panel.listType == 0) {
               showColumns(panel.macroTable, 2, 6);
            } else if (panel.listType == 2) {
               showServerColumns(panel.macroTable);
            }
            panel.currentMacro.pending = panel.savedEvents;
            panel.recordDialog.onShow(false);
            panel.setDialogVisible(true);
            panel.macroManager.setEnabled(true);
            return;
         }
         if (event.getActionCommand().equalsIgnoreCase("Show")) {
            // Opens the event editor on the selected macro and resumes recording there. Cancel
            // there puts back the copy taken when recording started, not the partial recording.
            Vector saved = panel.savedEvents;
            panel.handleCommand(new ActionEvent(panel, 0, "EditList"));
            // EditList replaces savedEvents with a copy of the partial recording, so the earlier
            // copy is put back right after it.
            panel.savedEvents = saved;
            panel.handleCommand(new ActionEvent(panel, 0, "Edit_Record"));
            // Edit_Record always sets mode to 1, so this branch runs only if that changed.
            if (panel.mode == 0) {
               panel.handleCommand(new ActionEvent(panel, 0, "Edit_Pause"));
            }
            panel.recordDialog.onShow(false);
            panel.setDialogVisible(true);
         }
      }
   }

   static void forwardAction(MacroPanel panel, ActionEvent event)
   {
      panel.handleCommand(event);
   }

   static void onWindowClosing(MacroPanel panel)
   {
      panel.closeWindow();
   }

   /**
    * Directories are accepted so the chooser can navigate into them; files must end in .mcr,
    * compared case-sensitively.
    */
   final class McrFileFilter extends FileFilter
   {
      public final boolean accept(File file)
      {
         if (file.isDirectory()) {
            return true;
         }
         return file.getName().endsWith(".mcr");
      }

      public final String getDescription()
      {
         return "Macro Files (*.mcr)";
      }
   }

   /** Header renderer showing a check box that is ticked when every row of its column is enabled. */
   static final class SelectAllHeaderRenderer extends DefaultTableCellRenderer
   {
      private JCheckBox checkBox = new JCheckBox();
      private boolean allSelected = false;

      /**
       * Recomputes allSelected from the column's values on every paint; the check box is disabled
       * when the table has no rows. 4 and 2 are the Swing constants RIGHT and LEFT, putting the
       * text right of the box with both left-aligned.
       */
      public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
      {
         boolean all = true;
         for (int i = 0; i < table.getModel().getRowCount(); i++) {
            Object cell = table.getValueAt(i, column);
            if (!(cell instanceof Boolean) || true != ((Boolean) cell).booleanValue()) {
               all = false;
               break;
            }
         }
         this.allSelected = all;
         this.checkBox.setText((String) value);
         this.checkBox.setBorder(BorderFactory.createBevelBorder(0));
         this.checkBox.setBorderPainted(true);
         this.checkBox.setHorizontalTextPosition(4);
         this.checkBox.setHorizontalAlignment(2);
         this.checkBox.setEnabled(table.getRowCount() > 0);
         return this.checkBox;
      }

      /**
       * Flips the check box and returns its new state, which handleHeaderClick writes into every
       * row.
       */
      public final boolean toggle()
      {
         this.allSelected = !this.checkBox.isSelected();
         this.checkBox.setSelected(this.allSelected);
         return this.allSelected;
      }
   }
}
