/*
 * Document filter that rejects any insert or replace that would leave the document longer than a
 * fixed limit.
 */
package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class MaxLengthFilter extends DocumentFilter {
  private int maxLength;

  public MaxLengthFilter(int maxLen) {
    this.maxLength = maxLen;
  }

  public final void insertString(DocumentFilter.FilterBypass filterbypass, int offset, String str, AttributeSet attributeset) throws BadLocationException {
    replace(filterbypass, offset, 0, str, attributeset);
  }

  public final void replace(DocumentFilter.FilterBypass filterbypass, int offset, int length, String str, AttributeSet attributeset) throws BadLocationException {
    int len;

    // The length after the edit is the current length minus the replaced span plus the inserted
    // text. With limit 10 and length 8, replacing 2 characters with 5 gives 11, so the exception
    // is thrown and the document is unchanged.
    if((len = filterbypass.getDocument().getLength() - length + (str == null ? 0 : str.length())) <= this.maxLength) {
      filterbypass.replace(offset, length, str, attributeset);
    }
    else {
      throw new BadLocationException("New characters exceeds max size of document", offset);
    }
  }
}
