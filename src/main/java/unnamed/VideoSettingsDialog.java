/*
 * Shows a modal video-settings dialog where the user shifts the remote picture, sets colour
 * offsets, quality, motion detection, transparency, refresh and grayscale, and can edit a gamma
 * curve in a side panel. The constructor only copies a DeviceSettings snapshot into fields.
 * initComponents must then build, wire and place the controls with absolute bounds, and its final
 * combo selections can overwrite quality, tolerance and grayscale through applyPreset. While the
 * dialog is open, listeners keep the public fields in step with the controls, push colour offsets
 * to the preview target and curves to the video target, and move the canvas directly for position
 * changes. OK runs validateInput and then finish(1); Cancel or closing the window runs finish(0).
 * Callers then read getResult and the public fields; the static gammaTables array is shared by all
 * instances and is written in place by Save As and by finish.
 */
package unnamed;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public final class VideoSettingsDialog extends JDialog
{
  /**
   * Used as the parent of the range-error message box shown by validateInput.
   */
  private JDialog thisDialog;
  public ClientApplet app;
  /**
   * Style 0 is plain, 11 points; every label, button and check box in the dialog uses this one
   * shared font.
   */
  private static Font labelFont = new Font("Dialog", 0, 11);
  
  private JButton autoSyncButton;
  private JButton leftButton;
  private JButton rightButton;
  private JButton upButton;
  private JButton downButton;
  private JSlider redSlider;
  private JLabel redLabel;
  private JSlider greenSlider;
  private JLabel greenLabel;
  private JSlider blueSlider;
  private JLabel blueLabel;
  private JSlider qualitySlider;
  private JLabel qualityLabel;
  private JSlider sensitivitySlider;
  private JCheckBox enabledBox;
  private JCheckBox grayscaleBox;
  private JLabel titleLabel;
  private JSlider transparencySlider;
  private JSlider toleranceSlider;
  private JLabel toleranceLabel;
  private JButton okButton;
  private JButton cancelButton;
  private JButton advancedButton;
  private JCheckBox refreshBox;
  private JLabel refreshLabel;
  private JLabel secondsLabel;
  private JTextField refreshField;
  private int offsetX;
  private int offsetY;
  public int shiftX;
  public int shiftY;
  /**
   * Set to 1 by each arrow-button click and back to 0 by autoSync, so it marks a manual position
   * change made since the last sync.
   */
  public int dirty;
  /**
   * red, green and blue hold even offsets in -16..16, rounded by applyColorSliders each time any
   * colour slider moves.
   */
  public int red;
  public int green;
  public int blue;
  /**
   * Stored as five times the quality slider value, so the slider range 4..19 maps to 20..95; for
   * example, slider 12 gives 60.
   */
  public int quality;
  /**
   * 1 when the Enabled box is ticked, 0 otherwise; any positive value from the settings shows the
   * box as ticked.
   */
  public int motionEnabled;
  public int sensitivity;
  /**
   * Always rounded down to a multiple of 4 by the tolerance listener, within the slider range
   * 4..32.
   */
  public int tolerance;
  /**
   * Kept as the inverse of the transparency slider position: the slider shows 10 - transparency,
   * and the overlay alpha is transparency / 10.
   */
  public int transparency;
  public boolean grayscale = false;
  /**
   * Dialog width with the advanced panel hidden; the advanced button adds the panel width to it
   * and later shrinks back to it.
   */
  int basicWidth;
  /**
   * Always this dialog; passed to autoSync so the wait dialog is owned by the settings dialog.
   */
  public javax.swing.JDialog parentDialog;
  /**
   * Receives the edited curve on OK and acts as the curve editor's listener for live curve
   * updates; it may stay null.
   */
  private RemoteViewPanel videoTarget = null;
  /**
   * Curve editor for channel 0; it lives inside advancedPanel and is laid out only when advanced
   * mode is enabled.
   */
  CurvePanel preview = new CurvePanel();
  /**
   * Receives live colour offsets from applyColorSliders and a reset when the dialog closes either
   * way.
   */
  private RemoteViewPanel previewTarget = null;
  boolean advancedOpen = false;
  javax.swing.JPanel advancedPanel = new javax.swing.JPanel();
  private JButton resetButton;
  private JButton saveAsButton;
  /**
   * Created only when the device supports transparency; it shows the first display frame at the
   * chosen alpha.
   */
  ImagePanel overlayPreview;
  /**
   * Index into both gammaCombo and gammaTables; finish may move it to the last table slot when the
   * curve was edited.
   */
  public int gammaIndex;
  /**
   * Index into networkNames; 5 is "Customize", which applyPreset leaves without changing any
   * value.
   */
  public int networkIndex;
  private int refreshSeconds;
  /**
   * gammaCombo's selected index is used directly as the gammaTables index, so these 16 names line
   * up with table slots; entries 11..14 are the slots written by Save As.
   */
  private String[] presetNames = {"Default", "Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5", "Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10", "User 1", "User 2", "User 3", "User 4", "User Set" };
  /**
   * Choices for the Save As target; index 0..3 is added to userPresetBase to find the table slot.
   */
  private String[] userPresetNames = {"User 1", "User 2", "User 3", "User 4" };
  
  /**
   * Position of "User 1" in presetNames, so "User 3" (index 2) saves into slot 13.
   */
  static int userPresetBase = 11;
  
  /**
   * Static, so it is shared by all dialogs; it is cleared the first time OK is accepted.
   */
  static boolean firstOpen = true;
  /**
   * Field initializers run in declaration order, so presetNames above already holds its array when
   * this combo is built.
   */
  JComboBox gammaCombo = new JComboBox(presetNames);
  JComboBox savePresetCombo = new JComboBox(userPresetNames);
  /**
   * Entries 0..4 pick fixed quality/tolerance pairs in applyPreset; "Customize" is selected
   * automatically whenever a detail control is touched.
   */
  private String[] networkNames = {"56K Modem", "512K ADSL", "10M Ethernet", "100M Ethernet ", "1G Ethernet", "Customize" };
  JComboBox networkCombo = new JComboBox(networkNames);
  private JLabel networkLabel;
  private JLabel gammaLabel;
  /**
   * Static and not set here; when true, the grayscale box is shown and every lower row moves down
   * 30 pixels.
   */
  public static boolean grayscaleAvailable;
  /**
   * Indexed as [preset][row][column]. It is static, so every open dialog sees the array most
   * recently assigned by a constructor, and edits are made in place.
   */
  public static int[][][] gammaTables;
  
  /**
   * Builds no components: initComponents must run before the dialog is shown, because it reads the
   * fields set here to place the sliders, boxes and combo selections.
   */
  public VideoSettingsDialog(Frame frame, boolean advancedEnabled, int offsetX, int offsetY, DeviceSettings settings, ClientApplet app) {
    super(frame, true);
    this.thisDialog = this;
    this.offsetX = offsetX;
    // offsetX/offsetY keep the starting position (moved by an auto-sync), while shiftX/shiftY are
    // the working copy the arrow buttons change.
    this.shiftX = offsetX;
    this.offsetY = offsetY;
    this.shiftY = offsetY;
    
    this.red = settings.red;
    this.green = settings.green;
    this.blue = settings.blue;
    this.quality = settings.quality;
    this.motionEnabled = settings.motionEnabled;
    this.sensitivity = settings.sensitivity;
    this.tolerance = settings.tolerance;
    this.grayscale = settings.grayscale;
    
    this.parentDialog = this;
    this.app = app;
    this.transparency = settings.transparency;
    this.gammaIndex = settings.gammaIndex;
    this.networkIndex = settings.networkIndex;
    this.refreshSeconds = settings.refreshSeconds;
    this.refreshEnabled = settings.refreshEnabled;
    // This is a static assignment, so it replaces the tables for every instance, not only this
    // one.
    gammaTables = settings.getGammaTables();
  }
  
  /**
   * Although declared after the constructor, this initializer runs before the constructor body, so
   * the settings value assigned there is the one kept.
   */
  boolean refreshEnabled = false;
  
  /**
   * Static: holds the wait dialog from the most recent auto-sync of any instance, and stays null
   * until the first one.
   */
  private static WaitDialog waitDialog = null;
  /**
   * Records whether the settings dialog was visible when the last auto-sync started.
   */
  private static boolean waitWasVisible = false;
  
  /**
   * Returns 1 after an accepted OK and 0 after Cancel, window close, or before the dialog has
   * closed.
   */
  public final int getResult() {
    return this.result;
  }
  
  public final void initComponents(boolean advancedEnabled) {
    javax.swing.border.Border etchedBorder2 = null;
    setTitle("Video Settings");
    // Closing the window is handled the same as Cancel, through finish(0).
    addWindowListener(new WindowAdapter() {

			public final void windowClosing(WindowEvent windowEvent) {
        VideoSettingsDialog.handleWindowClosing(VideoSettingsDialog.this, windowEvent);
      }
    });
    
    String basePath = "/resources/images/";
    // The Class object is loaded once and cached in resourceClass; the leading slash makes the
    // image path relative to the classpath root.
    java.net.URL url = (resourceClass == null ? resourceClass = loadClass("unnamed.VideoSettingsDialog") : resourceClass).getResource(new StringBuffer().append(basePath).append("LeftArrow.jpg").toString());
    Image img = Toolkit.getDefaultToolkit().getImage(url);
    ImageIcon imgIcon = new ImageIcon(img);
    this.leftButton = new JButton(imgIcon);
    this.leftButton.setFont(labelFont);
    this.leftButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
    		// Each click raises shiftX by one pixel until it reaches a third of the application's
    		// maximum width. The canvas offset is the shift relative to the starting offset:
    		// offsetX 10 and shiftX 11 give an offset of 1.
    		if (shiftX < VideoSettingsDialog.this.app.maxSize.width / 3)
    			shiftX += 1;
    		VideoSettingsDialog.this.app.mainFrame.contentPanel.canvas.setOffset(shiftX - VideoSettingsDialog.getOffsetX(VideoSettingsDialog.this), shiftY - VideoSettingsDialog.getOffsetY(VideoSettingsDialog.this));
    		dirty = 1;
      }
    });
    java.net.URL url2 = (resourceClass == null ? resourceClass = loadClass("unnamed.VideoSettingsDialog") : resourceClass).getResource(new StringBuffer().append(basePath).append("RightArrow.jpg").toString());
    Image img2 = Toolkit.getDefaultToolkit().getImage(url2);
    ImageIcon imgIcon2 = new ImageIcon(img2);
    this.rightButton = new JButton(imgIcon2);
    this.rightButton.setFont(labelFont);
    this.rightButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// Lowers the horizontal shift by one pixel per click; the canvas offset is
				// recomputed the same way as for the left button.
				shiftX -= 1;
        VideoSettingsDialog.this.app.mainFrame.contentPanel.canvas.setOffset(shiftX - VideoSettingsDialog.getOffsetX(VideoSettingsDialog.this), shiftY - VideoSettingsDialog.getOffsetY(VideoSettingsDialog.this));
        dirty = 1;
      }
    });
    java.net.URL url3 = (resourceClass == null ? resourceClass = loadClass("unnamed.VideoSettingsDialog") : resourceClass).getResource(new StringBuffer().append(basePath).append("UpArrow.jpg").toString());
    Image img3 = Toolkit.getDefaultToolkit().getImage(url3);
    ImageIcon imgIcon3 = new ImageIcon(img3);
    this.upButton = new JButton(imgIcon3);
    this.upButton.setFont(labelFont);
    this.upButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// Same pattern as the left button, applied to shiftY and capped at a third of the
				// maximum height.
				if (shiftY < VideoSettingsDialog.this.app.maxSize.height / 3)
    			shiftY += 1;
    		VideoSettingsDialog.this.app.mainFrame.contentPanel.canvas.setOffset(shiftX - VideoSettingsDialog.getOffsetX(VideoSettingsDialog.this), shiftY - VideoSettingsDialog.getOffsetY(VideoSettingsDialog.this));
    		dirty = 1;
      }
    });
    java.net.URL url4 = (resourceClass == null ? resourceClass = loadClass("unnamed.VideoSettingsDialog") : resourceClass).getResource(new StringBuffer().append(basePath).append("DownArrow.jpg").toString());
    Image img4 = Toolkit.getDefaultToolkit().getImage(url4);
    ImageIcon imgIcon4 = new ImageIcon(img4);
    this.downButton = new JButton(imgIcon4);
    this.downButton.setFont(labelFont);
    this.downButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// Lowers the vertical shift by one pixel per click.
				shiftY -= 1;
        VideoSettingsDialog.this.app.mainFrame.contentPanel.canvas.setOffset(shiftX - VideoSettingsDialog.getOffsetX(VideoSettingsDialog.this), shiftY - VideoSettingsDialog.getOffsetY(VideoSettingsDialog.this));
        dirty = 1;
      }
    });
    this.autoSyncButton = new JButton("Auto-Sync");
    this.autoSyncButton.setFont(labelFont);
    this.autoSyncButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// parentDialog is this dialog, so the wait dialog that autoSync opens is owned by
				// it.
				autoSync(parentDialog);
      }
    });
    this.redLabel = new JLabel("Red:");
    this.redLabel.setFont(labelFont);
    // Orientation 0 is horizontal; the range is -16..16, and snapping to the minor ticks keeps
    // values on even steps.
    this.redSlider = new JSlider(0, -16, 16, this.red);
    this.redSlider.setFont(labelFont);
    this.redSlider.setMajorTickSpacing(16);
    this.redSlider.setMinorTickSpacing(2);
    this.redSlider.setPaintTicks(true);
    this.redSlider.setSnapToTicks(true);
    java.util.Hashtable labelTable;
    javax.swing.JLabel labelMin = new JLabel("Min");
    labelMin.setFont(labelFont);
    javax.swing.JLabel labelMax = new JLabel("Max");
    labelMax.setFont(labelFont);
    
    (labelTable = new java.util.Hashtable()).put(new Integer(-16), labelMin);
    labelTable.put(new Integer(16), labelMax);
    this.redSlider.setLabelTable(labelTable);
    this.redSlider.setPaintLabels(true);
    this.redSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				VideoSettingsDialog.this.applyColorSliders();
      }
    });
    this.greenLabel = new JLabel("Green:");
    this.greenLabel.setFont(labelFont);
    this.greenSlider = new JSlider(0, -16, 16, this.green);
    this.greenSlider.setMajorTickSpacing(16);
    this.greenSlider.setMinorTickSpacing(2);
    this.greenSlider.setPaintTicks(true);
    this.greenSlider.setSnapToTicks(true);
    (labelTable = new java.util.Hashtable()).put(new Integer(-16), labelMin);
    labelTable.put(new Integer(16), labelMax);
    this.greenSlider.setLabelTable(labelTable);
    this.greenSlider.setPaintLabels(true);
    this.greenSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				VideoSettingsDialog.this.applyColorSliders();
      }
    });
    this.blueLabel = new JLabel("Blue:");
    this.blueLabel.setFont(labelFont);
    this.blueSlider = new JSlider(0, -16, 16, this.blue);
    this.blueSlider.setMajorTickSpacing(16);
    this.blueSlider.setMinorTickSpacing(2);
    this.blueSlider.setPaintTicks(true);
    this.blueSlider.setSnapToTicks(true);
    (labelTable = new java.util.Hashtable()).put(new Integer(-16), labelMin);
    labelTable.put(new Integer(16), labelMax);
    this.blueSlider.setLabelTable(labelTable);
    this.blueSlider.setPaintLabels(true);
    this.blueSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				VideoSettingsDialog.this.applyColorSliders();
      }
    });
    this.qualityLabel = new JLabel("Quality:");
    this.qualityLabel.setFont(labelFont);
    // The slider works in fifths of the stored quality, and integer division truncates: quality 62
    // starts the slider at 12, which is stored back as 60 on the next change.
    this.qualitySlider = new JSlider(0, 4, 19, this.quality / 5);
    this.qualitySlider.setMajorTickSpacing(1);
    this.qualitySlider.setPaintTicks(true);
    (labelTable = new java.util.Hashtable()).put(new Integer(4), labelMin);
    labelTable.put(new Integer(19), labelMax);
    this.qualitySlider.setLabelTable(labelTable);
    this.qualitySlider.setPaintLabels(true);
    this.qualitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				// The slider maximum 19 gives quality 95, and the minimum 4 gives 20.
				VideoSettingsDialog.this.quality = getQualitySlider(VideoSettingsDialog.this).getValue() * 5;
      }
    });
    
    // touching a detail setting switches the network preset to "Customize"
    this.qualitySlider.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent event) {
				// Selecting index 5 fires the network combo listener. applyPreset(5) matches no
				// case, so it only writes the current quality and tolerance back to their sliders.
				VideoSettingsDialog.this.networkCombo.setSelectedIndex(5);
      }
    });
    this.qualitySlider.addMouseMotionListener(new MouseMotionAdapter() {
    	public final void mouseDragged(MouseEvent event) {
    		VideoSettingsDialog.this.networkCombo.setSelectedIndex(5);
    	}
    });
    
    this.refreshBox = new JCheckBox("Enable refresh");
    this.refreshBox.setFont(labelFont);
    this.refreshBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// The field can be edited only while refresh is ticked; focus moves into it at
				// once so the user can type the interval.
				if (VideoSettingsDialog.getRefreshBox(VideoSettingsDialog.this).isSelected()) {
          VideoSettingsDialog.getRefreshField(VideoSettingsDialog.this).setEditable(true);
          VideoSettingsDialog.getRefreshField(VideoSettingsDialog.this).requestFocus();
        } else {
          VideoSettingsDialog.getRefreshField(VideoSettingsDialog.this).setEditable(false);
        }
      }
    });
    this.refreshLabel = new JLabel("Refresh every ");
    this.refreshLabel.setFont(labelFont);
    this.secondsLabel = new JLabel(" secs");
    this.secondsLabel.setFont(labelFont);
    this.refreshField = new JTextField();
    this.refreshField.setFont(labelFont);
    // The initial check state and editability follow refreshEnabled copied from the settings.
    if (!this.refreshEnabled) {
      this.refreshField.setEditable(false);
    } else {
      this.refreshBox.setSelected(true);
    }
    // Shows the stored interval even when refresh is off, so re-enabling it keeps the previous
    // number.
    this.refreshField.setText(new StringBuffer().append("").append(this.refreshSeconds).toString());
    this.titleLabel = new JLabel(DeviceModel.motionTitle);
    this.titleLabel.setFont(labelFont);
    // Any positive motionEnabled value starts the box ticked.
    if (this.motionEnabled > 0) {
      this.enabledBox = new JCheckBox("Enabled", true);
    } else {
      this.enabledBox = new JCheckBox("Enabled", false);
    }
    this.enabledBox.setFont(labelFont);
    this.enabledBox.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				// getSelectedObjects returns non-null only while the box is ticked, so
				// motionEnabled becomes strictly 0 or 1.
				if (VideoSettingsDialog.getEnabledBox(VideoSettingsDialog.this).getSelectedObjects()
            != null) {
          VideoSettingsDialog.this.motionEnabled = 1;
        } else {
          VideoSettingsDialog.this.motionEnabled = 0;
        }
      }
    });
    // Sensitivity 0..10 is copied straight from the slider without rounding; the Low/High labels
    // sit at the ends.
    this.sensitivitySlider = new JSlider(0, 0, 10, this.sensitivity);
    this.sensitivitySlider.setMajorTickSpacing(1);
    this.sensitivitySlider.setPaintTicks(true);
    labelTable = new java.util.Hashtable();
    javax.swing.JLabel labelHigh = new JLabel("High");
    labelHigh.setFont(labelFont);
    javax.swing.JLabel labelLow = new JLabel("Low");
    labelLow.setFont(labelFont);
    labelTable.put(new Integer(0), labelLow);
    labelTable.put(new Integer(10), labelHigh);
    this.sensitivitySlider.setLabelTable(labelTable);
    this.sensitivitySlider.setPaintLabels(true);
    this.sensitivitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(ChangeEvent changeEvent) {
				VideoSettingsDialog.this.sensitivity = getSensitivitySlider(VideoSettingsDialog.this).getValue();
      }
    });
    this.toleranceLabel = new JLabel("Detect tolerance:");
    this.toleranceLabel.setFont(labelFont);
    labelTable = new java.util.Hashtable();
    labelTable.put(new Integer(4), labelLow);
    labelTable.put(new Integer(32), labelHigh);
    
    // Range 4..32 in steps of 4 with snapping; the listener also rounds, because the value can
    // change during a drag before snapping applies.
    this.toleranceSlider = new JSlider(0, 4, 32, this.tolerance);
    this.toleranceSlider.setMajorTickSpacing(4);
    this.toleranceSlider.setLabelTable(labelTable);
    this.toleranceSlider.setPaintLabels(true);
    this.toleranceSlider.setPaintTicks(true);
    this.toleranceSlider.setSnapToTicks(true);
    
    this.toleranceSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				VideoSettingsDialog.this.tolerance = getToleranceSlider(VideoSettingsDialog.this).getValue();
        // round down to a multiple of 4
        VideoSettingsDialog.this.tolerance = VideoSettingsDialog.this.tolerance / 4 << 2;
      }
    });
    
    this.toleranceSlider.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent event) {
				VideoSettingsDialog.this.networkCombo.setSelectedIndex(5);
      }
    });
    this.toleranceSlider.addMouseMotionListener(new MouseMotionAdapter() {
    	public final void mouseDragged(MouseEvent event) {
    		VideoSettingsDialog.this.networkCombo.setSelectedIndex(5);
    	}
    });
    
    // The slider position is inverted: stored transparency 3 shows as 7, so moving toward High
    // lowers the stored value.
    this.transparencySlider = new JSlider(0, 0, 10, 10 - this.transparency);
    labelTable = new java.util.Hashtable();
    labelTable.put(new Integer(0), labelLow);
    labelTable.put(new Integer(10), labelHigh);
    this.transparencySlider.setLabelTable(labelTable);
    
    this.transparencySlider.setMajorTickSpacing(1);
    this.transparencySlider.setPaintTicks(true);
    this.transparencySlider.setPaintLabels(true);
    
    this.transparencySlider.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    this.transparencySlider.setPreferredSize(new java.awt.Dimension(225, 50));
    this.transparencySlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
				// Slider 7 gives transparency 3, and the overlay preview is redrawn at alpha 0.3.
				VideoSettingsDialog.this.transparency = getTransparencySlider(VideoSettingsDialog.this).getValue();
        VideoSettingsDialog.this.transparency = 10 - VideoSettingsDialog.this.transparency;
        VideoSettingsDialog.this.overlayPreview.setAlpha(VideoSettingsDialog.this.transparency / 10.0F);
      }
    });
  	
    this.okButton = new JButton("   OK   ");
    this.okButton.setFont(labelFont);
    this.okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// If the refresh interval fails validation, the dialog stays open and nothing is
				// committed.
				if (VideoSettingsDialog.this.validateInput()) {
          // finish hides and disposes the dialog; firstOpen is cleared only after an accepted OK.
          VideoSettingsDialog.closeDialog(VideoSettingsDialog.this, 1);
          VideoSettingsDialog.firstOpen = false;
        }
      }
    });
    this.cancelButton = new JButton("Cancel");
    this.cancelButton.setFont(labelFont);
    this.cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				VideoSettingsDialog.closeDialog(VideoSettingsDialog.this, 0);
      }
    });
    this.advancedButton = new JButton("Advanced>>");
    this.advancedButton.setFont(labelFont);
    this.advancedButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// Opening widens the dialog by the panel width and moves the panel to just right
				// of the basic area. The curve grid is redrawn and paintAll forces the whole
				// dialog to repaint at its new size.
				advancedOpen = !advancedOpen;
        
        if (advancedOpen) {
          VideoSettingsDialog.this.setSize(basicWidth + advancedPanel.getWidth()
              ,
              getHeight());
          advancedPanel.setLocation(basicWidth, 20);
          preview.drawGrid();
          preview.redraw();
          paintAll(getGraphics());
          VideoSettingsDialog.getAdvancedButton(VideoSettingsDialog.this).setText(
              "Basic<<");
        } else {
          VideoSettingsDialog.this.setSize(basicWidth, getHeight());
          // park the advanced panel outside the visible area
          advancedPanel.setLocation(1000, 1000);
          VideoSettingsDialog.getAdvancedButton(VideoSettingsDialog.this).setText(
              "Advanced>>");
        }
      }
    });
    this.gammaLabel = new JLabel("Gamma:");
    this.gammaLabel.setFont(labelFont);
    
    this.gammaCombo.setFont(labelFont);
    this.gammaCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				// Loads the chosen table into curve channel 0 and redraws it. It then pushes the
				// curve to the listener: the full curve in mode 255, otherwise the mode curve.
				int index = VideoSettingsDialog.this.gammaCombo.getSelectedIndex();
        VideoSettingsDialog.this.gammaIndex = index;
        CurvePanel preview = VideoSettingsDialog.this.preview;
        int[][] matrix = VideoSettingsDialog.gammaTables[index];
        int colorIndex = 0;
        CurvePanel f = preview;
        preview.curve.setCurve(colorIndex, matrix);
        f.redraw();
        if (f.listener != null) {
          if (f.mode == 255) {
            f.listener.sendText(f.curve.getCurve(colorIndex));
          } else {
            f.listener.sendTextWithMode(f.curve.getModeCurve(colorIndex));
          }
        }
      }
    });
    // Save As targets "User 1" until another entry is chosen.
    this.savePresetCombo.setSelectedIndex(0);
    this.savePresetCombo.setSize(115, 27);
    this.savePresetCombo.setFont(labelFont);
    
    this.resetButton = new JButton("Reset");
    this.resetButton.setFont(labelFont);
    this.resetButton.setSize(115, 27);
    // Resets channel 0 of the curve, redraws it and sends the result to the listener in the same
    // way as the gamma combo.
    this.resetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				CurvePanel preview;
        CurveData colorModel = (preview = VideoSettingsDialog.this.preview).curve;
        
        int colorIndex = 0;
        colorModel.reset(colorIndex);
        preview.redraw();
        if (preview.listener != null) {
          if (preview.mode == 255) {
            preview.listener.sendText(preview.curve.getCurve(colorIndex));
          } else {
            preview.listener.sendTextWithMode(preview.curve.getModeCurve(colorIndex));
          }
        }
      }
    });
    this.networkLabel = new JLabel("Network:");
    this.networkLabel.setFont(labelFont);
    this.networkCombo.setFont(labelFont);
    this.networkCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				int index = VideoSettingsDialog.this.networkCombo.getSelectedIndex();
        // The index is stored before applyPreset runs, so a "Customize" selection triggered by a
        // slider click is also recorded.
        VideoSettingsDialog.this.networkIndex = index;
        VideoSettingsDialog.applyPreset(VideoSettingsDialog.this, index);
      }
    });
    
    this.saveAsButton = new JButton("Save As");
    this.saveAsButton.setFont(labelFont);
    this.saveAsButton.setSize(115, 27);
    this.saveAsButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				int selectedPreset;
        // Copies the editor's channel-0 control points into gammaTables at userPresetBase plus the
        // chosen entry, e.g. "User 2" gives slot 12. Every row is copied with the length of row 0.
        // The gamma combo's selection is not changed.
        int preset = (selectedPreset = VideoSettingsDialog.this.savePresetCombo.getSelectedIndex()) + VideoSettingsDialog.userPresetBase;
        
        CurvePanel preview = VideoSettingsDialog.this.preview;
        int[][] pixelData = preview.curve.getControlPoints(0);
        for (int i = 0; i < pixelData.length; i++) {
          for (int j = 0; j < pixelData[0].length; j++) {
            VideoSettingsDialog.gammaTables[preset][i][j] = pixelData[i][j];
          }
        }
      }
    });
    this.grayscaleBox = new JCheckBox("Set to grayscale", false);
    if (this.grayscale) {
      this.grayscaleBox.setSelected(true);
    }
    this.grayscaleBox.setFont(labelFont);
    this.grayscaleBox.addChangeListener(new javax.swing.event.ChangeListener() {
			public final void stateChanged(ChangeEvent changeEvent) {
				// grayscale follows the tick state; presets 0..4 also set this box through
				// applyPreset, which updates grayscale through this listener.
				if (getGrayscaleBox(VideoSettingsDialog.this).getSelectedObjects()
            != null) {
          VideoSettingsDialog.this.grayscale = true;
        } else {
          VideoSettingsDialog.this.grayscale = false;
        }
      }
    });
    this.grayscaleBox.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent event) {
				// A manual click switches the network preset to "Customize"; applyPreset(5) leaves
				// the grayscale box as it is.
				VideoSettingsDialog.this.networkCombo.setSelectedIndex(5);
      }
    });
    

    // Start size 450 by 420; the final setSize keeps this height and adds the accumulated yOffset
    // to it.
    setBounds(new Rectangle(200, 200, 450, 420));
    Container contentPane;
    (contentPane = getContentPane()).setLayout(null);
    
    this.upButton.setBounds(40, 20, 20, 30);
    this.leftButton.setBounds(10, 50, 30, 20);
    this.rightButton.setBounds(60, 50, 30, 20);
    this.downButton.setBounds(40, 70, 20, 30);
    this.autoSyncButton.setBounds(5, 120, 105, 30);
    
    this.redLabel.setBounds(130, 30, 60, 10);
    this.redSlider.setBounds(180, 20, 220, 40);
    this.greenLabel.setBounds(130, 80, 60, 10);
    this.greenSlider.setBounds(180, 70, 220, 40);
    this.blueLabel.setBounds(130, 130, 60, 10);
    this.blueSlider.setBounds(180, 120, 220, 40);
    
    // yOffset grows by 30 for the grayscale row, 30 for the gamma row, 10 of gap, then 30 for the
    // network row; with all of these the quality label lands at y 280.
    int yOffset = 0;
    
    if (grayscaleAvailable) {
      yOffset = 30;
      this.grayscaleBox.setBounds(126, 170, 115, 27);
    }
    
    if (advancedEnabled) {
      // The advanced button and gamma row are placed only when advanced mode is enabled; otherwise
      // they are never added to the content pane.
      this.advancedButton.setBounds(272, 174 + yOffset, 115, 27);
      this.gammaLabel.setBounds(20, 170 + yOffset, 65, 27);
      this.gammaCombo.setBounds(102, 174 + yOffset, 135, 27);
      yOffset += 30;
    }
    
    yOffset += 10;
    this.networkLabel.setBounds(20, 170 + yOffset, 65, 27);
    this.networkCombo.setBounds(102, 174 + yOffset, 135, 27);
    yOffset += 30;
    
    this.qualityLabel.setBounds(20, 180 + yOffset, 65, 30);
    this.qualitySlider.setBounds(90, 188 + yOffset, 310, 40);
    
    // With refresh unsupported, its controls are neither placed nor added, and no space is
    // reserved for them.
    if (DeviceModel.refreshSupported) {
      this.refreshBox.setBounds(20, 240 + yOffset, 100, 30);
      this.refreshLabel.setBounds(130, 240 + yOffset, 85, 30);
      this.refreshField.setBounds(210, 245 + yOffset, 85, 20);
      this.secondsLabel.setBounds(310, 240 + yOffset, 60, 30);
      yOffset += 30;
    }
    javax.swing.JPanel transparencyPanel = new JPanel();
    
    // Axis 0 is X_AXIS, so the slider and the overlay preview sit side by side.
    transparencyPanel.setLayout(new BoxLayout(transparencyPanel, 0));
    javax.swing.border.TitledBorder etchedBorder = javax.swing.BorderFactory.createTitledBorder(etchedBorder2
        = BorderFactory.
        createEtchedBorder(),
        "Transparency");
    etchedBorder.setTitleFont(labelFont);
    transparencyPanel.setBorder(etchedBorder);
    transparencyPanel.add(this.transparencySlider);
    if (DeviceModel.transparencySupported) {
      // The overlay preview shows the first frame of the main canvas display, so the chosen alpha
      // can be seen against the current picture.
      java.awt.Image pixelBuffer = ClientApplet.getInstance().mainFrame.contentPanel.canvas.controlView.display.getFrame(0).getImage();
      this.overlayPreview = new ImagePanel(pixelBuffer);
      this.overlayPreview.setAlpha(this.transparency / 10.0F);
      transparencyPanel.add(this.overlayPreview);
      // When transparency is unsupported, this panel is never added and the rows below move up by
      // the 75 pixels it would take.
      transparencyPanel.setBounds(20, 250 + yOffset, 380, 70);
      yOffset += 75;
      contentPane.add(transparencyPanel);
    }
    javax.swing.JPanel sensitivityPanel = new JPanel();
    sensitivityPanel.setLayout(null);
    javax.swing.border.TitledBorder sensitivityBorder = BorderFactory.createTitledBorder(etchedBorder2
        = javax.swing.BorderFactory.
        createEtchedBorder(),
        DeviceModel.motionTitle);
    sensitivityBorder.setTitleFont(labelFont);
    sensitivityPanel.setBorder(sensitivityBorder);
    this.enabledBox.setBounds(20, 24, 80, 30);
    this.sensitivitySlider.setBounds(100, 24, 270, 40);
    sensitivityPanel.add(this.enabledBox);
    sensitivityPanel.add(this.sensitivitySlider);
    // The sensitivity panel is always shown; its title is the same motion title used by
    // titleLabel.
    sensitivityPanel.setBounds(20, 250 + yOffset, 380, 70);
    yOffset += 80;
    this.toleranceLabel.setBounds(20, 250 + yOffset, 100, 30);
    if (DeviceModel.toleranceSupported) {
      this.toleranceSlider.setBounds(135, 255 + yOffset, 265, 50);
    } else {
      // Without tolerance support, the label and slider are not added and the buttons move up 50
      // pixels. Example with no optional rows and tolerance supported: yOffset is 10, 40, then
      // 120, so OK is at y 450 and the height is 540.
      yOffset -= 50;
    }
    this.okButton.setBounds(60, 330 + yOffset, 115, 27);
    this.cancelButton.setBounds(200, 330 + yOffset, 115, 27);
    
    // The quality slider ends at x 400, so basicWidth is 420.
    this.basicWidth = (this.qualitySlider.getX() + this.qualitySlider.getWidth() + 20);
    
    // getHeight still returns 420 from setBounds here, so the final height is 420 plus the
    // accumulated yOffset.
    setSize(this.basicWidth, getHeight() + yOffset);
    
    contentPane.add(this.upButton);
    contentPane.add(this.leftButton);
    contentPane.add(this.rightButton);
    contentPane.add(this.downButton);
    contentPane.add(this.autoSyncButton);
    contentPane.add(this.qualityLabel);
    contentPane.add(this.qualitySlider);
    
    contentPane.add(sensitivityPanel);
    if (DeviceModel.toleranceSupported) {
      contentPane.add(this.toleranceSlider);
      contentPane.add(this.toleranceLabel);
    }
    
    contentPane.add(this.okButton);
    contentPane.add(this.cancelButton);
    contentPane.add(this.redLabel);
    contentPane.add(this.redSlider);
    contentPane.add(this.greenLabel);
    contentPane.add(this.greenSlider);
    contentPane.add(this.blueLabel);
    contentPane.add(this.blueSlider);
    
    contentPane.add(this.networkLabel);
    contentPane.add(this.networkCombo);
    if (DeviceModel.refreshSupported) {
      contentPane.add(this.refreshBox);
      contentPane.add(this.refreshLabel);
      contentPane.add(this.secondsLabel);
      contentPane.add(this.refreshField);
    }
    if (grayscaleAvailable) {
      contentPane.add(this.grayscaleBox);
    }
    
    if (advancedEnabled) {
      this.advancedPanel.setLayout(null);
      // The advanced panel starts parked off-screen; the advanced button moves it into view.
      this.advancedPanel.setLocation(1000, 1000);
      this.advancedPanel.setSize(300, 350);
      
      // Mode 255 sends the full curve. If a listener was attached through setVideoTarget before
      // this call, it receives the current curve at once.
      this.preview.mode = 255;
      if (this.preview.listener != null) {
        if (this.preview.mode == 255) {
          this.preview.listener.sendText(this.preview.curve.getCurve(0));
        } else {
          this.preview.listener.sendTextWithMode(this.preview.curve.getModeCurve(0));
        }
      }
      
      // size the curve editor and create its off-screen buffer
      CurvePanel p;
      p = this.preview;
      
      // A 256 by 256 grid with margins gives a 267 by 267 buffer; image type 1 is TYPE_INT_RGB.
      p.gridWidth = (p.gridHeight = 256);
      p.originX = 10;
      p.extraOffset = 0;
      p.bottomOffset = 10;
      p.fillWidth = (p.gridWidth + p.originX + 1);
      p.fillHeight = (p.gridHeight + 1 + p.bottomOffset);
      p.image = new java.awt.image.BufferedImage(p.fillWidth, p.fillHeight, 1);
      if (p.image != null) {
        p.graphics = p.image.getGraphics();
        
        p.graphics2d = ((java.awt.Graphics2D) p.graphics);
        
        // The panel handles its own mouse events for dragging curve points, and is sized to match
        // its buffer.
        p.addMouseListener(p);
        p.addMouseMotionListener(p);
        p.setSize(p.fillWidth, p.fillHeight);
      }
      

      this.preview.drawGrid();
      this.preview.redraw();
      
      this.preview.setLocation(0, 0);
      
      // The buttons sit 10 pixels below the curve (y 277), and the preset combo 35 pixels lower (y
      // 312).
      this.resetButton.setLocation(145, this.preview.getHeight() + 10);
      this.saveAsButton.setLocation(20, this.preview.getHeight() + 10);
      this.savePresetCombo.setLocation(20, this.saveAsButton.getY() + 35);
      
      this.advancedPanel.add(this.resetButton);
      this.advancedPanel.add(this.saveAsButton);
      this.advancedPanel.add(this.savePresetCombo);
      
      this.advancedPanel.add(this.preview);
      
      contentPane.add(this.advancedPanel);
      
      contentPane.add(this.advancedButton);
      contentPane.add(this.gammaCombo);
      contentPane.add(this.gammaLabel);
    }
    
    if (advancedEnabled)
      this.gammaCombo.setSelectedIndex(this.gammaIndex);
    // This must come last: presets 0..4 overwrite the quality, tolerance and grayscale controls,
    // so those values from the settings are replaced. For example, index 2 sets quality 60 and
    // tolerance 16.
    this.networkCombo.setSelectedIndex(this.networkIndex);
  }
  
  private int result = 0;
  
  /**
   * Records the result, commits or abandons the curve, resets the preview target in both cases,
   * then hides and disposes the dialog.
   */
  private void finish(int result) {
    this.result = result;
    if (result == 1) {
      boolean equal = true;
      if (this.videoTarget != null) {
        // On OK the curve's control points are compared cell by cell with the table of the
        // selected preset before they are sent with setGrid.
        this.videoTarget.setRemoteFlag(true);
        CurvePanel p = this.preview;
        int[][] m = p.curve.getControlPoints(0);
        for (int i1 = 0; i1 < m.length; i1++)
          for (int i2 = 0; i2 < m[0].length; i2++) {
            if (m[i1][i2] != gammaTables[this.gammaIndex][i1][i2])
              equal = false;
          }
        // an edited curve is stored in the last slot ("User Set")
        if (!equal) {
          for (int i1 = 0; i1 < m.length; i1++)
            for (int i2 = 0; i2 < m[0].length; i2++)
              gammaTables[(gammaTables.length - 1)][i1][i2] = m[i1][i2];
          this.gammaIndex = (gammaTables.length - 1);
        }
        this.videoTarget.setGrid(m);
      }
      if (this.previewTarget != null) {
        this.previewTarget.sendReset();
      }
    } else {
      // On cancel the video target only has its remote flag cleared; it is not sent a new grid
      // here.
      if (this.videoTarget != null) {
        this.videoTarget.setRemoteFlag(false);
      }
      if (this.previewTarget != null) {
        this.previewTarget.sendReset();
      }
    }
    setVisible(false);
    dispose();
  }
  



  /**
   * Lets other code reach the wait dialog opened by the latest auto-sync, or null if none has run.
   */
  public static WaitDialog getWaitDialog()
  {
    return waitDialog;
  }
  


  public static boolean wasWaitVisible()
  {
    return waitWasVisible;
  }
  

  /**
   * Asks the remote side to find the picture position, then rebases the offsets so the arrow
   * buttons continue from the result. The reply fields are read only after waitDialog.show()
   * returns.
   */
  public final void autoSync(java.awt.Dialog parentDialog)
  {
    // Stores the visibility before the wait dialog opens, so wasWaitVisible reports the state at
    // the start of the sync.
    waitWasVisible = isVisible();
    ClientApplet.sleepMillisAlt(100);
    
    RfbFrameDecoder screen;
    
    // send the two 16-bit values low byte first
    screen = this.app.screen;
    screen.cmdBuf[0] = ((byte)screen.remoteWidth);
    screen.cmdBuf[1] = ((byte)(screen.remoteWidth >>> 8));
    screen.cmdBuf[2] = ((byte)screen.remoteHeight);
    screen.cmdBuf[3] = ((byte)(screen.remoteHeight >>> 8));
    // The packet is type 32 with a 4-byte payload. For example, remoteWidth 1024 goes out as bytes
    // 0x00, 0x04. The reply count is cleared first, since the reply can come in at once.
    screen.syncReplies = 0;
    screen.sendPacket(screen.cmdBuf, 4, (byte)32);
    

    ClientApplet.sleepMillisAlt(100);
    // The wait dialog is created on every call and replaces the static reference.
    waitDialog = new WaitDialog(parentDialog, true);
    waitDialog.show();
    
    this.dirty = 0;
    // A reply is accepted only if syncReplies is nonzero, the echoed width/height equal the two values
    // sent, and the returned shifts are positive. Otherwise the screen offset is left
    // unchanged.
    if ((this.app.screen.syncReplies != 0) && (this.app.screen.syncWidth == this.app.screen.remoteWidth) && (this.app.screen.syncHeight == this.app.screen.remoteHeight) && (this.app.screen.syncShiftX > 0) && (this.app.screen.syncShiftY > 0))
    {
      this.shiftX = this.app.screen.syncShiftX;
      this.shiftY = this.app.screen.syncShiftY;
      this.app.mainFrame.contentPanel.canvas.setOffset(this.shiftX - this.offsetX, this.shiftY - this.offsetY);
    }
    

    // These are cleared whether or not the sync succeeded: the shift now counts from the position
    // reached, so the starting offset is moved by the same amount and the arrows go on from there.
    this.app.screen.shiftY = 0;
    // Example: offsetX 10 and sync shift 14 move the canvas to offset 4; then offsetX becomes -4
    // and shiftX 0, so the next left click gives 1 - (-4) = 5, one pixel further on.
    this.offsetX -= this.shiftX;
    this.shiftX = 0;
    this.app.screen.shiftX = 0;
    this.offsetY -= this.shiftY;
    this.shiftY = 0;
  }
  

  /**
   * Reads all three sliders whenever any one moves, so the preview target always gets a full set
   * of values.
   */
  protected final void applyColorSliders()
  {
    this.red = this.redSlider.getValue();
    this.green = this.greenSlider.getValue();
    this.blue = this.blueSlider.getValue();
    
    // round down to even steps
    this.red = (this.red / 2 << 1);
    this.green = (this.green / 2 << 1);
    this.blue = (this.blue / 2 << 1);
    
    if (this.previewTarget != null) {
      // Each offset is scaled by 8 before sending, so the slider range -16..16 becomes -128..128.
      this.previewTarget.sendMouse(this.red << 3, this.green << 3, this.blue << 3);
    }
  }
  

  /**
   * Makes the target the curve editor's listener as well. A non-null target also loads its current
   * grid into channel 0, and null just detaches the listener.
   */
  public final void setVideoTarget(RemoteViewPanel videoTarget)
  {
    this.videoTarget = videoTarget;
    
    CurvePanel p = this.preview;
    RemoteViewPanel t = videoTarget;
    p.listener = t;
    
    if (videoTarget != null) {
      CurvePanel p2;
      (p2 = this.preview).curve.setCurve(0, videoTarget.getGrid());
    }
  }
  

  public final void setPreviewTarget(RemoteViewPanel previewTarget)
  {
    this.previewTarget = previewTarget;
  }
  
  /**
   * Narrows each mode-curve value of channel 0 to a byte, keeping only its low 8 bits; for
   * example, 300 becomes 44.
   */
  public final byte[] getPixelData() {
    CurvePanel p;
    char[] m = (p=this.preview).curve.getModeCurve(0);
    byte[] result = new byte[m.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((byte)m[i]);
    }
    return result;
  }
  
  public final int getRefreshSeconds() {
    return this.refreshSeconds;
  }
  
  /**
   * Returns true when refresh is unsupported or disabled, or the interval is 1..99. Otherwise it
   * beeps, shows the range, and keeps the dialog open.
   */
  public final boolean validateInput() {
    if (!DeviceModel.refreshSupported) {
      return true;
    }
    
    int secondsValue;
    String refreshText = this.refreshField.getText();
    this.refreshEnabled = this.refreshBox.isSelected();
    int secondsInt = secondsValue = 0;
    if (refreshText.length() != 0) {
      try {
        // Any parsable number is stored, even when it is then rejected as out of range or refresh
        // is off. Empty or non-numeric text keeps the old interval and counts as 0, which fails
        // the range check if refresh is enabled.
        secondsInt = secondsValue = Integer.parseInt(refreshText);
        this.refreshSeconds = secondsValue;
      }
      catch (NumberFormatException localNumberFormatException) {}
    }
    if (!this.refreshEnabled) {
      return true;
    }
    if ((secondsInt >= 1) && (secondsInt <= 99)) {
      return true;
    }
    getToolkit().beep();
    javax.swing.JOptionPane.showMessageDialog(this.thisDialog, "Range: 1-99");
    return false;
  }
  
  /**
   * Static bridge so the window listener can reach the private finish method; closing counts as
   * Cancel.
   */
  static void handleWindowClosing(VideoSettingsDialog dialog, WindowEvent windowEvent) {
    dialog.finish(0);
  }
  
  /**
   * Cached Class object used to resolve the arrow image resources; it is loaded on first use.
   */
  private static Class resourceClass;
  

  /**
   * A missing class is rethrown as NoClassDefFoundError, with the original exception as its cause.
   */
  private static Class loadClass(String s1)
  {
    try {
      return Class.forName(s1);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  /**
   * These static accessors give the anonymous listeners access to private fields; each one returns
   * the named field of the given dialog.
   */
  static int getOffsetX(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.offsetX;
  }
  
  static int getOffsetY(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.offsetY;
  }
  
  static JSlider getQualitySlider(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.qualitySlider;
  }
  
  static JCheckBox getRefreshBox(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.refreshBox;
  }
  
  static JTextField getRefreshField(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.refreshField;
  }
  
  static JCheckBox getEnabledBox(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.enabledBox;
  }
  
  static JSlider getSensitivitySlider(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.sensitivitySlider;
  }
  
  static JSlider getToleranceSlider(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.toleranceSlider;
  }
  
  static JSlider getTransparencySlider(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.transparencySlider;
  }
  
  /**
   * Static bridge to finish, used by the OK (1) and Cancel (0) buttons.
   */
  static void closeDialog(VideoSettingsDialog videoSettingsDialog, int ret) {
    videoSettingsDialog.finish(ret);
  }
  
  static JButton getAdvancedButton(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.advancedButton;
  }
  
  /**
   * Presets 0..4 set quality and tolerance; 0 also ticks grayscale and 1..4 clear it. Any other
   * index keeps the current values, so inv stays -1 and grayscale is left alone.
   */
  static void applyPreset(VideoSettingsDialog videoSettingsDialog, int index) {
    int q = videoSettingsDialog.quality;
    int t = videoSettingsDialog.tolerance;
    int inv = -1;
    switch (index) {
    case 0: 
      inv = 1;
      q = 20;
      t = 32; break;
    case 1: 
      inv = 0;
      q = 40;
      t = 28; break;
    case 2: 
      inv = 0;
      q = 60;
      t = 16; break;
    case 3: 
      inv = 0;
      q = 75;
      t = 12; break;
    case 4: 
      inv = 0;
      q = 95;
      t = 4;
    }
    if (inv != -1) {
      if (inv == 1) {
        videoSettingsDialog.grayscaleBox.setSelected(true);
      } else {
        videoSettingsDialog.grayscaleBox.setSelected(false);
      }
    }
    // Setting a slider fires its change listener, which updates the quality and tolerance fields;
    // for preset 3, quality 75 puts the slider at 15.
    videoSettingsDialog.qualitySlider.setValue(q / 5);
    videoSettingsDialog.toleranceSlider.setValue(t);
  }
  
  static JCheckBox getGrayscaleBox(VideoSettingsDialog videoSettingsDialog) {
    return videoSettingsDialog.grayscaleBox;
  }
}
