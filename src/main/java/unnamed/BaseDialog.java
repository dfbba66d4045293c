/*
 * Extends JDialog with no members; its static block builds a plain 10-point Dialog font on class
 * load.
 */
package unnamed;

import java.awt.Font;

import javax.swing.JDialog;

public class BaseDialog extends JDialog
{
    static {
        Font font = new Font("Dialog", 0, 10);
    }
}
