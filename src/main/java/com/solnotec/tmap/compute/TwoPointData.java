/*
 * Wraps parallel arrays filled by Pedigree.compute2Pts: one marker name per index, plus lod and
 * distance tables addressed by pairs of those indices.
 */
package com.solnotec.tmap.compute;

// Holds pairwise lods and distances between markers.
public class TwoPointData {

    private String[] markers;
    private double[][] lods;
    private double[][] dists;


    public TwoPointData(String[] markers, double[][] lods, double[][] dists) {
        this.markers = markers;
        this.lods = lods;
        this.dists = dists;
    }


    public int getNumMarkers() {
        return markers.length;
    }


    public String getMarkerName(int markerIndex) {
        return markers[markerIndex];
    }


    /**
     * Reads row markerA, column markerB, so both arguments are indices into the marker array,
     * checked only by Java's array bounds.
     */
    public double getLod(int markerA, int markerB) {
        return lods[markerA][markerB];
    }


    public double getDist(int markerA, int markerB) {
        return dists[markerA][markerB];
    }
}
