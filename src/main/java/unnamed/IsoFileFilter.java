/*
 * File-chooser filter showing directories and files whose extension after the last dot is "iso" in
 * any letter case.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class IsoFileFilter
	extends FileFilter
{
    public final boolean accept(File file)
    {
        if (file.isDirectory())
            return true;
        String extension = null;
        String fileName = file.getName();
        int pos = fileName.lastIndexOf('.');
        // A dot at index 0 or at the very end gives no extension, so ".iso" and "disk." are
        // rejected.
        if (pos > 0 && pos < fileName.length() - 1)
            extension = fileName.substring(pos + 1).toLowerCase();
        if (extension != null)
        {
            if (extension.equals("iso"))
                return true;
            return false;
        } else
        {
            return false;
        }
    }

    public final String getDescription()
    {
        return "CD Image Files(*.iso)";
    }

    public IsoFileFilter()
    {
    }
}
