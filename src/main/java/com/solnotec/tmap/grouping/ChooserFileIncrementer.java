package com.solnotec.tmap.grouping;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

/**
 * This class consolidates duplicate code for incrementing the name of the
 * selected file on a JFileChooser.
 */
class ChooserFileIncrementer {

    /**
     * Increments the name of the selected file on the given JFileChooser.
     * If there is no sequence of digits in the filename, then nothing is done.
     *
     * @param chooser JFileChooser of interest
     * @param fileExists If true, then only set selected file if it already
     *                          exists as a file
     */
    static void increment(JFileChooser chooser, boolean fileExists) {
        // The regex makes group 2 the last run of digits in the name and group 3 the non-digit
        // tail after it, so "set09b.txt" becomes "set10b.txt".
        File selFile = chooser.getSelectedFile();
        String filename = selFile.getName();
        Matcher m = Pattern.compile("^(.*?)(\\d+)(\\D*)$").matcher(filename);
        if (!m.matches())
            return;     //no digits
        try {
            // The number is parsed and then reformatted with the default locale's NumberFormat,
            // without grouping, so "set999" becomes "set1000" and not "set1,000".
            NumberFormat format = java.text.NumberFormat.getInstance();
            format.setGroupingUsed(false);
            String numstr = m.group(2);
            Number n = format.parse(numstr);
            // This keeps leading zeros. "007" becomes "008", but "99" grows to "100".
            format.setMinimumIntegerDigits(numstr.length());
            String newName = m.group(1) + format.format(n.longValue() + 1)  +
                             m.group(3);
            File newFile = new File(selFile.getParentFile(), newName);
            // When fileExists is true, the selection only advances if the next numbered file is
            // already on disk.
            if (!fileExists || newFile.exists()) {
                chooser.setSelectedFile(new File(selFile.getParentFile(),
                                                 newName));
            }
        }
        catch (ParseException e) {
            // number could not be parsed; leave the selection unchanged
        }
    }
}
