/*
 * Renders each list row as a check box, an icon and the value's text in a horizontal box; the
 * check state comes from a boolean array and the icon from the floating toolbar's icon list, both
 * indexed by row position.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

final class ItemRenderer extends JPanel implements ListCellRenderer {

    private JCheckBox checkBox = new JCheckBox("");
    private JLabel iconLabel = new JLabel("");
    private JLabel textLabel = new JLabel("");
    /**
     * Held by reference and read on every render, so the owner's changes show at the next repaint.
     */
    private boolean[] selected;
    ItemRenderer(boolean[] selected) 
    {
    	this.selected = selected;
        add(checkBox);    	
        add(iconLabel);
        add(textLabel);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setPreferredSize(new Dimension(100, 24));
    }
    private static Border bdr = new EmptyBorder(1,1,1,1);
    /**
     * Sets only an opaque background and the shared 1-pixel empty border.
     */
    public ItemRenderer()
    {
        setOpaque(true);
        setBorder(bdr);        
    }
    
    public final Component getListCellRendererComponent(
    			JList list, 
    			Object value, 
    			int index, 
    			boolean isSelected, 
    			boolean cellHasFocus)
    {
        if (value != null)
            textLabel.setText(value.toString());
        
        checkBox.setOpaque(false);
        ImageIcon ico = (ImageIcon)
			ClientApplet.getInstance().mainFrame.floatingToolbar.iconList.get(index);        
        setBackground(isSelected ? list.getSelectionBackground() : list
                .getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list
                .getForeground());
        checkBox.setSelected(selected[index]);
        iconLabel.setIcon(ico);
        setFont(list.getFont());
        // One component is reused for every row, so colors and border are reset on each call: the
        // focused cell gets the look-and-feel focus border, others go back to bdr.
        setBorder((cellHasFocus) ? UIManager
                .getBorder("List.focusCellHighlightBorder") : bdr);
        return this;
    }
}
