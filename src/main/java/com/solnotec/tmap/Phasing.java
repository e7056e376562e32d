/*
 * Phases a pedigree chosen by argument or file chooser, then offers to save the phased pedigree
 * and a JoinMap worksheet. Last, it asks whether to go on to grouping. Phasing runs on the calling
 * thread while a working dialog is shown, and a null result shows an error and exits with status
 * 1. Each save is skipped if its dialog is cancelled.
 */
package com.solnotec.tmap;

import com.solnotec.tmap.compute.Pedigree;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

// Takes a pedigree path, phases it, and allows the user to save the pedigree and a JoinMap
// worksheet.
class Phasing {
    public static void main(String[] args) {
        if (args.length > 1) {
            System.err.println("Too many arguments");
            System.exit(1);
        }
        Pedigree ped = (new FileGetter()).getPed(args.length > 0 ? args[0] : null);
        WorkingDialog working = new WorkingDialog("Phasing " + ped.getFilename());
        Pedigree.Swaps swaps = ped.phasing();
        working.dispose();
        if (swaps == null) {
            JOptionPane.showMessageDialog(
                    null, "Couldn't phase " + ped.getFilename(), "Phasing error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        JFileChooser pedOut = new JFileChooser();
        pedOut.setDialogTitle("Save phased pedigree");
        if (pedOut.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
            ped.writePed(pedOut.getSelectedFile());
        JFileChooser joinOut = new JFileChooser();
        joinOut.setDialogTitle("Save JoinMap file");
        // Starts the worksheet dialog in the directory the pedigree dialog ended in, so both files
        // default to the same place.
        joinOut.setCurrentDirectory(pedOut.getCurrentDirectory());
        if (joinOut.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
            swaps.writeJoinMapFile(joinOut.getSelectedFile());
        new ContinueToGroupingDialog(ped);
    }
}
