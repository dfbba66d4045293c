/*
 * Plain JButton subclass with no added behavior; builds an empty button.
 */
package unnamed;

import javax.swing.JButton;

public final class ToolButton extends JButton {
    public ToolButton(){
        super();    
    }    
}
