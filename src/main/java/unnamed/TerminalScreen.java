/*
 * Renders an 80-column, 24-row text screen into an off-screen image from incoming packets, then
 * copies that image into the source panel's image and invalidates the view. The first two bytes of
 * each packet select scroll up, scroll down or cursor move; any other value is the row number for
 * a line of text followed by its attribute bytes. A 600 ms timer blinks the cursor and every cell
 * kept in the cells map. Packet handling and blinking are both synchronized on the single
 * instance, so their drawing never interleaves. setSource and setView must be called before the
 * first packet arrives.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

public final class TerminalScreen
  implements ActionListener
{
  private static int colWidth = 8;
  private static int rowHeight = 20;
  private static int cellWidth = colWidth;
  private static int cursorHeight = 6;
  private static TerminalScreen instance = null;

  /**
   * Lazily builds the single instance on first call, including its images, font and running blink
   * timer.
   */
  static TerminalScreen getInstance()
  {
    if (instance == null) {
      instance = new TerminalScreen();

      // cursorImage is an 8×6 bar filled with the foreground colour. cursorImageOn is the same
      // size filled with the background colour and is used to erase or invert the bar.
      instance.cursorImage = new BufferedImage(cellWidth, cursorHeight, BufferedImage.TYPE_INT_RGB);
      instance.cursorImageOn = new BufferedImage(cellWidth, cursorHeight, BufferedImage.TYPE_INT_RGB);

      // 640×480 holds exactly 80 columns of 8 pixels by 24 rows of 20 pixels.
      instance.backBuffer = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
      instance.graphics = instance.backBuffer.createGraphics();

      instance.graphics.setFont(instance.font);

      Graphics2D graphics2D = instance.cursorImage.createGraphics();
      graphics2D.setColor(instance.foreground);
      graphics2D.fillRect(0, 0, cellWidth, cursorHeight);
      graphics2D.dispose();

      graphics2D = instance.cursorImageOn.createGraphics();
      graphics2D.setColor(instance.background);
      graphics2D.fillRect(0, 0, cellWidth, cursorHeight);
      graphics2D.dispose();

      // -1 in both marks that no cursor is shown.
      instance.cursorRow = -1;
      instance.cursorCol = -1;
      instance.blinkTimer = new Timer(600, instance);
      instance.blinkTimer.start();
      instance.blinkState = false;

      instance.widthPx = 0;
      instance.heightPx = 0;
      instance.cells.clear();
      // Each row gets an 80-byte attribute array, one byte per column, so later copies and lookups
      // never see null.
      for (int i = 0; i < instance.attributes.length; i++)
        instance.attributes[i] = new byte[80];
    }
    return instance;
  }

  private LayerManager view = null;

  private LookupImagePanel screenSource;

  private Graphics2D graphics = null;

  private Font font = new Font("MONOSPACED", Font.PLAIN, 13);

  private BufferedImage cursorImage;

  private BufferedImage cursorImageOn;

  private BufferedImage backBuffer;

  private int cursorCol;

  private int cursorRow;

  private Timer blinkTimer;

  private boolean blinkState;

  private int widthPx;

  private int heightPx;

  private Color[] palette = { Color.black, Color.blue, Color.green, Color.cyan, Color.red, Color.magenta, new Color(128, 64, 0), new Color(212, 208, 200), new Color(88, 88, 88), new Color(159, 159, 255), new Color(159, 255, 159), new Color(193, 255, 255), new Color(255, 159, 159), new Color(255, 193, 255), Color.yellow, Color.white };

  private Color foreground = this.palette[15];

  private Color background = this.palette[0];
  /**
   * Blinking cells in insertion order; the key packs the pixel position and the value packs the
   * attribute byte and the character.
   */
  private Map cells = new LinkedHashMap();
  private String[] lines = new String[24];
  private byte[][] attributes = new byte[24][];

  final void clear() {
    this.cursorRow = -1;
    this.cursorCol = -1;
    this.cells.clear();
    this.graphics.setColor(Color.black);
    this.graphics.fillRect(0, 0, this.widthPx, this.heightPx);
  }

  /**
   * Also stores the pixel width used for clearing, for example 80 columns gives 640.
   */
  final int columnsToWidth(int columns) {
    this.widthPx = (columns * colWidth);
    return this.widthPx;
  }

  /**
   * Adds one pixel for the bottom edge, so 24 rows gives 481.
   */
  final int rowsToHeight(int rows) {
    this.heightPx = (rows * rowHeight + 1);
    return this.heightPx;
  }

  final void setSource(LookupImagePanel source) {
    this.screenSource = source;
  }

  final void setView(LayerManager view) {
    this.view = view;
  }

  /**
   * Draws the character in inverse video: the cell is filled with the foreground colour and the
   * glyph is drawn in the background colour, with its baseline 10 pixels down.
   */
  private void drawCharCell(int x, int y, String text) {
    this.graphics.setColor(this.foreground);
    this.graphics.fillRect(x, y, colWidth, rowHeight);
    this.graphics.setColor(this.background);
    this.graphics.drawString(text, x, y + 10);
  }

  /**
   * Draws text one character at a time on an 8-pixel grid. When attributes are given, each
   * character's attribute byte decides whether the cell is recorded for blinking, drawn inverted,
   * or drawn plainly.
   */
  private void drawText(int x, int y, String text, byte[] attributes, int attributesOffset, boolean clearRow) {
    if (clearRow) {
      this.graphics.setColor(this.background);
      this.graphics.fillRect(x, y, this.widthPx, rowHeight);
    }
    int length = text.length();
    for (int i = 0; i < length; i++) {
      this.graphics.setColor(this.foreground);
      this.graphics.setBackground(this.background);
      String str = text.substring(i, i + 1);
      int key;
      if (attributes != null) {
        // key packs the pixel position, value packs the attribute byte and the character
        key = x + i * colWidth << 16 | y;
        // Highlighted cells are recorded for the blink timer and still drawn normally below; the
        // timer then toggles them.
        if ((attributes[(attributesOffset + i)] & ATTR_HIGHLIGHT) != 0) {
          int value = attributes[(attributesOffset + i)] << 24 | str.toCharArray()[0] & 0xFFFF;
          this.cells.put(new Integer(key), new Integer(value));
        } else {
          // Removing the entry stops an old highlight at this position from blinking over the new
          // character.
          this.cells.remove(new Integer(key));
          if ((attributes[(attributesOffset + i)] & ATTR_CURSOR) != 0) {
            drawCharCell(x + i * colWidth, y, str);
            continue;
          }
        }
      }
      this.graphics.drawString(str, x + i * colWidth, y + 10);
    }
  }

  final synchronized void processPacket(byte[] paramArrayOfByte, int paramInt) {
    int j;
    // The first two bytes, read big-endian, select the packet kind.
    if ((j = (paramArrayOfByte[0] & 0xFF) << 8 | paramArrayOfByte[1] & 0xFF & 0xFFFF) == 32257) {
      // scroll the screen up by the given number of rows
      int m = (paramArrayOfByte[2] & 0xFF) * rowHeight;
      int i2 = this.screenSource.getWidth();
      int n = this.screenSource.getHeight();

      // Restores the character under the cursor bar first, so the bar is not carried along with
      // the scrolled pixels.
      if ((this.cursorCol != -1) && (this.cursorRow != -1)) {
        drawCellAt(this.cursorCol, this.cursorRow);
      }

      // Shifts the back buffer up by m pixels within itself, then clears the m-pixel strip left at
      // the bottom.
      this.graphics.drawImage(this.backBuffer, 0, 0, i2, n - m, 0, m, i2, n, null);
      this.graphics.setColor(this.background);
      this.graphics.fillRect(0, n - m, this.widthPx, m);
    }
    else if (j == 32258) {
      // scroll the screen down by the given number of rows
      int k = (paramArrayOfByte[2] & 0xFF) * rowHeight;
      int i1 = this.screenSource.getWidth();
      int i = this.screenSource.getHeight();

      if ((this.cursorCol != -1) && (this.cursorRow != -1)) {
        drawCellAt(this.cursorCol, this.cursorRow);
      }

      // Copies the screen to a temporary image first, then draws it m pixels lower, so the shifted
      // rows are read from an unchanged copy; the strip left at the top is then cleared.
      BufferedImage localBufferedImage = new BufferedImage(i1 + 1, i + 1, BufferedImage.TYPE_INT_RGB);
      Graphics2D localGraphics2D = (Graphics2D)localBufferedImage.getGraphics();
      localGraphics2D.drawImage(this.backBuffer, 0, 0, i1, i, 0, 0, i1, i, null);
      localGraphics2D = (Graphics2D)this.graphics.create();
      localGraphics2D.drawImage(localBufferedImage, 0, k, i1, i, 0, 0, i1, i - k, null);

      localGraphics2D.setColor(this.background);
      localGraphics2D.fillRect(0, 0, this.widthPx, k);
      localGraphics2D.dispose();
    }
    else if (j == 32256) {
      // cursor position
      if ((this.cursorCol != -1) && (this.cursorRow != -1)) {
        drawCellAt(this.cursorCol, this.cursorRow);
      }
      // Column is byte 2 and row is byte 3; a position outside 80×24, or on a row that has not
      // been received yet, hides the cursor.
      int col = paramArrayOfByte[2] & 0xFF;
      int row = paramArrayOfByte[3] & 0xFF;
      if ((row < this.lines.length) && (col < 80) && (this.lines[row] != null) && (this.attributes[row] != null)) {
        this.cursorCol = col;
        this.cursorRow = row;
      } else {
        this.cursorCol = -1;
        this.cursorRow = -1;
      }
    }
    else {
      // text of one row followed by its attribute bytes
      if (paramInt < 2) {
        return;
      }
      if ((j < 0) || (j >= this.lines.length) || (paramInt > paramArrayOfByte.length)) {
        return;
      }
      try {
        // The payload after the 2-byte header is split in half: text first, then the attributes.
        // For example, length 162 gives 80 characters at bytes 2–81 and 80 attribute bytes at
        // 82–161.
        int i3 = (paramInt - 2) / 2;
        String str = new String(paramArrayOfByte, 2, i3, "ISO-8859-1");
        StringBuffer localStringBuffer = new StringBuffer(80);
        localStringBuffer.append(str);
        int i4 = str.length();
        // Padding to 80 columns lets drawCellAt take a one-character substring at any column below
        // 80.
        while (i4 < 80) {
          localStringBuffer.append(" ");
          i4++;
        }
        this.lines[j] = localStringBuffer.toString();
        int attrCount = Math.min(80, paramInt - (i3 + 2));
        if (attrCount > 0) {
          System.arraycopy(paramArrayOfByte, i3 + 2, this.attributes[j], 0, attrCount);
        }
        // Draws the unpadded text after clearing the whole row, so the rest of the row ends up
        // blank.
        drawText(0, j * rowHeight, str, paramArrayOfByte, i3 + 2, true);
      } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      }
    }
    Graphics2D localGraphics2D1 = ((BufferedImage)this.screenSource.getImage()).createGraphics();
    // A source panel narrower than the text width gets a down-scaled copy on both axes; for
    // example, 320 against 640 uses a factor of 0.5.
    if (this.screenSource.getWidth() < this.widthPx) {
      localGraphics2D1.scale((float)this.screenSource.getWidth() / this.widthPx, (float)this.screenSource.getHeight() / this.heightPx);
    }
    paintTo(localGraphics2D1, 0, 0, this.screenSource.getWidth(), this.screenSource.getHeight());
    localGraphics2D1.dispose();
  }

  /**
   * Always draws the whole back buffer at the origin, then marks width×height of the view for
   * repaint.
   */
  private void paintTo(Graphics2D g, int x, int y, int width, int height) {
    g.drawImage(this.backBuffer, 0, 0, null);
    this.view.invalidateArea(0, 0, width, height);
  }

  /**
   * Covers the cursor bar with the background-filled image, then redraws the character beneath it.
   * Highlighted characters are left for the blink loop, and characters with the cursor attribute
   * are redrawn inverted.
   */
  private void drawCellAt(int col, int row) {
    this.graphics.drawImage(this.cursorImageOn, col * colWidth, row * rowHeight + 10, null);
    String str = this.lines[row].substring(col, col + 1);
    if ((this.attributes[row][col] & ATTR_HIGHLIGHT) == 0) {
      drawText(col * colWidth, row * rowHeight, str, null, 0, false);
    }
    if ((this.attributes[row][col] & ATTR_CURSOR) != 0)
      drawCharCell(col * colWidth, row * rowHeight, str);
  }

  /**
   * Alternates each tick. In one phase the cell under the cursor is restored and every recorded
   * cell's character is drawn; in the other, the cursor bar is drawn and the recorded cells are
   * blanked. The screen is copied out only if a cursor or a cell was drawn.
   */
  public final synchronized void actionPerformed(ActionEvent paramActionEvent) {
    int j = 0;
    int k;
    if ((this.cursorCol != -1) && (this.cursorRow != -1)) {
      if (!this.blinkState) {
        drawCellAt(this.cursorCol, this.cursorRow);
      } else {
        BufferedImage localBufferedImage = this.cursorImage;
        // Over an inverted cell the background-coloured bar is used, so the bar contrasts with the
        // foreground fill.
        if ((this.attributes[this.cursorRow][this.cursorCol] & ATTR_CURSOR) != 0)
          localBufferedImage = this.cursorImageOn;

        this.graphics.drawImage(localBufferedImage, this.cursorCol * colWidth, this.cursorRow * rowHeight + 10, null);
      }
      j = 1;
    }
    k = this.cells.size();
    Iterator localIterator = this.cells.entrySet().iterator();
    Integer localInteger1;
    Integer localInteger2;
    while (k-- > 0) {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      localInteger1 = (Integer)localEntry.getKey();
      localInteger2 = (Integer)localEntry.getValue();
      // The attribute byte sits in the top 8 bits of the value; its cursor bit makes the cell be
      // cleared first and then drawn in the foreground colour.
      boolean blinkState2 = (localInteger2.intValue() >> 24 & ATTR_CURSOR) != 0;
      int n = localInteger1.intValue();
      Graphics2D graphics = this.graphics;
      // Unpacks x from the high 16 bits of the key and y from the low 16 bits.
      int i2 = n >> 16;
      int m = n & 0xFFFF;
      if (this.blinkState) {
        graphics.setColor(this.background);
        graphics.setBackground(this.background);
        graphics.fillRect(i2, m, colWidth, rowHeight);
      } else {
        if (blinkState2) {
          graphics.setColor(this.background);
          graphics.fillRect(i2, m, colWidth, rowHeight);
        }
        int i3 = localInteger2.intValue();
        graphics.setColor(this.foreground);
        graphics.setBackground(this.background);
        byte[] arrayOfByte = new byte[1];
        // Only the low byte of the stored character is redrawn, decoded with the platform's
        // default charset.
        arrayOfByte[0] = (byte)i3;
        graphics.drawString(new String(arrayOfByte), i2, m + 10);
      }
      j = 1;
    }
    if (j != 0) {
      Graphics2D localGraphics2D = ((BufferedImage)this.screenSource.getImage()).createGraphics();
      paintTo(localGraphics2D, 0, 0, this.screenSource.getWidth(), this.screenSource.getHeight());
      localGraphics2D.dispose();
    }
    this.blinkState = (!this.blinkState);
  }

  /**
   * Attribute bit marking a cell that blinks through the cells map.
   */
  private static int ATTR_HIGHLIGHT = 32;

  /**
   * Attribute bit marking a cell drawn in inverse video, and the cell whose cursor bar is drawn in
   * the background colour.
   */
  private static int ATTR_CURSOR = 128;
}
