/*
 * Supplies the pedigree and the linkage group path to the entry points, prompting with one reused
 * file chooser whenever no path is given. Cancelling either prompt ends the program with status 0.
 * A pedigree that can't be read shows an error dialog and ends it with status 1. Because the
 * chooser is shared, a second prompt opens where the first one left off.
 */
package com.solnotec.tmap;

import com.solnotec.tmap.compute.Pedigree;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class FileGetter {

    /**
     * Created on the first prompt and kept for later ones.
     */
    private JFileChooser chooser = null;
    private Pedigree ped = null;


    Pedigree getPed(String pedfilePath) {
        if (pedfilePath == null) {
            if (chooser == null)
                chooser = new JFileChooser();
            chooser.setDialogTitle("Choose pedigree data file");
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                pedfilePath = chooser.getSelectedFile().getAbsolutePath();
            else
                System.exit(0);
        }
        try {
            // Any exception from the constructor, including its own throw when the native read
            // yields a zero handle, falls to the catch below.
            ped = new Pedigree(pedfilePath);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    null, "Couldn't read pedigree file", "Pedigree file error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        return ped;
    }


    String getMarkerPath() {
        if (chooser == null)
            chooser = new JFileChooser();
        chooser.setDialogTitle("Choose linkage group file");
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile().getAbsolutePath();
        else
            System.exit(0);
        // Only satisfies Java's rule that every path returns a value, since System.exit does not
        // return.
        return null;
    }
}
