/*
 * Swing dialog that collects settings for creating an image, mounting an image or mapping a
 * directory. It starts a MountSession on its own thread and shows the progress the session reports
 * through the listener callbacks. The shared MountSettings from Settings.getCurrent() holds the
 * mode, paths, size and counters. Mode and browse commands write these values, updateFields and
 * updateLayout redraw from them, and updateButtons checks them. The running and configVisible
 * flags are the dialog's own state, deciding button enablement and whether the config panel is
 * expanded.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog for creating, mounting or directly mapping disk images.
 */
public final class MountDialog extends JDialog implements PanelListener, ActionListener {
    /**
     * True from Start until stop(); updateButtons reads it to lock the controls during a run.
     */
    private boolean running;
    /**
     * Created on the first Start and reused by later starts.
     */
    private MountSession session;

    // whether the config panel is shown
    private boolean configVisible;

    private JLabel jLabel6;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JTextField jTextField3;
    private JTextField jTextField6;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JRadioButton jRadioButton3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JProgressBar jProgressBar1;

    /**
     * Sends an 8-byte message through the session's source: int 4 at offset 0, then int 0 at
     * offset 4. It then marks the channel stopped and closes the stream. An IOException ends those
     * steps early and is ignored, so running is still cleared and the buttons and label still
     * reset. Returns at once when no run is active.
     */
    private boolean stop() {
        if (!running)
            return true;

        MountSession sess = session;

        try {
            BufferUtil.writeInt(sess.channel.buffer, 0, 4);
            BufferUtil.writeInt(sess.channel.buffer, 4, 0);
            sess.channel.source.write(sess.channel.buffer, 2*4);

            sess.channel.stopped = true;
            if (sess.stream != null) {
                sess.stream.close();
            }
        } catch (IOException ex) {
        }

        running = false;
        updateButtons();
        jLabel6.setText("Stopped");
        return true;
    }

