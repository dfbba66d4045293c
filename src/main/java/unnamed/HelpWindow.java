/*
 * Resizable help frame that, when closed or deactivated, hands keyboard focus back to the main
 * frame's content canvas reached through the applet.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public final class HelpWindow extends JFrame {
	ClientApplet app;
    public HelpWindow(ClientApplet app){
        super();
        try {
            this.app = app;
            final HelpWindow window = this;
            setResizable(true);
            // The sum of MAXIMIZED_HORIZ and MAXIMIZED_VERT equals MAXIMIZED_BOTH.
            window.setState(JFrame.MAXIMIZED_HORIZ + JFrame.MAXIMIZED_VERT);
        	window.setTitle("Help Window");
        	window.addWindowListener(new WindowAdapter(){		
				public final void windowClosing(WindowEvent e) {
					window.app.mainFrame.contentPanel.canvas.requestFocus();
				}						
				public final void windowDeactivated(WindowEvent e) {
					window.app.mainFrame.contentPanel.canvas.requestFocus();
				}
	        });
        } catch (Exception ex) {
        }
    }
   }
