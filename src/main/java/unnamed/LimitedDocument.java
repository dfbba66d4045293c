/*
 * Plain-text document capped at maxLength characters; an oversized insert beeps and keeps only the
 * leading part that fits.
 */
package unnamed;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class LimitedDocument extends PlainDocument {

  private int maxLength = 896;

  public LimitedDocument(final int limit) {
  }

  public final void insertString(final int offs, final String str, final AttributeSet a)
    throws BadLocationException
  {
    if (getLength() + str.length() > this.maxLength) {
      Toolkit.getDefaultToolkit().beep();
      // insert only the part that still fits
      int room = maxLength - getLength();
      // With 890 characters present and 10 inserted, room is 6, so only 6 are kept. A full
      // document takes nothing.
      if (room > 0) {
        super.insertString(offs, str.substring(0, room), a);
      }
    } else {
      super.insertString(offs, str, a);
    }
  }
}
