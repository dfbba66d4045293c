/*
 * Builds and runs a modal dialog that edits the control-panel and snapshot settings of the
 * DeviceSettings object held by the host's screen. The constructor builds the widget tree once
 * through setupUI. showDialog must then be called: it wires the listeners, fills every widget from
 * settings through populateControls, and blocks while the dialog is shown. The list edits a
 * private copy of the button visibility flags. OK runs applySettings, which checks the snapshot
 * path and then writes every field back and sets changed; Cancel only disposes the dialog.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

public final class ControlPanelDialog
{
    private JButton cancelButton;
    private JButton okButton;
    private JRadioButton pngRadio;
    private JRadioButton jpegRadio;
    private JSlider qualitySlider;
    private JButton browseButton;
    private JTextField pathField;
    private JPanel contentPanel;
    /**
     * Created anew by every showDialog call and used as the parent of the error box and the file
     * chooser; it stays null until showDialog runs.
     */
    JDialog dialog;
    /**
     * Holds the same object as host.screen.frameStore, not a copy, so applySettings writes
     * straight into the host's settings.
     */
    DeviceSettings settings;
    private JPanel qualityPanel;
    private ClientApplet host;
    /**
     * Cleared after construction and after each fill; only a completed applySettings sets it, so a
     * Cancel or a rejected path leaves it false.
     */
    boolean changed;
    private JCheckBox iconCheckBox;
    private JCheckBox channelCheckBox;
    private JList controlList;
    /**
     * Working copy of settings.buttonVisible; the list renderer and the mouse/key toggler both get
     * this same array, and applySettings copies it back.
     */
    private boolean[] enabledItems;

    /**
     * setupUI runs first so that every widget field exists before anything reads it; no dialog
     * exists yet.
     */
    ControlPanelDialog(final ClientApplet host) {
        this.setupUI();
        this.changed = false;
        this.settings = host.screen.frameStore;
        this.host = host;
    }

    /**
     * Builds the widgets with the IntelliJ form layout. Each GridConstraints gives row, column,
     * row span, column span, anchor, fill, horizontal and vertical size policy, then minimum,
     * preferred and maximum size. Anchor 8 is west, fill 1 is horizontal and 3 is both, and size
     * policy 6 means the cell can grow and wants to. The list sits in column 0 of mainPanel and
     * the options column in column 1.
     */
    private void setupUI() {
        final JPanel contentPanel = new JPanel();
        this.contentPanel = contentPanel;
        contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        contentPanel.add(mainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel optionsPanel = new JPanel();
        // Options rows: 0 style, 1 bus info, 2 snapshot, 3 a growing spacer that pushes the
        // buttons down, 4 the OK/Cancel row.
        optionsPanel.setLayout(new GridLayoutManager(5, 1, new Insets(5, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(optionsPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        final JPanel snapshotPanel = new JPanel();
        snapshotPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 10, 10, 10), -1, -1, false, false));
        optionsPanel.add(snapshotPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        snapshotPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Snapshot"));
        final JPanel pathPanel = new JPanel();
        pathPanel.setLayout(new GridLayoutManager(1, 3, new Insets(10, 10, 10, 10), -1, -1, false, false));
        snapshotPanel.add(pathPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        final JLabel pathLabel = new JLabel();
        pathLabel.setText("Path:");
        pathPanel.add(pathLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(40, -1), null));
        final JTextField pathField = new JTextField();
        this.pathField = pathField;
        pathPanel.add(pathField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        final JButton browseButton = new JButton();
        this.browseButton = browseButton;
        browseButton.setText("Browse");
        pathPanel.add(browseButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
        final JPanel formatRow = new JPanel();
        // Format box in column 0, a stretching spacer in column 1, and the quality box in column
        // 2.
        formatRow.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        snapshotPanel.add(formatRow, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        formatRow.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 0, 1, null, null, null));
        final JPanel qualityPanel = new JPanel();
        this.qualityPanel = qualityPanel;
        qualityPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        formatRow.add(qualityPanel, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null));
        qualityPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "JPEG Quality"));
        // The range runs from 20 to JSlider's default maximum of 100. Setting 80 before the
        // minimum is harmless, since 80 already lies in that range. With snapping on, a drag
        // settles on ticks two apart starting at 20, such as 20, 22 and 24. Labels stay off here;
        // showDialog adds the Lowest/Highest table and turns them on.
        final JSlider qualitySlider = new JSlider();
        this.qualitySlider = qualitySlider;
        qualitySlider.setToolTipText("");
        qualitySlider.setValue(80);
        qualitySlider.setMajorTickSpacing(10);
        qualitySlider.setPaintTicks(true);
        qualitySlider.setInverted(false);
        qualitySlider.setMinorTickSpacing(2);
        qualitySlider.setMinimum(20);
        qualitySlider.setPaintTrack(true);
        qualitySlider.setSnapToTicks(true);
        qualitySlider.setValueIsAdjusting(false);
        qualitySlider.setPaintLabels(false);
        qualityPanel.add(qualitySlider, new GridConstraints(0, 0, 1, 1, 8, 1, 6, 0, null, null, null));
        final JPanel formatPanel = new JPanel();
        formatPanel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        formatRow.add(formatPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 3, null, null, null));
        formatPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Format"));
        final JRadioButton jpegRadio = new JRadioButton();
        this.jpegRadio = jpegRadio;
        jpegRadio.setText("JPEG");
        formatPanel.add(jpegRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JRadioButton pngRadio = new JRadioButton();
        this.pngRadio = pngRadio;
        pngRadio.setText("PNG");
        formatPanel.add(pngRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel stylePanel = new JPanel();
        stylePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 10, 0, 0), -1, -1, false, false));
        optionsPanel.add(stylePanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
        stylePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Control Panel Style"));
        final JCheckBox iconCheckBox = new JCheckBox();
        this.iconCheckBox = iconCheckBox;
        iconCheckBox.setText("Icon");
        stylePanel.add(iconCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        final JPanel busInfoPanel = new JPanel();
        busInfoPanel.setLayout(new GridLayoutManager(1, 2, new Insets(5, 10, 5, 0), -1, -1, false, false));
        optionsPanel.add(busInfoPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 0, null, null, null));
        busInfoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Bus Info"));
        final JCheckBox channelCheckBox = new JCheckBox();
        this.channelCheckBox = channelCheckBox;
        channelCheckBox.setText("Show Channel/User Numbers");
        busInfoPanel.add(channelCheckBox, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
        optionsPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        final JPanel buttonPanel = new JPanel();
        // Five columns centre the two buttons: growing spacers in columns 0 and 4, OK in 1, Cancel
        // in 3, and a 50-pixel-wide spacer in column 2 as the gap between them.
        buttonPanel.setLayout(new GridLayoutManager(1, 5, new Insets(10, 0, 10, 0), -1, -1, false, false));
        optionsPanel.add(buttonPanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JButton okButton = new JButton();
        this.okButton = okButton;
        okButton.setText("OK");
        buttonPanel.add(okButton, new GridConstraints(0, 1, 1, 1, 0, 1, 0, 0, null, new Dimension(100, -1), null));
        final JButton cancelButton = new JButton();
        this.cancelButton = cancelButton;
        cancelButton.setText("Cancel");
        buttonPanel.add(cancelButton, new GridConstraints(0, 3, 1, 1, 0, 1, 0, 0, null, new Dimension(100, -1), null));
        buttonPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        buttonPanel.add(new Spacer(), new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
        buttonPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 0, 1, null, new Dimension(50, -1), null));
        final JScrollPane scrollPane = new JScrollPane();
        mainPanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
        scrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Control Panel"));
        final JList controlList = new JList();
        this.controlList = controlList;
        // Mode 0 is single selection.
        controlList.setSelectionMode(0);
        scrollPane.setViewportView(controlList);
    }
    
    /**
     * Copies every stored setting into the widgets and attaches the list's renderer and toggler.
     * showDialog calls it after its own listeners exist. The labels are kept in a Vector because
     * remove(Object) drops a label by its text, wherever it sits.
     */
    private void populateControls() {
        final String[] array = { "Always On Top", "Macro", "Video Settings", "Video Auto-Sync", "Screen Mode", "Snapshot", "Message Board", "Ctrl+Alt+Del", "Set To Grayscale", "Virtual Media", "Zoom", "On-screen Keyboard", "Mouse Pointer", "Mouse Sync Mode", "Speaker", "Macro List", "Customize Control Panel" };
        // The copy keeps the full length of settings.buttonVisible, whatever the number of labels
        // shown below. Toggling in the list therefore cannot touch settings until OK.
        System.arraycopy(this.settings.buttonVisible, 0, this.enabledItems = new boolean[this.settings.buttonVisible.length], 0, this.enabledItems.length);
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i < array.length; ++i) {
            vector.add(array[i]);
        }
        // Labels for features switched off in Config are dropped from the list, as updateToolbar
        // skips their buttons. The boolean copy is not shortened: row i is the toolbar's slot i.
        if (!Config.isEnabled(4)) {
            vector.remove("Snapshot");
        }
        if (!Config.isEnabled(6)) {
            vector.remove("Speaker");
        }
        if (!Config.isEnabled(5)) {
            vector.remove("Video Auto-Sync");
        }
        if (!Config.isEnabled(7)) {
            vector.remove("Virtual Media");
        }
        if (!Config.isEnabled(10)) {
            vector.remove("Mouse Sync Mode");
        }
        if (!Config.isEnabled(11)) {
            vector.remove("On-screen Keyboard");
        }
        if (!Config.isEnabled(13)) {
            vector.remove("Set To Grayscale");
        }
        if (!Config.isEnabled(14)) {
            vector.remove("Mouse Pointer");
        }
        if (!Config.isEnabled(3)) {
            vector.remove("Zoom");
        }
        if (!Config.isEnabled(16)) {
            vector.remove("Macro List");
        }
        if (!Config.isEnabled(1)) {
            vector.remove("Customize Control Panel");
        }
        // Renderer and toggler receive the same enabledItems array, so whatever one does to it is
        // what the other reads.
        final ItemRenderer cellRenderer = new ItemRenderer(this.enabledItems);
        final ListCheckToggler listCheckToggler = new ListCheckToggler(this.controlList, this.enabledItems);
        this.controlList.addMouseListener(listCheckToggler);
        this.controlList.addKeyListener(listCheckToggler);
        this.controlList.setListData(vector);
        this.controlList.setCellRenderer(cellRenderer);
        this.controlList.setSelectionMode(0);
        // Cleared on every fill, so a flag left set by an earlier OK does not carry into this
        // showing.
        this.changed = false;
        // A stored "." shows as an empty field, and applySettings turns an empty field back into
        // ".", so the value round-trips unchanged.
        if (!this.settings.snapshotDir.equals(".")) {
            this.pathField.setText(this.settings.snapshotDir);
        }
        // Any stored value other than exactly "PNG", including the "JPG" that applySettings
        // writes, selects JPEG. setSelected fires no action event, so the slider's enabled state
        // is set here by hand.
        if (this.settings.snapshotFormat.equals("PNG")) {
            this.pngRadio.setSelected(true);
            this.qualitySlider.setEnabled(false);
        }
        else {
            this.jpegRadio.setSelected(true);
            this.qualitySlider.setEnabled(true);
        }
        // When the stored quality already equals the slider's value, no change event fires, so the
        // title is refreshed explicitly.
        this.qualitySlider.setValue(this.settings.snapshotQuality);
        this.updateQualityTitle(this.settings.snapshotQuality);
        // autoHide is shown through the Icon box, and applySettings writes that box back to
        // autoHide.
        if (this.settings.autoHide) {
            this.iconCheckBox.setSelected(true);
        }
        else {
            this.iconCheckBox.setSelected(false);
        }
        if (this.settings.showChannelNumber) {
            this.channelCheckBox.setSelected(true);
        }
        else {
            this.channelCheckBox.setSelected(false);
        }
    }
    
    /**
     * Checks the path first; when it is not an existing directory, the method writes nothing and
     * returns false, and the OK handler keeps the dialog open. A relative entry such as "shots" is
     * resolved by File against the working directory of the process.
     */
    final boolean applySettings() {
        String s = this.pathField.getText();
        if (s.equals("")) {
            s = ".";
        }
        if (!new File(s).isDirectory()) {
            // Message type 0 is ERROR_MESSAGE and option type -1 is DEFAULT_OPTION; the modal box
            // blocks until it is dismissed.
            final JOptionPane optionPane = new JOptionPane("Invalid directory", 0, -1, null);
            optionPane.createDialog(this.dialog, "Error").show();
            return false;
        }
        // An empty field is stored as the "." it was checked as.
        this.settings.snapshotDir = s;
        if (this.pngRadio.isSelected()) {
            this.settings.snapshotFormat = "PNG";
        }
        else {
            // Stored as "JPG", not the "JPEG" shown on the radio; populateControls reads any value
            // other than "PNG" as JPEG.
            this.settings.snapshotFormat = "JPG";
        }
        // Saved even when PNG is chosen and the slider is disabled, so the JPEG quality survives a
        // switch to PNG and back.
        this.settings.snapshotQuality = this.qualitySlider.getValue();
        final boolean showIcon = this.iconCheckBox.isSelected();
        this.settings.autoHide = showIcon;
        this.settings.showChannelNumber = this.channelCheckBox.isSelected();
        // Copies back the full length of the edited copy, which has the same length as
        // settings.buttonVisible.
        System.arraycopy(this.enabledItems, 0, this.settings.buttonVisible, 0, this.enabledItems.length);
        // Reached only after every field has been written; the early return above leaves the flag
        // untouched.
        this.changed = true;
        final DockablePanel dockPanel = this.host.mainFrame.floatingToolbar;
        // Only when the auto-hide panel reports side 4 is it touched. Showing the icon locks or
        // unlocks it by whether the dock panel is pinned; hiding the icon locks it.
        if (AutoHidePanel.getInstance().getSide() == 4) {
            if (showIcon) {
                AutoHidePanel.getInstance().setLocked(dockPanel.pinned);
            }
            else {
                AutoHidePanel.getInstance().setLocked(true);
            }
        }
        return true;
    }
    
    /**
     * The cast holds because setupUI gave qualityPanel a titled border; for 64 the title reads
     * "JPEG Quality 64". The repaint makes the new title show at once.
     */
    final void updateQualityTitle(final int quality) {
        final TitledBorder titledBorder = (TitledBorder)this.qualityPanel.getBorder();
        titledBorder.setTitle("JPEG Quality " + quality);
        this.qualityPanel.repaint();
    }
    
    /**
     * Call only after construction. Each call builds a new modal dialog around the same content
     * panel and returns only once OK or Cancel disposes it, since setVisible(true) blocks for a
     * modal dialog.
     */
    final void showDialog(final Frame frame) {
        this.dialog = new JDialog(frame, "Customize Control Panel", true);
        final Hashtable<Integer, JLabel> hashtable = new Hashtable<Integer, JLabel>();
        // The labels mark the slider's two ends, 20 and 100.
        hashtable.put(new Integer(20), new JLabel("Lowest"));
        hashtable.put(new Integer(100), new JLabel("Highest"));
        this.qualitySlider.setLabelTable(hashtable);
        this.qualitySlider.setPaintLabels(true);
        // The group makes the two radios exclusive, and the listeners below keep the slider
        // enabled only while JPEG is chosen.
        final ButtonGroup group = new ButtonGroup();
        group.add(this.pngRadio);
        group.add(this.jpegRadio);
        this.pngRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                qualitySlider.setEnabled(false);
            }
        });
        this.jpegRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                qualitySlider.setEnabled(true);
            }
        });
        this.qualitySlider.addChangeListener(new ChangeListener() {
            public final void stateChanged(final ChangeEvent changeEvent) {
                ControlPanelDialog.this.updateQualityTitle(qualitySlider.getValue());
            }
        });
        this.browseButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                final JFileChooser fileChooser = new JFileChooser();
                // The chooser opens at the saved directory, not at the text now in the field. Mode
                // 1 limits it to directories, and result 0 is APPROVE_OPTION; cancelling it leaves
                // the field as it was.
                fileChooser.setCurrentDirectory(new File(ControlPanelDialog.this.settings.snapshotDir));
                fileChooser.setFileSelectionMode(1);
                if (fileChooser.showOpenDialog(ControlPanelDialog.this.dialog) == 0) {
                    pathField.setText(fileChooser.getSelectedFile().getPath());
                }
            }
        });
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                // The dialog closes only on a valid path; otherwise applySettings has already
                // shown the error and the user can correct the field.
                if (applySettings()) {
                    ControlPanelDialog.this.dialog.dispose();
                }
            }
        });
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                // Nothing reaches settings except through applySettings, so closing here discards
                // the widget and list edits; the next fill recopies buttonVisible.
                ControlPanelDialog.this.dialog.dispose();
            }
        });
        // Runs after the listeners are attached, so a setValue in populateControls that changes
        // the value also updates the title through the change listener.
        this.populateControls();
        this.dialog.getContentPane().add(this.contentPanel);
        this.dialog.setSize(660, 500);
        this.dialog.setLocationRelativeTo(frame);
        // Blocks here until OK or Cancel disposes the modal dialog.
        this.dialog.setVisible(true);
    }
}
