/*
 * Modal dialog that asks for a username and a password, each limited to 16 characters by a
 * document filter, laid out with a GridBagLayout. OK stores 1, while Cancel or closing the window
 * stores 0; either way the dialog is then hidden and disposed. Because it is modal, the caller's
 * setVisible(true) returns after that, and it then reads getResult() and the public text fields.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

public final class LoginDialog extends JDialog
{
  private JLabel headerLabel;
  private JLabel usernameLabel;
  private JLabel passwordLabel;
  public JPasswordField passwordField;
  public JTextField usernameField;
  private JPanel buttonPanel;
  private JButton okButton;
  private JButton cancelButton;
  private int result = 0;

  public LoginDialog(Frame paramFrame, boolean paramBoolean)
  {
    // Always modal; the owner frame is passed to the superclass.
    super(paramFrame, true);
    setTitle("Login");
    final LoginDialog localLoginDialog = this;
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent paramWindowEvent) {
        LoginDialog.handleWindowClosing(localLoginDialog, paramWindowEvent);
      }
    });
    Container localContainer = getContentPane();
    GridBagLayout localGridBagLayout = new GridBagLayout();
    GridBagConstraints localGridBagConstraints = new GridBagConstraints();
    localContainer.setLayout(localGridBagLayout);

    // Value 2 is GridBagConstraints.HORIZONTAL, so components stretch across their cells. One
    // constraints object is reused, so each later block overwrites the fields it needs.
    localGridBagConstraints.fill = 2;
    this.headerLabel = new JLabel("   Please input username and password:");
    // The header gets 20 pixels of extra height and spans four columns.
    localGridBagConstraints.ipady = 20;
    localGridBagConstraints.gridwidth = 4;
    localGridBagConstraints.gridx = 0;
    localGridBagConstraints.gridy = 0;
    localGridBagLayout.setConstraints(this.headerLabel, localGridBagConstraints);
    localContainer.add(this.headerLabel);

    // Resets the header's padding so it does not carry over to the rows below.
    localGridBagConstraints.ipadx = 0;
    localGridBagConstraints.ipady = 0;
    this.usernameLabel = new JLabel("   Username:  ");
    localGridBagConstraints.gridwidth = 1;
    localGridBagConstraints.gridx = 0;
    localGridBagConstraints.gridy = 1;
    localGridBagLayout.setConstraints(this.usernameLabel, localGridBagConstraints);
    localContainer.add(this.usernameLabel);
    this.usernameField = new JTextField();
    ((AbstractDocument)this.usernameField.getDocument()).setDocumentFilter(new MaxLengthFilter(16));
    localGridBagConstraints.gridwidth = 1;
    localGridBagConstraints.gridx = 1;
    localGridBagConstraints.gridy = 1;
    localGridBagLayout.setConstraints(this.usernameField, localGridBagConstraints);
    localContainer.add(this.usernameField);

    this.passwordLabel = new JLabel("   Password:  ");
    localGridBagConstraints.gridwidth = 1;
    localGridBagConstraints.gridx = 0;
    localGridBagConstraints.gridy = 2;
    localGridBagLayout.setConstraints(this.passwordLabel, localGridBagConstraints);
    localContainer.add(this.passwordLabel);
    this.passwordField = new JPasswordField();
    ((AbstractDocument)this.passwordField.getDocument()).setDocumentFilter(new MaxLengthFilter(16));
    localGridBagConstraints.gridwidth = 1;
    localGridBagConstraints.gridx = 1;
    localGridBagConstraints.gridy = 2;
    localGridBagLayout.setConstraints(this.passwordField, localGridBagConstraints);
    localContainer.add(this.passwordField);

    this.okButton = new JButton("OK");
    this.cancelButton = new JButton("Cancel");
    this.buttonPanel = new JPanel();
    // Value 2 is FlowLayout.RIGHT, with 5-pixel gaps, so the buttons align to the right within
    // their panel.
    this.buttonPanel.setLayout(new FlowLayout(2, 5, 5));

    this.okButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        LoginDialog.handleOkClicked(localLoginDialog, paramActionEvent);
      }
    });
    this.buttonPanel.add(this.okButton);
    this.cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent paramActionEvent) {
        LoginDialog.handleCancelClicked(localLoginDialog, paramActionEvent);
      }
    });
    this.buttonPanel.add(this.cancelButton);
    this.buttonPanel.setSize(this.buttonPanel.getPreferredSize());
    localGridBagConstraints.gridx = 1;
    // Row 3 holds no component, so the button panel sits directly below the password row.
    localGridBagConstraints.gridy = 4;
    localGridBagLayout.setConstraints(this.buttonPanel, localGridBagConstraints);
    localContainer.add(this.buttonPanel);

    // Pressing Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(this.okButton);
    Dimension dialogSize = getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Offsets the dialog by half its size at this moment, so its centre lands on the screen
    // centre.
    setLocation((int)screenSize.getWidth() / 2 - (int)dialogSize.getWidth() / 2, (int)screenSize.getHeight() / 2 - (int)dialogSize.getHeight() / 2);

    // Sizes the dialog to the preferred sizes of its components.
    pack();
  }

  /**
   * 1 after OK, 0 after Cancel, closing the window, or before any choice is made.
   */
  public final int getResult()
  {
    return this.result;
  }

  /**
   * Stores the result before hiding, so it is already set when a modal caller resumes.
   */
  private void close(int paramInt) {
    this.result = paramInt;
    setVisible(false);
    dispose();
  }

  /**
   * The window listener and the button listeners forward to these static handlers, passing the
   * dialog captured in the constructor.
   */
  static void handleWindowClosing(LoginDialog paramLoginDialog, WindowEvent paramWindowEvent)
  {
    paramLoginDialog.close(0);
  }

  static void handleOkClicked(LoginDialog paramLoginDialog, ActionEvent paramActionEvent) {
    paramLoginDialog.close(1);
  }

  static void handleCancelClicked(LoginDialog paramLoginDialog, ActionEvent paramActionEvent) {
    paramLoginDialog.close(0);
  }
}
