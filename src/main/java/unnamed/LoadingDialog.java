/*
 * Shows a loading window with a logo, a progress bar and a Cancel button, built once on the first
 * setShown(true) and reused afterwards. A one-second Swing timer adds 5 to the bar's percent while
 * it runs; startProgress starts it, and stopProgress stops it and zeroes the bar. Both the Cancel
 * button and closing the window call cancelHandler when one is set. setShown(true) must come
 * before resetProgress, setStatusText, stopProgress or setShown(false), because frame and
 * progressBar are created there.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public final class LoadingDialog {
    JFrame frame;
    /**
     * Guards the one-time build of the frame, so repeated shows reuse it.
     */
    private boolean shown;
    ProgressBarPanel progressBar;
    /**
     * While null, Cancel and window closing do nothing.
     */
    ShutdownHook cancelHandler;
    private Timer progressTimer;
    private boolean cancelled;

    private static Class resourceClass;

    public LoadingDialog() {
        this.shown = false;
        this.cancelHandler = null;
        this.cancelled = false;
        this.shown = false;
        // Each 1000 ms tick reads the current percent and sets it 5 higher, so an uninterrupted
        // run from zero passes 100 on the twentieth tick.
        this.progressTimer = new Timer(1000, new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                ProgressBarPanel bar;
                int percent = (bar = LoadingDialog.this.progressBar).percent;
                percent += 5;
                LoadingDialog.this.progressBar.setPercent(percent);
            }
        });
    }

    public final void setShown(boolean visible) {
        if (visible) {
            if (!this.shown) {
                LoadingDialog dialog = this;
                EmptyBorder border = new EmptyBorder(5, 5, 5, 5);
                dialog.shown = true;
                IconTextLabel logo;
                (logo = new IconTextLabel(new StringBuffer().append("/resources/images/").append("slogo.jpg").toString())).setBorder(BorderFactory.createBevelBorder(1));
                dialog.frame = new JFrame("Java Client " + Config.version);
                int width = logo.getWidth();
                int height = logo.getHeight();
                JPanel progressPanel;
                (progressPanel = new JPanel()).setLayout(null);
                dialog.progressBar = new ProgressBarPanel();
                dialog.progressBar.setPercent(0);
                dialog.progressBar.setText("");
                dialog.progressBar.setBorder(new LineBorder(Color.GRAY, 2));
                // The bar is 120 pixels narrower than the logo, leaving room for the 80-wide
                // button 20 pixels to its right; with a 400-wide logo the bar spans 0 to 280 and
                // the button 300 to 380.
                dialog.progressBar.setBounds(0, 14, width - 120, 18);
                JButton cancelButton;
                (cancelButton = new JButton("Cancel")).addActionListener(new ActionListener() {
                    public final void actionPerformed(ActionEvent event) {
                        if (dialog.cancelHandler != null) {
                            dialog.cancelHandler.cancel();
                        }

                    }
                });
                cancelButton.setBounds(dialog.progressBar.getWidth() + 20, 8, 80, 25);
                progressPanel.add(dialog.progressBar);
                progressPanel.add(cancelButton);
                progressPanel.setPreferredSize(new Dimension(width, 25));
                JPanel mainPanel;
                (mainPanel = new JPanel()).setLayout(new BoxLayout(mainPanel, 1));
                mainPanel.add(logo);
                mainPanel.add(progressPanel);
                // Logo height plus 45 leaves room for the 25-high progress row and the 5-pixel
                // empty border above and below.
                mainPanel.setPreferredSize(new Dimension(width, height + 45));
                mainPanel.setBorder(border);
                dialog.frame.getContentPane().add(mainPanel);
                // The leading slash resolves the icon from the classpath root, not from this
                // class's package.
                URL iconUrl = (resourceClass == null ? (resourceClass = LoadingDialog.class) : resourceClass).getResource("/resources/images/logo.jpg");
                ImageIcon icon = new ImageIcon(iconUrl);
                dialog.frame.setIconImage(icon.getImage());
                dialog.frame.setResizable(false);
                // Closing the window, like Cancel, only calls cancelHandler (nothing when none is set).
                dialog.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                dialog.frame.addWindowListener(new WindowAdapter() {
                    public final void windowClosing(WindowEvent event) {
                        if (dialog.cancelHandler != null) {
                            dialog.cancelHandler.cancel();
                        }

                    }
                });
                // The frame is packed to the preferred sizes above before being centred on the
                // screen.
                dialog.frame.pack();
                dialog.frame.setLocationRelativeTo(null);
            }

            // Runs on every show, including ones after the first build.
            this.frame.setVisible(true);
        } else {
            // Hiding also stops the timer and zeroes the bar and its text, so the next show starts
            // from 0.
            this.stopProgress();
            this.frame.setVisible(false);
        }
    }

    public final void startProgress() {
        // Does nothing when the timer is already running.
        if (!this.progressTimer.isRunning()) {
            this.progressTimer.start();
        }

    }

    public final void stopProgress() {
        this.resetProgress();
        this.progressTimer.stop();
    }

    public final void resetProgress() {
        this.progressBar.setPercent(0);
        this.progressBar.setText("");
    }

    public final void setStatusText(String text) {
        this.progressBar.setText(text);
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
