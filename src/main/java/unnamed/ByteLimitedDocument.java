/*
 * Caps a text document's content at a byte count: each insert measures the current text plus the
 * new string, and cuts the new string to fit before it is handed to PlainDocument.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * PlainDocument subclass that enforces a maximum byte length, measured
 * in UTF-16BE when the text contains wide characters and in the
 * platform default encoding otherwise.
 */
public final class ByteLimitedDocument extends PlainDocument {

    private int maxBytes;

    public ByteLimitedDocument(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    final void setMaxBytes(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public final void insertString(int offset, String str, AttributeSet attrs)
        throws BadLocationException {
        if (str == null) return;
        String existing = getContent().getString(0, getLength());
        String combined = new StringBuffer().append(existing).append(str).toString();
        int maxLen = this.maxBytes;
        if (PixelFontRenderer.containsWideChar(combined)) {
            maxLen -= 2;
            try {
                byte[] utf16 = combined.getBytes("UTF-16BE");
                if (utf16.length > maxLen) {
                    byte[] existingBytes = existing.getBytes("UTF-16BE");
                    int existingSize = (existingBytes != null) ? existingBytes.length : 0;
                    int availableBytes = maxLen - existingSize;
                    // Cuts to whole two-byte UTF-16 units. With maxBytes 20 (18 after the cut) and
                    // 5 existing characters (10 bytes), 8 bytes remain, so 4 characters of str are
                    // kept; with no room left, none are kept.
                    str = str.substring(0, Math.max(availableBytes, 0) / 2);
                }
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            byte[] encoded = combined.getBytes();
            if (encoded != null && encoded.length > maxLen) {
                // Keeps one character of str per byte left in the default encoding, and never more
                // than str holds.
                str = str.substring(0, Math.max(0, Math.min(str.length(), maxLen - existing.getBytes().length)));
            }
        }
        super.insertString(offset, str, attrs);
    }
}
