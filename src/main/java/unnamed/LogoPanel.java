/*
 * Panel with a null layout that stacks a login form, a product logo and a footer label, placing
 * each by absolute bounds calculated from the form's preferred size. It also runs a 50 ms Swing
 * timer that animates the form's status panel as a repeating sweep. setAnimating starts and stops
 * that animation. The username and password setters fill in the form's fields.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class LogoPanel extends JPanel
  implements ActionListener
{
  LoginPanel form;
  private Timer animationTimer;
  private int step = 0;

  private int stepSize = 2;

  private int direction = 1;

  private Color colorA;

  private Color colorB;
  static Class logoPanelClass;

  LogoPanel(String paramString, ActionListener paramActionListener)
  {
    Rectangle localRectangle = new Rectangle();
    setLayout(null);

    this.form = new LoginPanel(paramString, paramActionListener);
    Dimension localDimension = this.form.getPreferredSize();
    localRectangle.x = 0;
    // The form starts 80 pixels below the top, leaving empty space above it.
    localRectangle.y = 80;
    localRectangle.width = localDimension.width;
    localRectangle.height = localDimension.height;
    add(this.form);
    this.form.setBounds(localRectangle);
    // The class literal is cached in the static field. The image is loaded from the root of the
    // classpath.
    URL localURL = (logoPanelClass == null ? (logoPanelClass = LogoPanel.class) : logoPanelClass).getResource("/resources/images/product_logo.gif");

    ImageIcon localImageIcon = new ImageIcon(localURL);
    // Centres the logo horizontally within the form's width and places it 40 pixels below the
    // form.
    localRectangle.x = ((localDimension.width - localImageIcon.getIconWidth()) / 2);
    localRectangle.y += localRectangle.height + 40;
    localRectangle.width = localImageIcon.getIconWidth();
    localRectangle.height = localImageIcon.getIconHeight();

    JLabel localJLabel1 = new JLabel();
    localJLabel1.setIcon(localImageIcon);
    add(localJLabel1);
    localJLabel1.setBounds(localRectangle);

    JLabel localJLabel2 = new JLabel();
    localRectangle.y += localRectangle.height + 10;
    localRectangle.width = 280;
    // The footer is a 280×20 label centred under the logo with a 10-pixel gap.
    localRectangle.x = ((localDimension.width - localRectangle.width) / 2);
    localRectangle.height = 20;
    add(localJLabel2);
    Font localFont = new Font("SansSerif", 0, 10);
    localJLabel2.setHorizontalAlignment(0);
    localJLabel2.setFont(localFont);
    localJLabel2.setBounds(localRectangle);
    localJLabel2.setText(DeviceModel.footerText);

    // The preferred height ends at the bottom of the footer, so the panel covers all three pieces.
    Dimension localDimension2 = new Dimension(localDimension.width, 
      localRectangle.y + localRectangle.height);
    setBorder(BorderFactory.createEmptyBorder());
    setOpaque(false);
    setPreferredSize(localDimension2);
    this.form.usernameField.requestFocusInWindow();
    // The original pair of colours is kept, so each swap uses these values rather than the
    // already-swapped ones.
    this.colorA = this.form.statusPanel.backgroundColor;
    this.colorB = this.form.statusPanel.fillColor;
    this.animationTimer = new Timer(50, this);
  }

  /**
   * Stopping also resets the bar to 0 percent; starting resumes from the current step.
   */
  final void setAnimating(boolean paramBoolean) {
    if (paramBoolean) {
      this.animationTimer.start();
    } else {
      this.animationTimer.stop();
      this.step = 0;
      this.form.statusPanel.setPercent(this.step);
    }
  }

  final void setUsername(String username) {
    this.form.usernameField.setText(username);
  }

  final void setPassword(String password) {
    this.form.passwordField.setText(password);
  }

  /**
   * Each 50 ms tick advances the bar by 2 percent. After 50 ticks (2.5 s) it reaches 100, resets
   * to 0 and reverses direction, which swaps the fill and background colours for the next sweep.
   */
  public void actionPerformed(ActionEvent paramActionEvent) {
    this.step += this.stepSize;
    if (this.step >= 100) {
      this.step = 0;
      this.direction = (-this.direction);
    }
    // swap the two colors every full sweep
    if (this.direction < 0) {
      this.form.statusPanel.fillColor = this.colorA;
      this.form.statusPanel.backgroundColor = this.colorB;
    } else {
      this.form.statusPanel.fillColor = this.colorB;
      this.form.statusPanel.backgroundColor = this.colorA;
    }
    this.form.statusPanel.setPercent(this.step);
  }

  /**
   * Wraps a failed class lookup in an unchecked error, keeping the original exception as the
   * cause.
   */
  static Class loadClass(String paramString)
  {
    try
    {
      return Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(localClassNotFoundException);
    }
  }
}
