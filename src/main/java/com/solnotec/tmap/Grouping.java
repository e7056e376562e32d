package com.solnotec.tmap;

import com.solnotec.tmap.compute.Pedigree;
import com.solnotec.tmap.grouping.GroupingComponent;

// Takes the path to a pedigree file as command-line input and displays the result of grouping
// markers into linkage groups.
class Grouping {

    public static void main(String[] args) {
        // Same grouping parameters as those offered after phasing.
        double minLod = 5.0;
        double maxLod = 8.0;
        double maxDist = 30.0;
        // Only an optional pedigree path is accepted. With none, FileGetter asks for one.
        if (args.length > 1) {
            System.err.println("Too many arguments");
            System.exit(1);
        }
        String pedfilePath = null;
        if (args.length == 1)
            pedfilePath = args[0];
        Pedigree ped = (new FileGetter()).getPed(pedfilePath);
        new GroupingComponent(ped, minLod, maxLod, maxDist).putInNewFrame();
    }
}
