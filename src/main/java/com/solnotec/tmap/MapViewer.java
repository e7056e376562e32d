package com.solnotec.tmap;

import com.solnotec.tmap.compute.Pedigree;
import com.solnotec.tmap.improve.MapComponent;

import java.io.File;

// Takes a pedigree file path and a linkage group file path.  Displays a map built with fixed order
// and contains editing ability.
class MapViewer {
    /**
     * Like BuilderBase but with no build step: the map is shown in the order the file gives.
     */
    public static void main(String[] args) {
        FileGetter fileGetter = new FileGetter();
        Pedigree ped = fileGetter.getPed(args.length < 1 ? null : args[0]);
        String markerPath = args.length < 2 ? fileGetter.getMarkerPath() : args[1];
        String[] order = ped.getOrder(markerPath);
        // getOrder has already reported the failure in a dialog.
        if (order == null) {
            System.exit(1);
        }
        String filename = new File(markerPath).getName();   // Without path for display.
        final boolean split = false;
        new MapComponent(ped, order, split, filename).putInNewFrame(null);
    }
}
