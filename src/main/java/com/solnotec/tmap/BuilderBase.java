/*
 * Shared driver for the build entry points: it loads a pedigree from the first argument or a file
 * chooser, and gets a linkage group path from the second argument or a chooser. It then reads the
 * marker order, builds the map while a working dialog is shown, and opens a map view.
 */
package com.solnotec.tmap;

import com.solnotec.tmap.compute.Pedigree;
import com.solnotec.tmap.improve.MapComponent;

import java.io.File;

class BuilderBase {

    protected static void main(final boolean split, String[] args) {
        FileGetter fileGetter = new FileGetter();
        Pedigree ped = fileGetter.getPed(args.length < 1 ? null : args[0]);
        String markerPath = args.length < 2 ? fileGetter.getMarkerPath() : args[1];
        String[] order = ped.getOrder(markerPath);
        // getOrder has already shown its own error dialog when it returns null, so this only exits
        // with status 1.
        if (order == null) {
            System.exit(1);
        }
        String markerFilename = new File(markerPath).getName();   // Without path for display.
        WorkingDialog dialog = new WorkingDialog("Building linkage group " + markerFilename +
                                                 " from " + ped.getFilename());
        ped.build(order, split);
        dialog.dispose();
        new MapComponent(ped, order, split, markerFilename).putInNewFrame(null);
    }
}
