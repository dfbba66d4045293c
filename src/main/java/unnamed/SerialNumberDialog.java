package unnamed;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal dialog that reads a serial number as four fields. Because it is modal, setVisible(true)
 * blocks until OK or Cancel, and then result and serialNumber can be read.
 */
public final class SerialNumberDialog extends JDialog
{

    /** serial number field 1 */
    private UpperCaseField serialPart1;

    /** serial number field 2 */
    private UpperCaseField serialPart2;

    /** serial number field 3 */
    private UpperCaseField serialPart3;

    /** serial number field 4 */
    private UpperCaseField serialPart4;

    /** separator 1 */
    private JLabel dashLabel1;

    /** separator 2 */
    private JLabel dashLabel2;

    /** separator 3 */
    private JLabel dashLabel3;

    /** OK button */
    private JButton okButton;

    /** cancel button */
    private JButton cancelButton;

    /** result of the input, 1 for OK and 0 for cancel */
    public int result;

    /** serial number retrieved */
    public String serialNumber;

    /** Constructor with no arguments */
    public SerialNumberDialog()
    {
        // make the dialog modal
        super((Frame) null, true);

        // setup dialog
        setTitle("Serial Number:");

        // closing the window leaves the result unchanged
        addWindowListener(new WindowAdapter()
        {
            // JDialog's default close operation hides the window. Closing it therefore returns
            // with result still 0 and serialNumber still null, the same as Cancel.
            public void windowClosing(WindowEvent e)
            {
            }
        });

        // construct the fields and labels
        serialPart1 = new UpperCaseField("", 5);
        // The 5 passed to each field is a column width hint, not a length limit.
        dashLabel1 = new JLabel(" - ");
        serialPart2 = new UpperCaseField("", 5);
        dashLabel2 = new JLabel(" - ");
        serialPart3 = new UpperCaseField("", 5);
        dashLabel3 = new JLabel(" - ");
        serialPart4 = new UpperCaseField("", 5);

        // construct the OK button
        okButton = new JButton("   OK   ");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // compose the serial number
                result = 1;
                // The parts are joined without dashes. For example, four 5-character parts give a
                // 20-character serial number.
                serialNumber = serialPart1.getText() + serialPart2.getText() + serialPart3.getText()
                        + serialPart4.getText();

                // keep all upper case
                serialNumber = serialNumber.toUpperCase();

                // hide the dialog
                setVisible(false);
                dispose();
            }
        });

        // construct the cancel button
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // hide the dialog
                result = 0;
                setVisible(false);
                dispose();
            }
        });

        // setup dimension and position
        setBounds(new Rectangle(200, 200, 440, 150));

        // prepare to add components, disable the layout manager
        Container contentPane = getContentPane();
        // Without a layout manager, each component needs the explicit bounds set below. Fields are
        // 70 px wide with 30 px between them for the dashes, ending at x = 400 inside the 440 px
        // dialog.
        contentPane.setLayout(null);

        // setup components
        serialPart1.setBounds(30, 20, 70, 30);
        dashLabel1.setBounds(105, 20, 20, 30);
        serialPart2.setBounds(130, 20, 70, 30);
        dashLabel2.setBounds(205, 20, 20, 30);
        serialPart3.setBounds(230, 20, 70, 30);
        dashLabel3.setBounds(305, 20, 20, 30);
        serialPart4.setBounds(330, 20, 70, 30);
        okButton.setBounds(130, 70, 80, 30);
        cancelButton.setBounds(230, 70, 80, 30);

        // add them to the dialog
        contentPane.add(serialPart1);
        contentPane.add(dashLabel1);
        contentPane.add(serialPart2);
        contentPane.add(dashLabel2);
        contentPane.add(serialPart3);
        contentPane.add(dashLabel3);
        contentPane.add(serialPart4);
        contentPane.add(okButton);
        contentPane.add(cancelButton);

        // set OK as the default button
        getRootPane().setDefaultButton(okButton);
    }
}