    // <editor-fold defaultstate="collapsed" desc=" UI: event actions ">
    /*
     * Handles the dialog's button commands.
     */
    public final void actionPerformed(ActionEvent e) {
        // Commands compare case-insensitively, one per branch; the Start branch has no return, but
        // no later branch can match the same command.
        String cmd = e.getActionCommand();

        if (cmd.equalsIgnoreCase("Start")) {
            MountSettings config = Settings.getCurrent();

            // reset progress counters
            config.bytesRead = 0;
            config.counter = 0;
            // timeSpan must be replaced before the session thread starts, because onBytesRead
            // dereferences it; a fresh Span also restarts the rate measurement.
            timeSpan = new Span();

            // update display and create server/client
            jTextField1.setText("0");
            jTextField2.setText("0");

            ImageOperation params = Settings.getCurrent().operation;

            // Each mode fills the shared ImageOperation with its own method code and fields; mode
            // 0 or any other value reaches default and returns before a session or thread is
            // created.
            switch (Settings.getCurrent().mode) {
                case 1:
                    // Create
                    params.setMethod(1);
                    // Long arithmetic: 100 MB gives 104857600, and 2048 MB or more does not wrap.
                    params.setSize(Settings.getCurrent().sizeMb*1024L*1024);
                    params.setImageName(Settings.getCurrent().imagePath);
                    params.setPath(Settings.getCurrent().dirPath);
                    break;

                case 2:
                    // Mount

                    // method depends on the file extension
                    String file = Settings.getCurrent().imagePath;
                    // The test is case-insensitive and has no dot, so "disk.IMG" and "diskimg"
                    // both use method 2, while "disk.iso" uses 7.
                    if (file.toLowerCase().endsWith("img"))
                        params.setMethod(2);
                    else
                        params.setMethod(7);

                    params.setImageName(file);
                    break;

                case 3:
                    // Direct directory map
                    params.setSize(0);
                    params.setMethod(5);
                    params.setPath(Settings.getCurrent().dirPath);
                    break;

                default:
                    // no mode selected, nothing to start
                    return;
            }

            // The session and its channel are made only once; a later Start reuses both and only
            // resets owner, display and progress.
            if (session == null) {
                session = new MountSession();
            }
            MountSession sess = session;
            sess.owner = this;

            // Start/reset channel
            jLabel6.setText(("Connecting..."));
            if (sess.channel == null) {
                sess.mount = null;
                sess.socket = null;
                sess.channel = new PacketChannel();
                sess.channel.source = sess;
            }
            jLabel6.setText(("Connected"));

            // Display control
            MountSession sess2 = session;
            sess2.display = this;
            sess2.channel.progress = this;

            // Start session thread
            running = true;
            (new Thread(session)).start();

            // Called after running is set, so the run-time button states apply before any callback
            // arrives.
            updateButtons();
            jPanel1.setVisible(false);

            // Collapsing to 215 pixels and clearing configVisible match updateLayout's collapsed
            // state, so the next Config command expands the panel again.
            setSize(620, 215);
            SwingUtilities.updateComponentTreeUI(this);
            configVisible = false;
        }

        if (cmd.equalsIgnoreCase("Stop")) {
            stop();
            return;
        }

        if (cmd.equalsIgnoreCase("Config")) {
            // Toggles between the collapsed 215-pixel view and the mode-specific expanded view.
            configVisible = !configVisible;
            updateLayout();
            return;
        }

        if (cmd.equalsIgnoreCase("Close")) {
            setVisible(false);
            return;
        }

        // Mode commands only change Settings; updateLayout resizes for the new mode and
        // updateFields refreshes the text fields and buttons.
        if (cmd.equalsIgnoreCase("NewImg")) {
            Settings.getCurrent().mode = 1;
            updateLayout();
            updateFields();
            return;
        }
        if (cmd.equalsIgnoreCase("MountImg")) {
            Settings.getCurrent().mode = 2;
            updateLayout();
            updateFields();
            return;
        }
        if (cmd.equalsIgnoreCase("DirectMap")) {
            Settings.getCurrent().mode = 3;
            updateLayout();
            updateFields();
            return;
        }

        if (cmd.equalsIgnoreCase("ImgFileBrowse")) {
            JFileChooser fc = new JFileChooser();

            String imageFile;
            // Mode 2 needs an existing file, so it opens an Open dialog; other modes use a Save
            // dialog, where the name may not exist yet.
            if (Settings.getCurrent().mode == 2) {
                // choose existing image
                int returnVal = fc.showOpenDialog(MountDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    applyImagePath(fc.getSelectedFile().getPath());
                }
            } else {
                // choose new image
                int returnVal = fc.showSaveDialog(MountDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File imagePath = fc.getSelectedFile();
                    // An existing file keeps its chosen name; only a new name gains ".img", so
                    // "disk" becomes "disk.img" while "disk.IMG" is kept. Answering No to the
                    // overwrite prompt leaves the setting unchanged.
                    imageFile = fc.getSelectedFile().getPath();

                    // Ask for overwrite existing file
                    if (imagePath.exists()) {
                        int n = JOptionPane.showConfirmDialog(
                                null,
                                "Overwrite the existing file?",
                                "Confirm",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (n == JOptionPane.NO_OPTION)
                            return;
                    } else if (!imageFile.toLowerCase().endsWith(".img")) {
                        imageFile += ".img";
                    }

                    applyImagePath(imageFile);
                }
            }
        }

        if (cmd.equalsIgnoreCase("DirBrowse")) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            int returnVal = fc.showDialog(MountDialog.this, "Select Directory");

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String dir = fc.getSelectedFile().getPath();

                // An empty path clears dirPath instead of showing an error. A valid directory is
                // stored and shown, though updateFields then rewrites jTextField1 from the current
                // mode.
                if (!isValidPath(dir, true, false)) {
                    if (!dir.equals("")) {
                        JOptionPane.showMessageDialog(null, "Can't open directory " + dir, "Error", JOptionPane.ERROR_MESSAGE);
                    } else {
                        Settings.getCurrent().dirPath = dir;
                        updateFields();
                    }
                } else {
                    Settings.getCurrent().dirPath = dir;
                    jTextField1.setText(Settings.getCurrent().dirPath);
                    updateFields();
                }
            }
        }
    }

    /**
     * Stores the path in Settings and returns true when it passes isValidPath or is empty. A
     * non-empty path that fails shows an error and returns false, leaving the setting unchanged.
     * In mode 1 the file may be missing, since it is about to be created.
     */
    private boolean applyImagePath(String imageFile) {
        boolean acceptMissing = (Settings.getCurrent().mode == 1);
        if (!isValidPath(imageFile, false, acceptMissing)) {
            if (!imageFile.equals("")) {
                // if is not cancel
                JOptionPane.showMessageDialog(
                        null,
                        "Can't open file " + imageFile,
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            } else {
                Settings.getCurrent().imagePath = imageFile;
                updateFields();
                return true;
            }
        } else {
            Settings.getCurrent().imagePath = imageFile;
            jTextField2.setText(Settings.getCurrent().imagePath);
            updateFields();
            return true;
        }
    }

    /** Check if path exist(s). */
    private static boolean isValidPath(String path, boolean isDir, boolean acceptMissing) {
        // For a directory only isDirectory counts. For a file, acceptMissing returns true without
        // checking the disk; otherwise the path must be an existing regular file, so a directory
        // given as a file path fails.
        File dir = new File(path);
        if (isDir) {
            if (dir.isDirectory()) {
                return true;
            }
        } else {
            if (acceptMissing) {
                return true;
            }
            if (dir.exists() && dir.isFile()) {
                return true;
            }
        }
        return false;
    }

    /** Update form controls state. */
    private void updateFields() {
        // jTextField3 shows the chosen radio button's label, jTextField1 the directory,
        // jTextField2 the image and jTextField6 the size in MB. Fields the mode does not use are
        // blanked, and other mode values leave all fields as they were.
        switch (Settings.getCurrent().mode) {
            case 0:
                jTextField3.setText((""));
                jTextField1.setText((""));
                jTextField2.setText((""));
                jTextField6.setText((""));
                break;

            case 1:
                jTextField3.setText((jRadioButton1.getText()));
                jTextField1.setText(Settings.getCurrent().dirPath);
                jTextField2.setText(Settings.getCurrent().imagePath);
                jTextField6.setText("" + Settings.getCurrent().sizeMb);
                break;

            case 2:
                jTextField3.setText((jRadioButton2.getText()));
                jTextField1.setText((""));
                jTextField2.setText(Settings.getCurrent().imagePath);
                jTextField6.setText("");
                break;

            case 3:
                jTextField3.setText((jRadioButton3.getText()));
                jTextField1.setText(Settings.getCurrent().dirPath);
                jTextField2.setText((""));
                jTextField6.setText("");
                break;

            default:
                break;
        }

        updateButtons();
    }

    private void updateLayout() {
        // Expanded heights are 315 with no mode, 460 for a new image and 380 for mount or direct
        // map; the width stays 620.
        if (configVisible) {
            int height = 0;

            // set visible
            jPanel1.setVisible(true);

            switch (Settings.getCurrent().mode) {
                case 0: // no mode
                    jPanel2.setVisible(false);
                    height = 315;
                    break;

                case 1: // new image
                    jPanel2.setVisible(true);
                    jPanel3.setVisible(true);
                    jPanel4.setVisible(true);
                    jPanel5.setVisible(true);

                    // Focus image size, select all contents
                    jTextField6.requestFocusInWindow();
                    // Selecting the whole size text after focusing lets typing replace the value.
                    jTextField6.setSelectionStart(0);
                    jTextField6.setSelectionEnd(jTextField6.getText().length());

                    height = 460;
                    break;

                case 2: // mount image
                    jPanel2.setVisible(true);
                    jPanel3.setVisible(false);
                    jPanel4.setVisible(true);
                    jPanel5.setVisible(false);

                    height = 380;
                    break;

                case 3: // direct map
                    jPanel2.setVisible(true);
                    jPanel3.setVisible(false);
                    jPanel4.setVisible(false);
                    jPanel5.setVisible(true);

                    height = 380;
                    break;
            }

            setSize(620, height);
        } else {
            setSize(620, 215);
            jPanel1.setVisible(false);
        }

        // Refreshes the component tree after the visibility and size changes.
        SwingUtilities.updateComponentTreeUI(this);
    }

    /** Updates View buttons state. */
    private void updateButtons() {
        // During a run jButton1 is enabled and jButton3 and jButton4 are disabled; jButton2 keeps
        // its state.
        if (running) {
            jButton4.setEnabled(false);
            jButton1.setEnabled(true);
            jButton3.setEnabled(false);
            return;
        }

        // running == false
        jButton4.setEnabled(true);
        jButton1.setEnabled(false);
        jButton2.setEnabled(true);

        boolean enableOk = false;
        MountSettings state = Settings.getCurrent();

        // jButton3 needs every value its mode uses: mode 1 an image path, a directory and a size
        // above 0; mode 2 an image path; mode 3 a directory. Mode 0 and other values keep it
        // disabled.
        switch (state.mode) {
            case 1:
                enableOk = !state.imagePath.equals("") && !state.dirPath.equals("") && state.sizeMb > 0;
                break;

            case 2:
                enableOk = !state.imagePath.equals("");
                break;

            case 3:
                enableOk = !state.dirPath.equals("");
                break;
        }

        if (enableOk) {
            jButton3.setEnabled(true);
        } else {
            // disable if non configured
            jButton3.setEnabled(false);
        }
    }

    /**
     * Rate window for onBytesRead, holding bytes counted since start and the start and end times
     * in milliseconds; replaced on each Start.
     */
    private Span timeSpan;

    /**
     * Called with each chunk read during a run. The first call after Start only sets the start
     * time, but its bytes stay in count and are included in the first rate.
     */
    public final void onBytesRead(int num) {
        Span ptr = timeSpan;
        ptr.count += num;

        if (ptr.start == 0) {
            ptr.start = System.currentTimeMillis();
        } else {
            ptr.end = System.currentTimeMillis();
            long delta = (ptr.end - ptr.start);

            if (delta >= 0) {
                // Bytes over elapsed seconds: 512000 bytes in 500 ms gives 1024000 bytes per
                // second. Count and start then reset for the next window.
                float rate = (float) ((float) ptr.count) / (float) ((float) delta / 1000);
                ptr.count = 0;
                ptr.start = System.currentTimeMillis();

                // bytes per second to K/S, truncated to two decimals
                rate = (float) ((int) (rate) / 1024.0);
                // Example: at 1500000 B/s the int cast keeps 1500000, dividing by 1024 gives
                // 1464.84375, and multiplying by 100, casting and dividing by 100 gives 1464.84.
                rate = (float) ((int) (rate * 100.0) / 100.0);

                jLabel6.setText("Read speed is " + rate + "K/S");
            }
        }

        // Integer division per call, so a read under 1024 bytes adds nothing and 1500 bytes adds
        // 1. The total is written to jTextField1, which shows the directory path outside a run.
        Settings.getCurrent().bytesRead += num / 1024; // in k
        jTextField1.setText("" + Settings.getCurrent().bytesRead);
    }

    /**
     * Converts a byte count to whole MB by integer division: 5242880 gives 5, and 5767168 (5.5 MB)
     * also gives 5. An int argument limits this to 2047 MB.
     */
    public final void onImageSizeMb(int bytes) {
        int sizeMb = (bytes / 1024 / 1024);
        Settings.getCurrent().sizeMb = sizeMb;
        jTextField6.setText("" + sizeMb);
    }

    /**
     * A positive max shows the bar with the range 0 to max; 0 or less hides it.
     */
    public final void onSizeChange(int max) {
        if (max > 0) {
            jProgressBar1.setVisible(true);
            jProgressBar1.setMaximum(max);
            jProgressBar1.setMinimum(0);
        } else {
            jProgressBar1.setVisible(false);
        }
    }

    /**
     * The label reads the maximum from the bar, so onSizeChange must have set it first; pos 3
     * after max 10 shows "loading 3 of 10 files".
     */
    public final void onPositionChange(int pos) {
        jProgressBar1.setValue(pos);
        jLabel6.setText(
                "Init filesystem... loading "
                + pos
                + " of "
                + jProgressBar1.getMaximum() + " files");
    }

    /**
     * Only hides the bar; the label and counters keep their last values.
     */
    public final void onClose() {
        jProgressBar1.setVisible(false);
    }
    // </editor-fold>
}
