package com.solnotec.tmap.grouping;

/**
 * This is a structure to convey display parameters to the nodes of
 * a linkage group tree.
 */
class DisplayParameters {
    /**
     * The left edge of the marker label column, in pixels.
     */
    int markerX;
    double minLod;
    double maxLod;
    double scale;  //display units per lod unit
}
