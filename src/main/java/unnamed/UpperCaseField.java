/*
 * Text field whose document uppercases every inserted string and ignores inserts once five
 * characters are present.
 */
package unnamed;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public final class UpperCaseField extends JTextField {

  public UpperCaseField(String s, int i) {
    super(s, 5);
    Toolkit.getDefaultToolkit();
  }

  protected final Document createDefaultModel() {
    return new UpperCaseDocument();
  }

  protected final class UpperCaseDocument extends PlainDocument {
    public final void insertString(int i, String s, AttributeSet attributeset) {
      int j;
      // The limit is checked before inserting, counting only the characters already present.
      if((j = getLength()) >= 5) {
        return;
      }

      try {
        super.insertString(i, s.toUpperCase(), attributeset);
      }
      catch(BadLocationException e) {
        // A bad offset drops the insert without passing the exception on.
        return;
      }
    }

  }

}
