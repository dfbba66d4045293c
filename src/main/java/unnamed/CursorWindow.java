/*
 * Builds a dockable control toolbar and a matching right-click popup menu for the remote-screen
 * client, and turns their clicks into local view changes or messages on the client's connection.
 * The constructor only creates the components. loadIcons must run next: it loads the images,
 * styles the buttons, builds the menu and lays out the panels. updateToolbar later rebuilds the
 * menu and the button row from the Config flags and frameStore.buttonVisible. actionPerformed is
 * the single listener for every toolbar button and popup item, and it dispatches on the action
 * command string. The methods share state through mouseSyncMode, cursorState, busy, and the
 * pointerStyle and zoomLevel values kept in applet.screen.frameStore.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Sits on the dock as a panel with three stacked strips (buttons, mode text, host text) and can
 * collapse to a logo image. It registers itself as the ActionListener of each button and popup
 * item it creates.
 */
public class CursorWindow extends unnamed.DockablePanel
  implements ActionListener
{
  /**
   * The client that owns the screen, frameStore, mainFrame, keyPad and connection. Nearly every
   * action handler reaches the remote side through it.
   */
  private ClientApplet applet;
  /**
   * Created in the constructor only when applet.clientMode is 1. The Help action uses it only in
   * that same mode, so it is null in the other modes.
   */
  HelpWindow helpFrame;
  /**
   * Action commands of the three pointer-style menu items. The index equals the pointerStyle value
   * (0 dual, 1 crosshairs, 2 single), and updateMenuSelection indexes this array with
   * pointerStyle, so pointerStyle must stay within 0..2.
   */
  final String cursorNames[] = {
    "cursor1", "cursor2", "cursor3"
  };

  /**
   * Indexed by mouseSyncMode: index 1..5 holds the action command of that mode's menu item. Index
   * 0 never gets a menu item, and updateMenuSelection skips lookup when the mode is 0.
   */
  private String syncModeNames[] = {
    "Disable", "AutomaticMS", "ManualMS", "AutomaticMac2", "LinuxMS", "IBM AIX"
  };

  /**
   * Created in loadIcons and placed at the end of the toolbar row. It stays null until then, which
   * is why repaint checks it.
   */
  public KeyLockPanel lockLeds;
  private JButton exitButton;
  private JButton grayscaleButton;
  JButton spareButton;
  private JButton settingsButton;
  private JButton screenModeButton;
  private JButton messageButton;
  private JButton ctrlAltDelButton;
  private JButton softkeyButton;
  private JButton snapshotButton;
  private JButton configButton;
  private JButton mouseButton;
  private JButton mouseSyncButton;
  private JButton zoomButton;
  private JButton autoSyncButton;
  private JButton macroButton;
  private JButton osdButton;
  private JButton speakerButton;
  private JButton macroListButton;
  private JButton virtualMediaButton;
  private JButton emptyButton;
  /**
   * The three pointer-style icons, loaded in loadIcons. updateMouseIcon picks one of them for
   * mouseButton from pointerStyle 0, 1 or 2.
   */
  private ImageIcon dualCursorIcon;
  private ImageIcon crosshairCursorIcon;
  private ImageIcon singleCursorIcon;
  /**
   * The sync-mode icons. setSyncMode shows syncOffIcon for mode 0, syncManualIcon for mode 2 and
   * syncAutoIcon for modes 1, 3, 4 and 5. The Mac, Linux and AIX icons appear only on their menu
   * items.
   */
  private ImageIcon syncOffIcon;
  private ImageIcon syncAutoIcon;
  private ImageIcon syncManualIcon;
  private ImageIcon syncMacIcon;
  private ImageIcon syncLinuxIcon;
  private ImageIcon syncAixIcon;
  /**
   * While soundOn is true the speaker button and menu item show soundMuteIcon. The SOUND action
   * swaps to soundOnIcon when soundOn becomes false.
   */
  private ImageIcon soundMuteIcon;
  private ImageIcon soundOnIcon;
  /**
   * setVirtualMediaMode shows the first icon for modes VIRTUAL_NOSUPPORT and VIRTUAL_CDBOOT and
   * the second for VIRTUAL_ISOLINUX.
   */
  private ImageIcon virtualMediaIcon;
  private ImageIcon virtualMediaIcon2;
  private javax.swing.JLabel titleLabel;
  /**
   * Receives every message passed to setStatusText, together with the title and mode labels.
   */
  StatusTextPanel statusWindow;
  /**
   * Created in the constructor and prepared by setup() in loadIcons. beginSession hands it the
   * shared SyncSession and starts it; endSession deactivates it.
   */
  private ZoomOverlay zoomOverlay;
  /**
   * Set by the constructor, so it holds the most recently constructed panel and is null before any
   * construction.
   */
  private static CursorWindow instance = null;
  public static CursorWindow getInstance()
  {
    return instance;
  }

  /**
   * Replaced by a new dialog each time Settings or auto-sync runs. The null-event branch of
   * onPopupPressed reads it, so that branch depends on one of those having run.
   */
  private VideoSettingsDialog settingsDialog;
  private Object placeholder;
  /**
   * Emptied and refilled by rebuildMenu on every updateToolbar call. The item fields below point
   * into the latest fill so that updateToolbar can remove them.
   */
  private JPopupMenu mainMenu;
  /**
   * Holds the menu built for the most recent MSCursor click. A fresh one is made each time so its
   * radio state comes from updateMenuSelection rather than earlier clicks.
   */
  private JMenu mousePointerPopup;
  private JMenu mousePointerMenu;
  private JMenu zoomMenu;
  private JMenu mouseSyncMenu;
  private JMenuItem grayscaleItem;
  private JMenuItem macroListItem;
  private JMenuItem softkeyItem;
  /**
   * Cursor made from a 1x1 ARGB image, whose pixels start fully transparent. applyCursor uses it
   * for pointerStyle 2, so the local pointer disappears over the canvas.
   */
  private Cursor blankCursor;
  /**
   * Set by setCursorState. Values 1 and 3 make applyCursor fall back to the default cursor
   * whatever pointerStyle says.
   */
  private int cursorState;
  /**
   * 0 means sync is off and disables the sync button and menu. 1..5 match the AUTO_SYNC1,
   * MANUAL_SYNC, AUTO_SYNC2, AUTO_LINUX and AUTO_AIX constants and the syncModeNames indices.
   */
  private int mouseSyncMode;
  /**
   * Recomputed in updateToolbar as 24 pixels per counted button plus 10. setExpanded and
   * keepOnScreen size and clamp the panel with it.
   */
  private int toolbarWidth;
  /**
   * 73 covers the three 24-pixel strips placed at y = 0, 24 and 48 (72 pixels) plus one.
   */
  private int toolbarHeight;
  /**
   * Starts true, matching the expanded panel that loadIcons adds, so the first setExpanded(true)
   * returns at once.
   */
  private boolean expanded;
  /**
   * Created lazily by the Macro action and then reused for later clicks.
   */
  MacroPanel  macroWindow;
  private boolean soundOn;
  private JMenuItem speakerItem;
  private JMenuItem autoSyncItem;
  /**
   * Refilled by updateToolbar with the icons of the toolbar buttons in row order. An icon is added
   * whether or not its button is visible, subject only to the Config flags and the mode argument.
   */
  java.util.Vector iconList;
  private JMenuItem virtualMediaItem;
  /**
   * The three strips stacked inside expandedPanel: buttons on top, mode text in the middle, host
   * text at the bottom.
   */
  private javax.swing.JPanel toolbarPanel;
  private javax.swing.JPanel modePanel;
  private javax.swing.JPanel ipPanel;
  private javax.swing.JLabel modeLabel;
  private javax.swing.JLabel ipLabel;
  /**
   * Exactly one of these two is the child of this panel at a time; setExpanded swaps them.
   */
  private JPanel expandedPanel;
  private JPanel collapsedPanel;
  private Border panelBorder;
  /**
   * The number of toolbar slots used to size the row. It counts visible buttons plus the exit and
   * empty entries, with a floor of 6.
   */
  private int buttonCount;
  /**
   * -1 hides the channel suffix in updateAddressText. The constructor starts it there.
   */
  int channelNumber;
  int channelCount;
  private String ipText;
  private JMenuItem snapshotItem;
  private JMenuItem configItem;
  /**
   * When true, setBackgrounded and onAutoHideChanged keep this panel at the back of the auto-hide
   * layer.
   */
  private boolean backgrounded;
  /**
   * Assigned by buildMacroPopup even when that method returns null. playSpecialMacro hides it, so
   * it must have been built first.
   */
  private BasicComboPopup macroPopup;
  /**
   * True between beginSession and endSession. While true, applyCursor shows the default cursor.
   */
  private boolean busy;
  /**
   * One of VIRTUAL_NOSUPPORT, VIRTUAL_CDBOOT or VIRTUAL_ISOLINUX. It decides what the VMEDIA
   * action does.
   */
  private int virtualMediaMode;

  /**
   * Only creates components and sets starting values. Images, layout, listeners and the menu are
   * set up later in loadIcons, which must run before any button or menu field is used.
   */
  public CursorWindow(ClientApplet applet)
  {
    new JToolBar();
    new JToolBar();
    exitButton = new JButton();
    grayscaleButton = new JButton();
    new JButton();
    spareButton = new JButton();
    new JButton();
    settingsButton = new JButton();
    new JButton();
    screenModeButton = new JButton();
    new JButton();
    messageButton = new JButton();
    new JButton();
    ctrlAltDelButton = new JButton();
    softkeyButton = new JButton();
    snapshotButton = new JButton();
    configButton = new JButton();
    mouseButton = new JButton();
    mouseSyncButton = new JButton();
    zoomButton = new JButton();
    autoSyncButton = new JButton();
    macroButton = new JButton();
    osdButton = new JButton();
    speakerButton = new JButton();
    macroListButton = new JButton();
    virtualMediaButton = new JButton();
    new JTextArea();
    new javax.swing.JLabel("");
    titleLabel = new javax.swing.JLabel("");
    // The status window is given this panel, an empty starting message and the number 4.
    statusWindow = new StatusTextPanel(this, "", 4);
    placeholder = null;
    mainMenu = new JPopupMenu();
    cursorState = 0;
    mouseSyncMode = 0;
    toolbarWidth = 0;
    toolbarHeight = 73;
    expanded = true;
    soundOn = true;
    iconList = new java.util.Vector();
    new JPanel();
    BorderFactory.createEmptyBorder(5, 5, 5, 5);
    new LineBorder(Color.red, 2);
    toolbarPanel = new JPanel();
    modePanel = new JPanel();
    ipPanel = new JPanel();
    modeLabel = new javax.swing.JLabel("Mode");
    ipLabel = new javax.swing.JLabel("IP");
    expandedPanel = new JPanel();
    collapsedPanel = new JPanel();
    panelBorder = BorderFactory.createLineBorder(Color.white);
    buttonCount = 0;
    channelNumber = -1;
    backgrounded = false;
    macroPopup = null;
    busy = false;
    // The static instance is published before helpFrame and zoomOverlay are created, so
    // getInstance already returns this object while the constructor finishes.
    instance = this;
    this.applet = applet;
    // The help window exists only in client mode 1, matching the check in the Help action.
    if(applet.clientMode == 1)
        helpFrame = new HelpWindow(applet);
    zoomOverlay = new ZoomOverlay(applet);
  }

  /**
   * Returns 1 for sides 0 and 2 and for any value outside 0..3, and returns 0 for sides 1 and 3.
   * The superclass result is ignored.
   */
  public final int acceptsSide(int side)
  {
    super.acceptsSide(side);
    short accepted = 1;
    switch(side)
    {
    default:
        break;

    case 0: // '\0'
    case 2: // '\002'
      accepted = 1;
      break;

    case 1: // '\001'
    case 3: // '\003'
      accepted = 0;
      break;
    }
    return accepted;
  }

  /**
   * Stores the host text and redraws the address label at once, so the new host and channel suffix
   * appear together.
   */
  final void setHost(String newIpText)
  {
      ipText = newIpText;
      updateAddressText();
  }

  /**
   * Builds the text of the bottom strip. The channel suffix is shown only when channelNumber is
   * not -1 and frameStore.showChannelNumber is true.
   */
  final void updateAddressText()
  {
      if(channelNumber == -1 ||
              applet.screen.frameStore.showChannelNumber == false)
      {
          ipLabel.setText(ipText);
      }
      else
      {
          // Example: ipText "srv", channelNumber 3 and channelCount 8 give "srv    C3/8". With
          // channelCount 1 the text stays "srv    C3".
          String newText = ipText +  "    C" + channelNumber;
          if(channelCount > 1)
          {
              newText += "/" + channelCount;
          }
          ipLabel.setText(newText);
      }
  }

  /**
   * Finishes setup after construction. It makes the blank cursor, lets the superclass load its
   * icons, builds the collapsed logo and every button from images under /resources/images/, then
   * builds the menu and the toolbar row. Order matters: rebuildMenu copies button icons and
   * commands, and setSyncMode and updateMouseIcon touch the menu and buttons, so all of them come
   * after the buttons are styled.
   */
  public final void loadIcons()
  {
    // One left-aligned FlowLayout (alignment 0) with a horizontal gap of 2 and a vertical gap of
    // 1. It is later shared by the mode, host and toolbar strips.
    FlowLayout flowlayout = new FlowLayout(0);
    flowlayout.setHgap(2);
    flowlayout.setVgap(1);
    BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Cursor c = Toolkit.getDefaultToolkit().createCustomCursor(
                bi,
                new Point(0,0),
                "");
    blankCursor = c;
    super.loadIcons();

    // No layout manager: updateToolbar and setExpanded place the child panels with explicit bounds
    // and sizes.
    setLayout(null);
    toolbarPanel.setBackground(Color.white);
    toolbarPanel.setLayout(new BoxLayout(toolbarPanel, 0));
    toolbarPanel.setBorder(panelBorder);

    modePanel.setBackground(Color.black);
    modePanel.setBorder(panelBorder);

    ipPanel.setBackground(Color.black);
    ipPanel.setBorder(panelBorder);

    setBorder(null);
    expandedPanel.setLayout(null);
    expandedPanel.add(toolbarPanel);
    expandedPanel.add(modePanel);
    expandedPanel.add(ipPanel);
    add(expandedPanel);

    // Each image is resolved with Class.getResource relative to the classpath root, because the
    // path starts with a slash.
    String path = "/resources/images/";
    lockLeds = new KeyLockPanel(applet);
    lockLeds.setOpaque(false);

    Class class1;
    // The class is loaded once and cached in resourceClass, and getResource resolves the image
    // paths against it.
    if(resourceClass == null)
    {
      // loadClass either returns the class or throws NoClassDefFoundError, so class1 is non-null
      // after this block.
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url = class1.getResource(path + "logo.jpg");
    Image image = Toolkit.getDefaultToolkit().getImage(url);
    ImageIcon imageicon = new ImageIcon(image);
    // The logo label is the whole collapsed view. Hovering over it expands the toolbar again.
    JLabel jlabel = new JLabel(imageicon);
    jlabel.setIconTextGap(0);
    jlabel.addMouseListener(new MouseListener() {

      public final void mouseClicked(MouseEvent mouseevent)
      {
      }

      public final void mouseEntered(MouseEvent mouseevent)
      {
          // Entering the logo calls setExpanded(true), which puts back the full toolbar and shows
          // the auto-hide panel. The other mouse events do nothing.
          setExpanded(true);
      }

      public final void mouseExited(MouseEvent mouseevent)
      {
      }

      public final void mousePressed(MouseEvent mouseevent)
      {
      }

      public final void mouseReleased(MouseEvent mouseevent)
      {
      }

      }
    );

    collapsedPanel.setLayout(null);
    collapsedPanel.add(jlabel);
    // The label and the collapsed panel take the logo image's own width and height, so the
    // collapsed panel is exactly the size of the logo.
    jlabel.setBounds(0, 0, image.getWidth(null), image.getHeight(null));
    collapsedPanel.setSize(image.getWidth(null), image.getHeight(null));

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url1 = class1.getResource(path + "tb_settings.gif");
    Image image1 = Toolkit.getDefaultToolkit().getImage(url1);
    ImageIcon imageicon1 = new ImageIcon(image1);
    // The last argument of each styleButton call is the string that actionPerformed and
    // rebuildMenu use as this button's action command, here "Settings".
    styleButton(settingsButton, imageicon1, "Video Settings", "Settings");
    settingsButton.addActionListener(this);
    // Only some buttons get a ButtonHoverListener; messageButton, screenModeButton, softkeyButton
    // and several others get an action listener alone.
    settingsButton.addMouseListener(new ButtonHoverListener(this));

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url2 = class1.getResource(path + "tb_msgboard.gif");
    Image image2 = Toolkit.getDefaultToolkit().getImage(url2);
    ImageIcon imageicon2 = new ImageIcon(image2);
    styleButton(messageButton, imageicon2, "Message Board", "MessageCenter");
    messageButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url3 = class1.getResource(path + "tb_window.gif");
    Image image3 = Toolkit.getDefaultToolkit().getImage(url3);
    ImageIcon imageicon3 = new ImageIcon(image3);
    styleButton(screenModeButton, imageicon3, "Screen Mode", "scale");
    screenModeButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url4 = class1.getResource(path + "tb_softkey.gif");
    Image image4 = Toolkit.getDefaultToolkit().getImage(url4);
    ImageIcon imageicon4 = new ImageIcon(image4);
    styleButton(softkeyButton, imageicon4, "On-screen Keyboard", "SoftkeyCmd");
    softkeyButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url5 = class1.getResource(path + "tb_kb_cad.gif");
    Image image5 = Toolkit.getDefaultToolkit().getImage(url5);
    ImageIcon imageicon5 = new ImageIcon(image5);
    // The command "CADCmd" is matched in actionPerformed by equalsIgnoreCase against "CadCmd", so
    // the difference in case does not matter.
    styleButton(ctrlAltDelButton, imageicon5, "Ctrl+Alt+Del", "CADCmd");
    ctrlAltDelButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url6 = class1.getResource(path + "tb_exit.gif");
    Image image6 = Toolkit.getDefaultToolkit().getImage(url6);
    ImageIcon imageicon6 = new ImageIcon(image6);
    styleButton(exitButton, imageicon6, "Exit", "Exit");
    exitButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url7 = class1.getResource(path + "tb_grayscale.gif");
    Image image7 = Toolkit.getDefaultToolkit().getImage(url7);
    ImageIcon imageicon7 = new ImageIcon(image7);
    styleButton(grayscaleButton, imageicon7, "Set To Grayscale", "Gray");
    grayscaleButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url8 = class1.getResource(path + "tb_snapshot.gif");
    Image image8 = Toolkit.getDefaultToolkit().getImage(url8);
    ImageIcon imageicon8 = new ImageIcon(image8);
    styleButton(snapshotButton, imageicon8, "Snapshot", "Snapshot");
    snapshotButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url9 = class1.getResource(path + "tb_config.gif");
    Image image9 = Toolkit.getDefaultToolkit().getImage(url9);
    ImageIcon imageicon9 = new ImageIcon(image9);
    styleButton(configButton, imageicon9, "Customize Control Panel", "Configuration");
    configButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url10 = class1.getResource(path + "tb_ms_cursor.gif");
    Image image10 = Toolkit.getDefaultToolkit().getImage(url10);
    // The three pointer icons come from tb_ms_cursor, tb_ms_cursor1 and tb_ms_cursor2. They feed
    // both mouseButton and the radio items in createMouseMenu.
    singleCursorIcon = new ImageIcon(image10);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url11 = class1.getResource(path + "tb_ms_cursor1.gif");
    Image image11 = Toolkit.getDefaultToolkit().getImage(url11);
    dualCursorIcon = new ImageIcon(image11);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url12 = class1.getResource(path + "tb_ms_cursor2.gif");
    Image image12 = Toolkit.getDefaultToolkit().getImage(url12);
    crosshairCursorIcon = new ImageIcon(image12);
    styleButton(mouseButton, singleCursorIcon,
      "Mouse Pointer", "MSCursor");
    mouseButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url13 = class1.getResource(path + "tb_ms_adj0.gif");
    Image image13 = Toolkit.getDefaultToolkit().getImage(url13);
    syncOffIcon = new ImageIcon(image13);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url14 = class1.getResource(path + "tb_ms_adj1.gif");
    Image image14 = Toolkit.getDefaultToolkit().getImage(url14);
    syncAutoIcon = new ImageIcon(image14);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url15 = class1.getResource(path + "tb_ms_adj2.gif");
    Image image15 = Toolkit.getDefaultToolkit().getImage(url15);
    syncManualIcon = new ImageIcon(image15);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url16 = class1.getResource(path + "tb_ms_adj3.gif");
    Image image16 = Toolkit.getDefaultToolkit().getImage(url16);
    syncMacIcon = new ImageIcon(image16);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url17 = class1.getResource(path + "tb_ms_linux.gif");
    Image image17 = Toolkit.getDefaultToolkit().getImage(url17);
    syncLinuxIcon = new ImageIcon(image17);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url106 = class1.getResource(path + "aix.gif");
    Image image106 = Toolkit.getDefaultToolkit().getImage(url106);
    syncAixIcon = new ImageIcon(image106);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url18 = class1.getResource(path + "tb_sound_mute.gif");
    Image image18 = Toolkit.getDefaultToolkit().getImage(url18);
    soundMuteIcon = new ImageIcon(image18);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url19 = class1.getResource(path + "tb_sound_on.gif");
    Image image19 = Toolkit.getDefaultToolkit().getImage(url19);
    soundOnIcon = new ImageIcon(image19);
    // mouseSyncButton starts with syncOffIcon. setSyncMode at the end of loadIcons sets the icon
    // again from mouseSyncMode.
    styleButton(mouseSyncButton, syncOffIcon,
      "Mouse Sync Mode", "AdjMouse");
    mouseSyncButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url20 = class1.getResource(path + "tb_zoom.gif");
    Image image20 = Toolkit.getDefaultToolkit().getImage(url20);
    ImageIcon imageicon10 = new ImageIcon(image20);
    styleButton(zoomButton, imageicon10, "Zoom", "Zoom");
    zoomButton.addActionListener(this);

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url21 = class1.getResource(path + "tb_autosync.gif");
    Image image21 = Toolkit.getDefaultToolkit().getImage(url21);
    ImageIcon imageicon11 = new ImageIcon(image21);
    styleButton(autoSyncButton, imageicon11, "Video Auto-Sync", "AUTO_SYNC");
    autoSyncButton.addActionListener(this);
    autoSyncButton.addMouseListener(new ButtonHoverListener(this));

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url22 = class1.getResource(path + "tb_macro.gif");
    Image image22 = Toolkit.getDefaultToolkit().getImage(url22);
    ImageIcon imageicon12 = new ImageIcon(image22);
    styleButton(macroButton, imageicon12, "Macro", "Macro");
    macroButton.addActionListener(this);
    macroButton.addMouseListener(new ButtonHoverListener(this));

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url23 = class1.getResource(path + "tb_macro_list.gif");
    Image image23 = Toolkit.getDefaultToolkit().getImage(url23);
    ImageIcon imageicon13 = new ImageIcon(image23);
    styleButton(macroListButton, imageicon13, "Macro List", "PlayMacro");
    macroListButton.addActionListener(this);
    macroListButton.addMouseListener(new ButtonHoverListener(this));

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url222 = class1.getResource(path + "tb_autosync.gif");
    Image image222 = Toolkit.getDefaultToolkit().getImage(url222);
    ImageIcon imageicon122 = new ImageIcon(image222);
    // The OSD button reuses the auto-sync image file. It is added to the toolbar only when the
    // LogoutApplet switch check passes.
    styleButton(osdButton, imageicon122, "Switch to OSD", "SWITCHOSD");
    osdButton.addActionListener(this);
    osdButton.addMouseListener(new ButtonHoverListener(this));

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url24 = class1.getResource(path + "tb_vm.gif");
    Image image24 = Toolkit.getDefaultToolkit().getImage(url24);
    ImageIcon imageicon14 = new ImageIcon(image24);
    styleButton(virtualMediaButton, imageicon14, "Virtual Media", "VMEDIA");
    virtualMediaButton.addActionListener(this);
    virtualMediaButton.addMouseListener(new ButtonHoverListener(this));
    // The virtual media mode is written directly rather than through setVirtualMediaMode, because
    // virtualMediaItem does not exist until rebuildMenu runs.
    virtualMediaIcon = imageicon14;
    virtualMediaButton.setEnabled(false);
    virtualMediaButton.setEnabled(true);
    this.virtualMediaMode = VIRTUAL_CDBOOT;

    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url254 = class1.getResource(path + "tb_vm2.gif");
    Image image254 = Toolkit.getDefaultToolkit().getImage(url254);
    virtualMediaIcon2 = new ImageIcon(image254);

    styleButton(speakerButton, soundMuteIcon,
      "Speaker", "SOUND");
    speakerButton.addActionListener(this);
    speakerButton.addMouseListener(new ButtonHoverListener(this));

    // A fresh emptyButton replaces the one from the field list; styleButton gives it an empty
    // command, which no branch of actionPerformed matches.
    emptyButton = new JButton("");
    if(resourceClass == null)
    {
      class1 = (resourceClass = loadClass("unnamed.CursorWindow"));
    } else
    {
      class1 = resourceClass;
    }
    java.net.URL url25 = class1.getResource(path + "tb_empty.gif");
    Image image25 = Toolkit.getDefaultToolkit().getImage(url25);
    ImageIcon imageicon15 = new ImageIcon(image25);
    styleButton(emptyButton, imageicon15, "", "");

    rebuildMenu();
    // The saved buttonVisible chooses the buttons from the start (DeviceSettings defaults to the
    // basic set), so a customized toolbar comes back and the Customize dialog gets every icon.
    updateToolbar(1);

    modeLabel.setForeground(java.awt.Color.yellow);
    ipLabel.setForeground(java.awt.Color.yellow);

    // The mode and host strips share the flow layout, so their labels sit at the left edge.
    modePanel.setLayout(flowlayout);
    modePanel.add(modeLabel);

    ipPanel.setLayout(flowlayout);
    ipPanel.add(ipLabel);

    toolbarPanel.setLayout(flowlayout);

    // Mouse and motion events on the two text strips go to this panel's own inherited listener
    // methods. Both strips show the move cursor (predefined cursor 13).
    modePanel.addMouseListener(this);
    ipPanel.addMouseListener(this);
    zoomOverlay.setup();
    // mouseSyncMode is still 0 here, so this disables the sync button and menu. It needs
    // mouseSyncMenu, which the rebuildMenu call above created.
    setSyncMode(mouseSyncMode);
    updateMouseIcon(applet.screen.frameStore.pointerStyle);
    modePanel.addMouseMotionListener(this);
    ipPanel.addMouseMotionListener(this);
    modePanel.setCursor(Cursor.getPredefinedCursor(13));
    ipPanel.setCursor(Cursor.getPredefinedCursor(13));
  }

  /**
   * Returns a new untitled menu holding three radio items in one ButtonGroup, ordered by
   * pointerStyle. Each item carries the cursorNames entry that actionPerformed maps back to a
   * pointerStyle. Callers set the text or show its popup themselves.
   */
  private JMenu createMouseMenu()
  {
    ButtonGroup buttongroup = new ButtonGroup();
    JMenu m = new JMenu();
    JMenuItem mi1 = new JRadioButtonMenuItem("Dual", dualCursorIcon);
    mi1.setActionCommand(cursorNames[0]);
    mi1.addActionListener(this);
    buttongroup.add(mi1);
    m.add(mi1);
    JMenuItem mi2 = new JRadioButtonMenuItem("Crosshairs", crosshairCursorIcon);
    mi2.setActionCommand(cursorNames[1]);
    mi2.addActionListener(this);
    buttongroup.add(mi2);
    m.add(mi2);
    JMenuItem mi3 = new JRadioButtonMenuItem("Single", singleCursorIcon);
    mi3.setActionCommand(cursorNames[2]);
    mi3.addActionListener(this);
    buttongroup.add(mi3);
    m.add(mi3);
    return m;
  }

  /**
   * Returns a new Zoom menu of five radio items in one ButtonGroup. actionPerformed maps their
   * commands to zoomLevel 1..5. The icon is copied from zoomButton, so this must run after
   * loadIcons has styled that button.
   */
  private JMenu createZoomMenu()
  {
    ButtonGroup buttongroup = new ButtonGroup();
    JMenu m = new JMenu("Zoom");
    m.setIcon(zoomButton.getIcon());
    JMenuItem mi100 = new JRadioButtonMenuItem("100%");
    mi100.setActionCommand("Zoom100");
    mi100.addActionListener(this);
    m.add(mi100);
    buttongroup.add(mi100);
    JMenuItem mi75 = new JRadioButtonMenuItem("75%");
    mi75.setActionCommand("Zoom75");
    mi75.addActionListener(this);
    m.add(mi75);
    buttongroup.add(mi75);
    JMenuItem mi50 = new JRadioButtonMenuItem("50%");
    mi50.setActionCommand("Zoom50");
    mi50.addActionListener(this);
    m.add(mi50);
    buttongroup.add(mi50);
    JMenuItem mi25 = new JRadioButtonMenuItem("25%");
    mi25.setActionCommand("Zoom25");
    mi25.addActionListener(this);
    m.add(mi25);
    buttongroup.add(mi25);
    JMenuItem mifix = new JRadioButtonMenuItem("Fix 1:1" );
    mifix.setActionCommand("Zoomfix");
    mifix.addActionListener(this);
    m.add(mifix);
    buttongroup.add(mifix);
    return m;
  }

  /**
   * Refills mainMenu in a fixed order. Each item copies its icon and action command from the
   * matching toolbar button, so the menu and the toolbar reach the same branch of actionPerformed.
   * References to the items that updateToolbar may prune are kept in fields.
   */
  private void rebuildMenu()
  {
    mainMenu.removeAll();

    JMenuItem m = new JMenuItem("Macro", macroButton.getIcon());
    m.setActionCommand(macroButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);

    m = new JMenuItem("Video Settings",settingsButton.getIcon());
    m.setActionCommand(settingsButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);

    m = new JMenuItem("Video Auto-Sync",autoSyncButton.getIcon());
    m.setActionCommand(autoSyncButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    // Kept so that updateToolbar can remove this item when its Config flag is off. The other item
    // fields assigned in this method serve the same purpose.
    autoSyncItem = m;

    m = new JMenuItem("Screen Mode", screenModeButton.getIcon());
    m.setActionCommand(screenModeButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);

    m = new JMenuItem("Snapshot",snapshotButton.getIcon());
    m.setActionCommand(snapshotButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    snapshotItem = m;

    m = new JMenuItem("Message Board", messageButton.getIcon());
    m.setActionCommand(messageButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);

    m = new JMenuItem("Ctrl+Alt+Del", ctrlAltDelButton.getIcon());
    m.setActionCommand(ctrlAltDelButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);

    m = new JMenuItem("Set To Grayscale", grayscaleButton.getIcon());
    m.setActionCommand(grayscaleButton.getActionCommand());
    m.addActionListener(this);
    grayscaleItem = m;
    mainMenu.add(m);

    m = new JMenuItem("Virtual Media", virtualMediaButton.getIcon());
    m.setActionCommand(virtualMediaButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    virtualMediaItem = m;

    zoomMenu = createZoomMenu();
    mainMenu.add(zoomMenu);

    m = new JMenuItem("On-screen Keyboard", softkeyButton.getIcon());
    m.setActionCommand(softkeyButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    softkeyItem = m;

    mousePointerMenu = createMouseMenu();
    mousePointerMenu.setText("Mouse Pointer");
    mousePointerMenu.setIcon(mouseButton.getIcon());
    mainMenu.add(mousePointerMenu);

    // The sync submenu has no Disable entry: modes 1..3 are always listed, and the Linux and AIX
    // modes only when Config flags 20 and 26 are on.
    ButtonGroup g = new ButtonGroup();
    mouseSyncMenu = new JMenu("Mouse Sync Mode");
    mouseSyncMenu.setIcon(syncOffIcon);

    JMenuItem m2 = new JRadioButtonMenuItem("Automatic", syncAutoIcon);
    m2.setActionCommand(syncModeNames[1]);
    m2.addActionListener(this);
    mouseSyncMenu.add(m2);
    g.add(m2);
    m2 = new JRadioButtonMenuItem("Manual", syncManualIcon);
    m2.setActionCommand(syncModeNames[2]);
    m2.addActionListener(this);
    mouseSyncMenu.add(m2);
    g.add(m2);
    m2 = new JRadioButtonMenuItem("Automatic for Mac 2", syncMacIcon);
    m2.setActionCommand(syncModeNames[3]);
    m2.addActionListener(this);
    mouseSyncMenu.add(m2);
    g.add(m2);

    if(Config.isEnabled(20))
    {
        m2 = new JRadioButtonMenuItem("Redhat AS 3.0", syncLinuxIcon);
        m2.setActionCommand(syncModeNames[4]);
        m2.addActionListener(this);
        mouseSyncMenu.add(m2);
        g.add(m2);
    }
    if(Config.isEnabled(26))
    {
        m2 = new JRadioButtonMenuItem("IBM AIX", syncAixIcon);
        m2.setActionCommand(syncModeNames[5]);
        m2.addActionListener(this);
        mouseSyncMenu.add(m2);
        g.add(m2);
    }

    mainMenu.add(mouseSyncMenu);

    // The speaker item always starts with soundMuteIcon. The SOUND action later updates it by
    // looking it up with findMenuItem.
    m = new JMenuItem("Speaker", soundMuteIcon);
    m.setActionCommand(speakerButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    speakerItem = m;

    m = new JMenuItem("Macro List", macroListButton.getIcon());
    m.setActionCommand(macroListButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    macroListItem = m;

    m = new JMenuItem("Customize Control Panel", configButton.getIcon());
    m.setActionCommand(configButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
    configItem = m;
    
    LogoutApplet la;
    la = LogoutApplet.getInstance();
    // The OSD entry exists only when a LogoutApplet instance is present and reports switching
    // enabled. updateToolbar applies the same check to the toolbar button.
    if(la != null && la.isSwitchEnabled())
    {
        m = new JMenuItem("Switch OSD", osdButton.getIcon());
        m.setActionCommand(osdButton.getActionCommand());
        m.addActionListener(this);
        mainMenu.add(m);
    }

    m = new JMenuItem("Exit", exitButton.getIcon());
    m.setActionCommand(exitButton.getActionCommand());
    m.addActionListener(this);
    mainMenu.add(m);
  }

  /**
   * Rebuilds the menu, removes the entries whose Config flags are off, then rebuilds the toolbar
   * row. A button is added only when its Config flag is on, its buttonVisible slot is true and,
   * for most buttons, i is 1. Finally the three strips are sized from the counted buttons.
   */
  final void updateToolbar(int i)
  {
    rebuildMenu();
    if(!Config.isEnabled(4))
    {
        mainMenu.remove(snapshotItem);
    }
    if(!Config.isEnabled(1))
    {
        mainMenu.remove(configItem);
    }
    if(!Config.isEnabled(6))
    {
        mainMenu.remove(speakerItem);
    }
    if(!Config.isEnabled(5))
    {
        mainMenu.remove(autoSyncItem);
    }
    if(!Config.isEnabled(7))
    {
        mainMenu.remove(virtualMediaItem);
    }
    if(!Config.isEnabled(16))
    {
        mainMenu.remove(macroListItem);
    }
    if(!Config.isEnabled(10))
    {
        mainMenu.remove(mouseSyncMenu);
    }
    if(!Config.isEnabled(11))
    {
        mainMenu.remove(softkeyItem);
    }
    if(!Config.isEnabled(14))
    {
        mainMenu.remove(mousePointerMenu);
    }
    if(!Config.isEnabled(13))
    {
        mainMenu.remove(grayscaleItem);
    }
    if(!Config.isEnabled(3))
    {
        mainMenu.remove(zoomMenu);
    }

    // Toolbar, icon list and counter are reset together, so repeated calls never stack duplicate
    // buttons.
    iconList.clear();
    toolbarPanel.removeAll();
    buttonCount = 0;
    // j walks frameStore.buttonVisible in row order. It advances only for buttons whose Config
    // flag is on. Example: with flag 5 off, slot 3 belongs to screenModeButton instead of
    // autoSyncButton.
    int j = 0;

    // Post-increment: this reads slot 0 and leaves j at 1 for the next button.
    if(applet.screen.frameStore.buttonVisible[j++])
    {
      buttonCount++;
      toolbarPanel.add(dockButton);
    }
    iconList.add(dockButton.getIcon());

    if(applet.screen.frameStore.buttonVisible[j++])
    {
      buttonCount++;
      toolbarPanel.add(macroButton);
    }
    iconList.add(macroButton.getIcon());

    if(applet.screen.frameStore.buttonVisible[j++])
    {
      buttonCount++;
      toolbarPanel.add(settingsButton);
    }
    iconList.add(settingsButton.getIcon());

    if(Config.isEnabled(5))
    {
        // Buttons guarded by i == 1 are added only when the caller passes 1 (both calls do).
        if(applet.screen.frameStore.buttonVisible[j++] && i == 1)
        {
          buttonCount++;
          toolbarPanel.add(autoSyncButton);
        }
    }
    if(Config.isEnabled(5))
      iconList.add(autoSyncButton.getIcon());

    if(applet.screen.frameStore.buttonVisible[j++])
    {
      buttonCount++;
      toolbarPanel.add(screenModeButton);
    }
    iconList.add(screenModeButton.getIcon());

    if (Config.isEnabled(4))
    {
        if (applet.screen.frameStore.buttonVisible[j++] && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(snapshotButton);
        }
    }
    if (Config.isEnabled(4))
    {
        iconList.add(snapshotButton.getIcon());
    }
    if(applet.screen.frameStore.buttonVisible[j++])
    {
      buttonCount++;
      toolbarPanel.add(messageButton);
    }
    iconList.add(messageButton.getIcon());

    if(applet.screen.frameStore.buttonVisible[j++])
    {
      buttonCount++;
      toolbarPanel.add(ctrlAltDelButton);
    }
    iconList.add(ctrlAltDelButton.getIcon());

    if (Config.isEnabled(13))
    {
        if (applet.screen.frameStore.buttonVisible[j++]
                && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(grayscaleButton);
        }
    }
    if (Config.isEnabled(13))
    {
        if (i == 1)
        {
            iconList.add(grayscaleButton.getIcon());
        }
    }
    if(Config.isEnabled(7))
    {
        if(applet.screen.frameStore.buttonVisible[j++] && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(virtualMediaButton);
        }
    }
    if(Config.isEnabled(7))
    {
        if(i == 1)
        {
            iconList.add(virtualMediaButton.getIcon());
        }
    }
    if(Config.isEnabled(3))
    {
        if (applet.screen.frameStore.buttonVisible[j++] && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(zoomButton);
        }
    }
    if(Config.isEnabled(3))
    {
        iconList.add(zoomButton.getIcon());
    }
    if(Config.isEnabled(11))
    {
        if (applet.screen.frameStore.buttonVisible[j++]
                && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(softkeyButton);
        }
    }
    if(Config.isEnabled(11))
    {
        iconList.add(softkeyButton.getIcon());
    }
    if(Config.isEnabled(14))
    {
        if (applet.screen.frameStore.buttonVisible[j++]
                && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(mouseButton);
        }
    }
    if(Config.isEnabled(14))
    {
        iconList.add(mouseButton.getIcon());
    }
    if(Config.isEnabled(10))
    {
        if(applet.screen.frameStore.buttonVisible[j++] &&
 i == 1)
        {
          buttonCount++;
          toolbarPanel.add(mouseSyncButton);
        }
    }
    if(Config.isEnabled(10))
        iconList.add(mouseSyncButton.getIcon());

    if(Config.isEnabled(6))
    {
        if(applet.screen.frameStore.buttonVisible[j++] && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(speakerButton);
        }
    }
    if(Config.isEnabled(6) && i == 1 )
    {
        iconList.add(speakerButton.getIcon());
    }
    if(Config.isEnabled(16))
       {
                if(applet.screen.frameStore.buttonVisible[j++] && i == 1)
                {
                    buttonCount++;
                    toolbarPanel.add(macroListButton);
                }
           }

    if(Config.isEnabled(16))
    {
        if (i == 1)
        {
            iconList.add(macroListButton.getIcon());
        }
    }

    // The config button reads slot j without advancing it, because no button after it consumes
    // buttonVisible.
    if(Config.isEnabled(1))
    {
        if (applet.screen.frameStore.buttonVisible[j] && i == 1)
        {
            buttonCount++;
            toolbarPanel.add(configButton);
        }
    }
    if (Config.isEnabled(1) && i == 1) {
        iconList.add(configButton.getIcon());
    }
    if (Config.isEnabled(1) && i == 1) {
        iconList.add(settingsButton.getIcon());
    }

    LogoutApplet la;
    la = LogoutApplet.getInstance();
    // The OSD button is not counted in buttonCount, so the computed width leaves no slot for it.
    if(la != null && la.isSwitchEnabled())
    {
        toolbarPanel.add(osdButton);
        iconList.add(settingsButton.getIcon());
    }

    // The exit and empty entries are added unconditionally and counted, so buttonCount is at least
    // 3 before the floor below.
    toolbarPanel.add(exitButton);
    buttonCount++;
    toolbarPanel.add(emptyButton);
    buttonCount++;
    toolbarPanel.add(emptyButton);
    buttonCount++;
    toolbarPanel.add(lockLeds);

    // Floor of 6 slots. Example: two visible buttons plus the 3 fixed entries make 5, raised to 6,
    // giving a width of 24 * 6 + 10 = 154.
    if(buttonCount < 6)
      buttonCount = 6;

    // Example: five visible buttons plus 3 fixed entries give 8 slots, so toolbarWidth = 24 * 8 +
    // 10 = 202 and each strip is 202 pixels wide.
    toolbarWidth = 24 * buttonCount + 10;
    toolbarPanel.setBounds(0, 0, toolbarWidth, 24);
    modePanel.setBounds(0, 24, toolbarWidth, 24);
    ipPanel.setBounds(0, 48, toolbarWidth, 24);
    expandedPanel.setBounds(0, 0, toolbarWidth, toolbarHeight);

    collapsedPanel.setLocation(0, 0);
    setSize(toolbarWidth, toolbarHeight);
    validate();
  }

  /**
   * Swaps this panel's only child between the full three-strip view and the logo, and resizes to
   * match. The early return keeps repeated calls with the same flag from redoing the swap or
   * showing the auto-hide panel again.
   */
  private void setExpanded(boolean flag)
  {
    if(expanded == flag)
      return;
    expanded = flag;
    if(flag)
    {
      removeAll();
      add(expandedPanel);
      setSize(toolbarWidth, toolbarHeight);
      // Expanding also shows the auto-hide panel, so hovering over the logo brings it back into
      // view.
      AutoHidePanel.getInstance().show();
    } else
    {
      removeAll();
      add(collapsedPanel);
      setSize(collapsedPanel.getSize());
    }
  }

  /**
   * Resizing only triggers a repaint; layout is not redone here.
   */
  public final void onResize()
  {
    repaint();
  }

  public void repaint() {
    super.repaint();
    // These checks cover calls made before loadIcons has created lockLeds and before the
    // auto-hide panel exists. The lock LEDs are repainted only while the auto-hide panel is
    // shown.
    if(lockLeds != null){
        if(AutoHidePanel.getInstance() != null){
            if(AutoHidePanel.getInstance().isShown()){
                lockLeds.repaint();
            }
        }
    }
  }

  final boolean isBackgrounded()
  {
    return backgrounded;
  }

  /**
   * Stores the flag and moves this panel to the back or the front of the auto-hide panel's layer
   * at once. onAutoHideChanged reads the same flag later.
   */
  final void setBackgrounded(boolean flag)
  {
    backgrounded = flag;
    if(backgrounded)
    {
      AutoHidePanel.getInstance().layer.moveToBack(this);
    } else
    {
      AutoHidePanel.getInstance().layer.moveToFront(this);
    }
  }

  /**
   * When backgrounded, this panel stays at the back. Otherwise, while autoHide is on and the
   * auto-hide panel is on side 4, the flag drives expand and collapse and brings the panel to the
   * front. In all other cases only the superclass reacts.
   */
  public final void onAutoHideChanged(boolean flag)
  {
    super.onAutoHideChanged(flag);
    if(backgrounded)
    {
      AutoHidePanel.getInstance().layer.moveToBack(this);
    } else
    if(applet.screen.frameStore.autoHide && AutoHidePanel.getInstance().getSide() == 4)
    {
        setExpanded(flag);
        AutoHidePanel.getInstance().layer.moveToFront(this);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
   * it as the cause, so the resource lookups in loadIcons need no try blocks.
   */
  private static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
    }
  }

  /**
   * Runs the settings dialog's auto-sync without opening the dialog itself. The dialog gets a new
   * JFrame owner and the current screen shifts, settings and applet. This is reached from the
   * AUTO_SYNC action and from a right-button press on the Settings button.
   */
  final void openSettingsDialog()
  {
    settingsDialog = new VideoSettingsDialog(new JFrame(), true, applet.screen.shiftX, applet.screen.shiftY, applet.screen.frameStore, applet);
    settingsDialog.initComponents(Config.debugMode);
    // The sync runs without showing the dialog; the owner of its wait dialog is released after it.
    JDialog waitOwner = new JDialog();
    settingsDialog.autoSync(waitOwner);
    waitOwner.dispose();
    WindowGridPanel.focusView();
  }

  final void onPopupPressed(MouseEvent mouseevent)
  {
    if(mouseevent == null)
    {
      settingsDialog.blue = 0;
      settingsDialog.red = 0;
      ((WaitDialog) null).initialize(false);
      ((WaitDialog) null).setVisible(false);
    } else
    {
      // Only a press on a JButton whose command is "Settings" with the right mouse button
      // (modifier bit 4) starts auto-sync; any other press just returns focus to the view.
      boolean flag = false;
      int i = mouseevent.getModifiers();
      Object obj = mouseevent.getSource();
      if(obj instanceof JButton && ((JButton)obj).getActionCommand().equals("Settings"))
        flag = true;
      if(flag && (i & 4) > 0)
        openSettingsDialog();
    }
    WindowGridPanel.focusView();
  }

  /**
   * Dispatches on the action command through one if-else chain. The first seven commands compare
   * case-sensitively; the rest use equalsIgnoreCase. Any command that no branch matches, including
   * the empty command of emptyButton, falls through to the PlaySpecialMacro parse. Every branch
   * ends by returning focus to the view.
   */
  public void actionPerformed(ActionEvent actionevent)
  {
    if(actionevent.getActionCommand().equals("Settings"))
    {
      // Linux is detected by either "Linux" or "linux" in os.name. On Linux the owner frame is
      // resized around the dialog and the key pad is shown and hidden afterward.
      boolean linux = System.getProperty("os.name").indexOf("Linux") >= 0 || System.getProperty("os.name").indexOf("linux") >= 0;
      applet.screen.sendStop();
      applet.screen.suppressed = true;
      Dimension dimension = null;
      JFrame jframe1;
      if(ClientWindow.getActiveFrame() != null)
      {
        jframe1 = ClientWindow.getActiveFrame();
        dimension = jframe1.getSize();
        // The owner frame's height is reduced by 2 before the dialog and increased by 2 after it.
        // The changed size is applied only on Linux, so elsewhere the frame keeps its size.
        dimension.height -= 2;
        if(linux)
          jframe1.setSize(dimension);
      } else
      {
        jframe1 = new JFrame();
      }
      DeviceSettings devicesettings = applet.screen.frameStore;
      // The dialog is modal, so setVisible(true) below blocks until the user closes it. The code
      // after it therefore reads the final values.
      settingsDialog = new VideoSettingsDialog(jframe1, true, applet.screen.shiftX, applet.screen.shiftY, devicesettings, applet);
      settingsDialog.setPreviewTarget(unnamed.WindowGridPanel.getInstance().controlView);
      if(Config.debugMode)
         settingsDialog.setVideoTarget(unnamed.WindowGridPanel.getInstance().controlView);
      settingsDialog.initComponents(Config.debugMode);
      // View labels are turned on only while the dialog is open and turned off again as soon as it
      // returns.
      unnamed.WindowGridPanel.getInstance().setViewLabels(true);
      settingsDialog.setVisible(true);
      unnamed.WindowGridPanel.getInstance().controlView.suspended = false;
      unnamed.WindowGridPanel.getInstance().setViewLabels(false);
      if(dimension != null)
      {
        dimension.height += 2;
        if(linux)
          jframe1.setSize(dimension);
      }
      // Settings are copied back only when the dialog returns 1. Any other result leaves
      // frameStore and screen untouched.
      if(settingsDialog.getResult() == 1)
      {
        devicesettings.red = settingsDialog.red;
        devicesettings.green = settingsDialog.green;
        devicesettings.blue = settingsDialog.blue;
        devicesettings.quality = settingsDialog.quality;
        devicesettings.motionEnabled = settingsDialog.motionEnabled;
        devicesettings.sensitivity = settingsDialog.sensitivity;
        devicesettings.tolerance = settingsDialog.tolerance;
        devicesettings.gammaIndex = settingsDialog.gammaIndex;
        devicesettings.networkIndex = settingsDialog.networkIndex;
        devicesettings.transparency = settingsDialog.transparency;
        devicesettings.grayscale = settingsDialog.grayscale;
        // Transparency is kept in tenths: a value of 7 gives an opacity of 0.7.
        unnamed.WindowGridPanel.getInstance().controlView.display.setOpacity((float)settingsDialog.transparency / 10F);
        devicesettings.refreshSeconds = settingsDialog.getRefreshSeconds();
        devicesettings.refreshEnabled = settingsDialog.refreshEnabled;
        devicesettings.setGammaTables(VideoSettingsDialog.gammaTables);
        applet.screen.shiftX = settingsDialog.shiftX;
        applet.screen.shiftY = settingsDialog.shiftY;
        applet.screen.dirty = settingsDialog.dirty;
        applet.screen.gammaLookup = settingsDialog.getPixelData();
      }
      // Color offsets are reapplied from frameStore even when the dialog was cancelled, so the
      // view matches the stored values. Each is shifted left by 3: red 4 becomes 32.
      unnamed.WindowGridPanel.getInstance().controlView.display.setColorOffsets(0, devicesettings.red << 3, devicesettings.green << 3, devicesettings.blue << 3);
      CurvePanel gammapanel = settingsDialog.preview;
      // The preview curve is reset to the frameStore.transparencyLevels entry selected by
      // gammaIndex.
      gammapanel.curve.setCurve(0, devicesettings.transparencyLevels[devicesettings.gammaIndex]);
      applet.screen.suppressed = false;
      applet.mainFrame.contentPanel.canvas.updateView(true);
      if(linux)
      {
        // On Linux the key pad is shown and then hidden at once.
        applet.keyPad.show();
        applet.keyPad.hide();
      }
      WindowGridPanel.focusView();
    } else
    if(actionevent.getActionCommand().equals("KeyPad"))
    {
      applet.keyPad.show();
    } else
    if(actionevent.getActionCommand().equals("CaliMouse"))
    {
      // Calibration also recenters the canvas at (0, 0) and repaints it.
      setStatusText("Start mouse synchronization");
      applet.inputHandler.calibrate();
      applet.mainFrame.contentPanel.canvas.centerView(0, 0);
      applet.mainFrame.contentPanel.canvas.repaint();
    } else
    if(actionevent.getActionCommand().equals("Exit"))
    {
      // Panels are refreshed and the stream stopped before the applet itself stops.
      applet.refreshPanels();
      applet.screen.sendStop();
      applet.stop();
    } else
    if(actionevent.getActionCommand().equals("Help"))
    {
        if(ClientApplet.getInstance().clientMode == 1)
        {
            applet.keyPad.hide();
            // Extended state 6 is MAXIMIZED_BOTH, so the help window opens maximized. In other
            // client modes the LogoutApplet shows the help instead.
            helpFrame.setExtendedState(6);
            helpFrame.setVisible(true);
        }
        else
        {
            LogoutApplet.getInstance().showHelp();
        }
    } else
    if(actionevent.getActionCommand().equals("Info"))
    {
      ((BaseDialog) null).show();
      applet.mainFrame.contentPanel.canvas.requestFocus();
    } else
    if(actionevent.getActionCommand().equals("tvwall"))
    {
      // 0xff sets both low bits, so beginSession turns on both SyncSession flags.
      beginSession(0xff);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("MessageCenter"))
    {
      KvmManager.getInstance().showOsd();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("USBConfig"))
    {
      if(Config.usbEnabled)
      {
              ((JDialog) null).setModal(false);
              ((JDialog) null).setLocationRelativeTo(ClientWindow.getActiveFrame());
              ((JDialog) null).setVisible(true);
      }
    }
    else if(actionevent.getActionCommand().equalsIgnoreCase("scale"))
    {
      ClientWindow clientwindow = ClientWindow.getInstance();
      boolean em = clientwindow.embedded;
      // Flips the client window between embedded and not embedded on each click.
      ClientWindow.getInstance().setEmbedded(!em);
    }
    else if(actionevent.getActionCommand().equalsIgnoreCase("CadCmd"))
    {
        // A synthetic KeyEvent with this panel as its source is passed to the client's keySender,
        // and focus returns to the canvas for further typing.
        KeyEvent keyevent = new KeyEvent(this, 0, 0L, 0, 2, ' ', 1);
        ClientApplet.getInstance().keySender.dispatch(2, 17920, keyevent, null);
        applet.mainFrame.contentPanel.canvas.requestFocus();
    }
    else if(actionevent.getActionCommand().equalsIgnoreCase("SoftkeyCmd"))
    {
        // The on-screen keyboard opens only outside grid mode; in grid mode the click does
        // nothing.
        if(WindowGridPanel.getInstance().isGridMode() == false){
            OnScreenKeyboard.getInstance().onShow(true);
        }
    }
    else if(actionevent.getActionCommand().equalsIgnoreCase("Gray"))
    {
      // Flips grayscale in frameStore and sends the settings at once. The settings dialog can also
      // set this flag.
      applet.screen.frameStore.grayscale = !applet.screen.frameStore.grayscale;
      applet.screen.sendSettings();
      applet.mainFrame.contentPanel.canvas.requestFocus();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Snapshot"))
    {
      // Saves frame 0 of the control view into frameStore.snapshotDir. A file separator is
      // appended unless the directory already ends with "/" or "\". The file name is the quoted
      // literal "Date=" followed by year-month-day, then ", time=" followed by hour (kk, 1 to 24),
      // minute, second and four-digit milliseconds, then "." and snapshotFormat.
      FrameBuffer frame = applet.mainFrame.contentPanel.canvas.controlView.display.getFrame(0);
      try {
          String s = applet.screen.frameStore.snapshotDir;
          if(s.endsWith("/") || s.endsWith("\\")){
          }
          else{
              s += System.getProperty("file.separator");
          }
          SimpleDateFormat sdf = new SimpleDateFormat("'Date='yyyy-MM-dd', time='kk-mm-ss-SSSS");
          s += sdf.format(new Date());
          s += "." + applet.screen.frameStore.snapshotFormat;
          File file = new File(s);
          // Only the exact string "PNG" goes through ImageIO.write. Any other format is written by
          // the first "jpg" writer with explicit compression, at quality snapshotQuality / 100, so
          // 85 gives 0.85.
          if(applet.screen.frameStore.snapshotFormat.equals("PNG") == false){
              float quality = applet.screen.frameStore.snapshotQuality / 100f;
              ImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
              param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
              param.setCompressionQuality(quality);
              // Get the writer
              ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpg").next();
              // Prepare to write the image
              ImageOutputStream ios = ImageIO.createImageOutputStream(file);
              writer.setOutput(ios);
              // Write the image
              writer.write(null, new IIOImage((BufferedImage)frame.getImage(), null, null), param);
              // Cleanup
              writer.dispose();
              ios.close();
          }
          else{
              ImageIO.write((BufferedImage)frame.getImage(), applet.screen.frameStore.snapshotFormat, file);
          }
      }
      catch (IOException e) { }
      applet.mainFrame.contentPanel.canvas.requestFocus();
    } else

    if(actionevent.getActionCommand().equalsIgnoreCase("PlayMacro"))
    {
     // The macro list pops up at the button's right edge, level with its vertical middle. Nothing
     // is shown when there are no remote hotkeys, because buildMacroPopup then returns null.
     int i = macroListButton.getX() + macroListButton.getWidth();
     int j = macroListButton.getY() + macroListButton.getHeight()/2;
      BasicComboPopup p = buildMacroPopup();
      if(p != null){
        p.show(this,i,j);
      }
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Configuration"))
    {
        // The dialog is owned by the active client frame when one exists, else by a new JFrame.
        // The toolbar and address text are rebuilt only when the dialog reports a change.
        ControlPanelDialog dialog = new ControlPanelDialog(applet);
        boolean frame1 = ClientWindow.getActiveFrame() != null;
        JFrame jframe;
        if(frame1){
            jframe = ClientWindow.getActiveFrame();
        }
        else{
            jframe =new JFrame();
        }
        dialog.showDialog(jframe);
        if(dialog.changed)
        {
          updateToolbar(1);
          updateAddressText();
        }
        applet.mainFrame.contentPanel.canvas.requestFocus();
    }
    else if(actionevent.getActionCommand().equalsIgnoreCase("MSCursor"))
    {
      // A new pointer menu is built, its radio state synced by updateMenuSelection, and it is
      // shown at the right edge of mouseButton.
      int i = mouseButton.getX() + mouseButton.getWidth();
      int j = mouseButton.getY();
      mousePointerPopup = createMouseMenu();
      JPopupMenu popupmenu = mousePointerPopup.getPopupMenu();
      updateMenuSelection(popupmenu);
      popupmenu.show(this, i, j);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(cursorNames[0]))
    {
      // The three pointer items store their index as pointerStyle, then applyCursor updates the
      // canvas cursor and the button icon.
      applet.screen.frameStore.pointerStyle = 0;
      applyCursor(applet.screen.frameStore.pointerStyle);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(cursorNames[1]))
    {
      applet.screen.frameStore.pointerStyle = 1;
      applyCursor(applet.screen.frameStore.pointerStyle);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(cursorNames[2]))
    {
      applet.screen.frameStore.pointerStyle = 2;
      applyCursor(applet.screen.frameStore.pointerStyle);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(syncModeNames[1]))
    {
      // Each sync item sends its mode to the remote side first, then updates the local button and
      // menu state through setSyncMode.
      mouseSyncMode = AUTO_SYNC1;
      sendSyncMode(mouseSyncMode);
      setSyncMode(mouseSyncMode);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(syncModeNames[2]))
    {
      mouseSyncMode = MANUAL_SYNC;
      sendSyncMode(mouseSyncMode);
      setSyncMode(mouseSyncMode);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(syncModeNames[3]))
    {
      mouseSyncMode = AUTO_SYNC2;
      sendSyncMode(mouseSyncMode);
      setSyncMode(mouseSyncMode);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(syncModeNames[4]))
    {
      mouseSyncMode = AUTO_LINUX;
      sendSyncMode(mouseSyncMode);
      setSyncMode(mouseSyncMode);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase(syncModeNames[5]))
    {
      mouseSyncMode = AUTO_AIX;
      sendSyncMode(mouseSyncMode);
      setSyncMode(mouseSyncMode);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("AdjMouse"))
    {
      // Toggles between auto and manual: modes 1 and 3 become 2 and mode 2 becomes 1. Modes 0, 4
      // and 5 stay as they are but are still sent again.
      switch(mouseSyncMode)
      {
      case 1: // '\001'
      case 3: // '\003'
        mouseSyncMode = MANUAL_SYNC;
        break;

      case 2: // '\002'
        mouseSyncMode = AUTO_SYNC1;
        break;
      }
      sendSyncMode(mouseSyncMode);
      setSyncMode(mouseSyncMode);
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Zoom"))
    {
      // The zoom menu is offered only while LayoutLock is locked; otherwise the button does
      // nothing.
      if(LayoutLock.isLocked())
      {
        int k = zoomButton.getX() + zoomButton.getWidth();
        int j1 = zoomButton.getY();
        JMenu jmenu;
        jmenu = createZoomMenu();
        JPopupMenu popupmenu1 = jmenu.getPopupMenu();
        updateMenuSelection(popupmenu1);
        popupmenu1.show(this, k, j1);
      }
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Zoom100"))
    {
      // The zoom items store levels 1 to 5 (100%, 75%, 50%, 25%, Fix 1:1), and applyZoom releases
      // the layout lock and recomputes the main frame's bounds.
      applet.screen.frameStore.zoomLevel = 1;
      applyZoom();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Zoom75"))
    {
      applet.screen.frameStore.zoomLevel = 2;
      applyZoom();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Zoom50"))
    {
      applet.screen.frameStore.zoomLevel = 3;
      applyZoom();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Zoom25"))
    {
      applet.screen.frameStore.zoomLevel = 4;
      applyZoom();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("Zoomfix"))
    {
      applet.screen.frameStore.zoomLevel = 5;
      applyZoom();
    } else
    if(actionevent.getActionCommand().equalsIgnoreCase("AUTO_SYNC"))
    {
      openSettingsDialog();
    }else if(actionevent.getActionCommand().equalsIgnoreCase("Macro")){
        // One MacroPanel is created on first use and shown again on later clicks.
        if(macroWindow == null){
            macroWindow = new MacroPanel();
        }
        macroWindow.onShow(true);
    }else if(actionevent.getActionCommand().equalsIgnoreCase("SWITCHOSD")){
    }else if(actionevent.getActionCommand().equalsIgnoreCase("VMEDIA")){
        // CDBOOT mode opens a new virtual media dialog over the active frame. ISOLINUX mode sends
        // a 12-byte message instead, and VIRTUAL_NOSUPPORT does nothing.
        if(virtualMediaMode == CursorWindow.VIRTUAL_CDBOOT)
        {
            VirtualMediaDialog d = new VirtualMediaDialog(ClientWindow.getActiveFrame());
            d.bindListeners();
            d.setLocationRelativeTo(ClientWindow.getActiveFrame());
            d.setVisible(true);
        }
        else if(virtualMediaMode == CursorWindow.VIRTUAL_ISOLINUX)
        {
            // Bytes 4 and 6 to 9 come from the receive loop's config. The rest are fixed values,
            // and the whole array goes out through writeAll.
            ByteWriter k= applet.receiveLoop;
            byte[] rp = new byte[12];
            rp[0] = 10;
            rp[1] = (byte)0;
            rp[2] = (byte)0;
            rp[3] = (byte)6;
            rp[4] = k.config.vendorId;
            rp[5] = 6;
            rp[6] = (byte)k.config.busNumber;
            rp[7] = (byte)k.config.deviceNumber;
            rp[8] = (byte)k.config.interfaceNumber;
            rp[9] = (byte)k.config.endpointNumber;
            rp[10] = (byte)0;
            rp[11] = (byte)0;
            ClientApplet.getInstance().connection.connection.writeAll(rp, rp.length);
        }
    }else if(actionevent.getActionCommand().equalsIgnoreCase("SOUND")){
        // Flips soundOn and updates the icon of both the toolbar button and the SOUND menu item.
        // The tooltip text is "Speaker" either way.
        soundOn = !soundOn;
        ImageIcon ii;
        String txt;
        if(soundOn){
            ii = soundMuteIcon;
            txt = "Speaker";
        }
        else{
            ii = soundOnIcon;
            txt = "Speaker";
        }
        JMenuItem m;
        if((m = findMenuItem(mainMenu,"SOUND")) != null){
            m.setIcon(ii);
        }
        speakerButton.setToolTipText(txt);
        speakerButton.setIcon(ii);
        // The 11-byte message carries 0 in byte 10 when sound is now on and 1 when it is off.
        // Bytes 7 to 9 keep their default value of 0.
        int on = soundOn ? 0 : 1;
        byte[] vsp = new byte[11];
        vsp[0]= 9;
        vsp[1]= 0;
        vsp[2]= 0;
        vsp[3]= 6;
        vsp[4]= 0;
        vsp[5] = 7;
        vsp[6] = 7;
        vsp[10] = (byte)on;
        ClientApplet.getInstance().connection.connection.writeAll(vsp, vsp.length);
    }
    else{
        int spi;
        // Commands of the form "<index>PlaySpecialMacro" are parsed from their prefix:
        // "3PlaySpecialMacro" sends entry 3. A prefix that is not a number makes parseInt throw
        // NumberFormatException.
        if( ( spi  = actionevent.getActionCommand().indexOf("PlaySpecialMacro")) >=0){
            int idx = Integer.parseInt(actionevent.getActionCommand().substring(0,spi));
            ShortcutSettings.getInstance().sendEntry(this,100,idx);
        }
    }
    WindowGridPanel.focusView();
  }

  /**
   * Hides the macro popup and sends the chosen remote hotkey entry. macroPopup must already exist,
   * so this is reached only through the combo listener set up in buildMacroPopup.
   */
  final void playSpecialMacro(int idx)
  {
      macroPopup.hide();
      ShortcutSettings.getInstance().sendEntry(this,100,idx);

  }

  /**
   * Builds a combo box of remote hotkey names and wraps it in a new BasicComboPopup stored in
   * macroPopup. Choosing an entry passes its index to playSpecialMacro. Returns null when there
   * are no hotkeys, though macroPopup is still replaced.
   */
  private BasicComboPopup buildMacroPopup(){
      final javax.swing.JComboBox combo;
      combo = new javax.swing.JComboBox();
      combo.removeAllItems();
      ShortcutSettings ss = ShortcutSettings.getInstance();
      java.util.Vector v = ss.getRemoteHotkeys();
      int sz = v.size();
      for(int i =0; i < sz;i++){
          Channel ke = (Channel)v.get(i);
          JMenuItem m = new JMenuItem(ke.name);
          m.setActionCommand(i + "PlaySpecialMacro");
          m.addActionListener(this);
          combo.addItem(m.getText());
      }
      // No entry starts selected, so even choosing the first name changes the selection and fires
      // the listener.
      combo.setSelectedIndex(-1);
      macroPopup = new BasicComboPopup(combo);
      combo.addActionListener(new java.awt.event.ActionListener(){
          public void actionPerformed(java.awt.event.ActionEvent e){
              try{
                  JComboBox cmb = (JComboBox) e.getSource();
                  int idx = cmb.getSelectedIndex();
                  playSpecialMacro(idx);
              }
              catch(Exception e1){
                  System.out.println(e1);
              }
          }
      });
      return sz > 0  ? macroPopup :null;
  }

  /**
   * Releasing the lock makes updateBounds lay the frame out at the new zoomLevel. It also turns
   * off the Zoom menu until the lock is set again.
   */
  private void applyZoom()
  {
    LayoutLock.release();
    applet.mainFrame.updateBounds();
  }

  /**
   * Sends the sync mode in byte 3 of a 50-byte buffer. Only bytes 0 to 5 are set, and writeFrame
   * is called with the arguments 2 and 4.
   */
  private static void sendSyncMode(int i)
  {
    byte abyte0[] = new byte[50];
    abyte0[2] = 87;
    abyte0[3] = (byte)i;
    abyte0[4] = 0;
    abyte0[5] = 0;
    abyte0[0] = 4;
    abyte0[1] = 80;
    ClientApplet.getInstance().connection.connection.writeFrame(abyte0, 2, 4);
  }

  /**
   * Stores the mode and updates the sync button's icon and enabled state and the sync submenu's
   * enabled state. mouseSyncMenu must exist, so this needs rebuildMenu to have run. A value
   * outside 0..5 changes only the stored mode.
   */
  final void setSyncMode(int i)
  {
    mouseSyncMode = i;
    switch(mouseSyncMode)
    {
    case 0: // '\0'
        mouseSyncButton.setIcon(syncOffIcon);
        mouseSyncButton.setEnabled(false);
        mouseSyncMenu.setEnabled(false);
        break;

    case 1: // '\001'
    case 3: // '\003'
    case 4: // '\004'
    case 5: // '\005'
    mouseSyncButton.setIcon(syncAutoIcon);
        mouseSyncButton.setEnabled(true);
        mouseSyncMenu.setEnabled(true);
        break;

    case 2: // '\002'
        mouseSyncButton.setIcon(syncManualIcon);
        mouseSyncButton.setEnabled(true);
        mouseSyncMenu.setEnabled(true);
        break;
    }
  }

  /**
   * Bit 0 of i sets the first SyncSession flag and bit 1 the second: 2 gives (false, true) and
   * 0xff gives (true, true). busy is set before the overlay starts, so the canvas shows the
   * default cursor until endSession.
   */
  public final void beginSession(int i)
  {
    boolean flag = (i & 1) > 0;
    boolean flag1 = (i & 2) > 0;
    applet.mainFrame.fireFrameEvent(null);
    busy = true;
    SyncSession syncsession = SyncSession.getInstance();
    syncsession.setFlags(flag, flag1);
    syncWith(zoomOverlay);
    zoomOverlay.setSession(syncsession);
    zoomOverlay.start();
  }

  /**
   * Clears busy before reapplying the cursor, so the saved pointerStyle takes effect again unless
   * cursorState still forces the default.
   */
  public final void endSession()
  {
    zoomOverlay.setActive(false);
    busy = false;
    applyCursor(applet.screen.frameStore.pointerStyle);
  }

  public final void setStatusText(String s)
  {
      // The same text goes to the title, the mode strip, the title's tooltip and the status window.
      titleLabel.setText(s);
      modeLabel.setText(s);
      titleLabel.setToolTipText(s);
      statusWindow.setMessage(s);
      repaint();
  }

  /**
   * Sets the static grayscale flag on the settings dialog class and the enabled state of the
   * grayscale button and menu item together. grayscaleItem exists only after loadIcons.
   */
  public final void setControlsEnabled(boolean flag)
  {
    VideoSettingsDialog.grayscaleAvailable = flag;
    grayscaleButton.setEnabled(flag);
    grayscaleItem.setEnabled(flag);
  }

  /**
   * Searches depth-first, descending into the popup of each JMenu, and returns the first item
   * whose action command matches cmd ignoring case, or null. Each child is cast to JMenuItem,
   * which holds for the menus built here because they contain only menu items.
   */
  private JMenuItem findMenuItem(JComponent j,String cmd)
  {
      int sz = j.getComponentCount();
      for(int i =0; i < sz; i++){
          JMenuItem c = (JMenuItem)j.getComponent(i);
          if(cmd.equalsIgnoreCase(c.getActionCommand())){
              return c;
          }
          else{
              if(c instanceof JMenu){
                  JComponent jc = ((JMenu)c).getPopupMenu();
                  JMenuItem mi;
                  if((mi = findMenuItem(jc, cmd)) != null){
                      return mi;
                  }
              }
          }
      }
      return null;
  }

  /**
   * Brings the radio items under parent in line with the current state: the pointer item for
   * pointerStyle, the sync item when mouseSyncMode is above 0, and the zoom item for zoomLevel.
   * All zoom items are cleared first, so a level outside 1..5 leaves none selected.
   */
  private void updateMenuSelection(JComponent parent)
  {
    JMenuItem jmenuitem = findMenuItem(parent,cursorNames[applet.screen.frameStore.pointerStyle]);
    if(jmenuitem != null)
        jmenuitem.setSelected(true);
    if(mouseSyncMode > 0)
    {
        jmenuitem = findMenuItem(parent,syncModeNames[mouseSyncMode]);
        if(jmenuitem != null)
            jmenuitem.setSelected(true);
    }
    JMenuItem item_100 = findMenuItem(parent,"Zoom100");
    if(item_100 != null)
        item_100.setSelected(false);
    JMenuItem item_75 = findMenuItem(parent,"Zoom75");
    if(item_75 != null)
        item_75.setSelected(false);
    JMenuItem item_50 = findMenuItem(parent,"Zoom50");
    if(item_50 != null)
        item_50.setSelected(false);
    JMenuItem item_25 = findMenuItem(parent,"Zoom25");
    if(item_25 != null)
        item_25.setSelected(false);
    JMenuItem item_fix = findMenuItem(parent,"Zoomfix");
    if(item_fix != null)
        item_fix.setSelected(false);
    switch(applet.screen.frameStore.zoomLevel)
    {
    default:
        break;

    case 1: // '\001'
        if(item_100 != null)
            item_100.setSelected(true);
    break;

    case 2: // '\002'
        if(item_75 != null)
            item_75.setSelected(true);
        break;

    case 3: // '\003'
        if(item_50 != null)
            item_50.setSelected(true);
        break;

    case 4: // '\004'
        if(item_25 != null)
            item_25.setSelected(true);
        break;

    case 5: // '\005'
        if(item_fix != null)
            item_fix.setSelected(true);
        break;
    }
    // The Zoom submenu has no action command set, so Swing reports its text "Zoom" as the command
    // and this lookup finds it. It is enabled only while LayoutLock is locked, matching the Zoom
    // button's own check.
    jmenuitem = findMenuItem(parent,"Zoom");
    if (jmenuitem != null)
    {
        if (LayoutLock.isLocked())
            jmenuitem.setEnabled(true);
        else
            jmenuitem.setEnabled(false);
    }
  }

  /**
   * Refreshes the radio state before showing the main menu at the mouse position on the component
   * that received the event.
   */
  final void showPopupMenu(MouseEvent mouseevent)
  {
    int i = mouseevent.getX();
    int j = mouseevent.getY();
    updateMenuSelection(mainMenu);
    mainMenu.show(mouseevent.getComponent(), i, j);
  }

  /**
   * Values other than 0, 1 and 2 leave mouseButton's icon unchanged.
   */
  private void updateMouseIcon(int i)
  {
    switch(i)
    {
    case 0: // '\0'
        mouseButton.setIcon(dualCursorIcon);
        break;

    case 1: // '\001'
        mouseButton.setIcon(crosshairCursorIcon);
        break;

    case 2: // '\002'
        mouseButton.setIcon(singleCursorIcon);
        break;
    }
  }

  /**
   * Sets the canvas cursor for style i, but cursorState 1 or 3 or an active session forces style
   * 0. The button icon still follows frameStore.pointerStyle: with pointerStyle 2 and busy true,
   * the canvas shows the default cursor while the button keeps the single-cursor icon.
   */
  private void applyCursor(int i)
  {
    if(cursorState == 1 || cursorState == 3 || busy)
      i = 0;
    switch(i)
    {
    case 0: // '\0'
        applet.mainFrame.contentPanel.canvas.setCursor(Cursor.getPredefinedCursor(0));
        break;

    case 1: // '\001'
        applet.mainFrame.contentPanel.canvas.setCursor(Cursor.getPredefinedCursor(1));
        break;

    case 2: // '\002'
        applet.mainFrame.contentPanel.canvas.setCursor(blankCursor);
        break;
    }
    updateMouseIcon(applet.screen.frameStore.pointerStyle);
  }

  /**
   * Stores the state and reapplies the cursor. applyCursor makes the same cursorState check, so
   * both branches end with the default cursor for states 1 and 3.
   */
  public final void setCursorState(int i)
  {
    cursorState = i;
    if(cursorState == 1 || cursorState == 3)
    {
      applyCursor(0);
    } else
    {
      applyCursor(applet.screen.frameStore.pointerStyle);
    }
  }

  /**
   * Acts only when the auto-hide panel is on side 4. It moves the panel left or up so that its
   * right and bottom edges stay inside rectangle: x 700 with toolbarWidth 202 and width 800
   * becomes 598. The left and top edges are not checked.
   */
  public final void keepOnScreen(Rectangle rectangle)
  {
    if(AutoHidePanel.getInstance().getSide() == 4)
    {
      Point point = getLocation();
      boolean flag = false;
      if(point.x + toolbarWidth > rectangle.width)
      {
        point.x = rectangle.width - toolbarWidth;
        flag = true;
      }
      if(point.y + toolbarHeight > rectangle.height)
      {
        point.y = rectangle.height - toolbarHeight;
        flag = true;
      }
      if(flag)
        setLocation(point);
    }
  }


  /**
   * Stores the mode and updates the menu item and toolbar button together. Only VIRTUAL_ISOLINUX
   * shows the second icon. virtualMediaItem must exist, so this needs rebuildMenu to have run.
   */
  final void setVirtualMediaMode(int mode)
  {
      virtualMediaMode = mode;
      switch(virtualMediaMode){
          case VIRTUAL_NOSUPPORT:
              virtualMediaItem.setEnabled(false);
              virtualMediaItem.setIcon(virtualMediaIcon);
              virtualMediaButton.setIcon(virtualMediaIcon);
              virtualMediaButton.setEnabled(false);
              break;
          case VIRTUAL_CDBOOT:
              virtualMediaItem.setEnabled(true);
              virtualMediaItem.setIcon(virtualMediaIcon);
              virtualMediaButton.setIcon(virtualMediaIcon);
              virtualMediaButton.setEnabled(true);
              break;
          case VIRTUAL_ISOLINUX:
              virtualMediaItem.setEnabled(true);
              virtualMediaItem.setIcon(virtualMediaIcon2);
              virtualMediaButton.setIcon(virtualMediaIcon2);
              virtualMediaButton.setEnabled(true);
              break;
      }
  }

  // Class "constants"
  private static Class resourceClass;
  static {
    new Font("Dialog", 0, 10);
  }
  /**
   * The sync mode values match the syncModeNames indices: 1 AutomaticMS, 2 ManualMS, 3
   * AutomaticMac2, 4 LinuxMS, 5 IBM AIX.
   */
  private static final int AUTO_SYNC1 = 1;
  private static final int AUTO_SYNC2 = 3;
  private static final int MANUAL_SYNC = 2;
  private static final int AUTO_LINUX = 4;
  private static final int AUTO_AIX = 5;

  /**
   * Virtual media modes used by setVirtualMediaMode and the VMEDIA action. loadIcons starts in
   * VIRTUAL_CDBOOT.
   */
  final static int VIRTUAL_NOSUPPORT = 0;
  final static int VIRTUAL_CDBOOT = 1;
  final static int VIRTUAL_ISOLINUX = 2;
}
