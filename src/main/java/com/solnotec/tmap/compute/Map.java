/*
 * Holds an ordered array of marker positions and can produce the mirror-image map.
 */
package com.solnotec.tmap.compute;

public class Map {
    public MarkerPosition[] markers;

    public Map(MarkerPosition[] markers) {
        this.markers = markers;
    }

    // Reflect the markers about the center of the map, which if they're ordered lowest-position
    // first would reverse their order.
    public Map reverse() {
        MarkerPosition[] newMarkers = new MarkerPosition[markers.length];
        // The last marker's positions are taken as the map length, which assumes markers are
        // sorted by position and that at least one is present.
        double maxMoth = markers[markers.length - 1].posMoth;
        double maxFath = markers[markers.length - 1].posFath;

        for (int i = 0; i < markers.length; i++) {
            MarkerPosition newMarker = new MarkerPosition(markers[i].name,
                                                          maxMoth - markers[i].posMoth,
                                                          maxFath - markers[i].posFath,
                                                          markers[i].errorMoth,
                                                          markers[i].errorFath);

            // Positions 0, 10 and 25 become 25, 15 and 0, stored from the back, so the new array
            // reads 0, 15, 25. Error values are copied unchanged.
            newMarkers[markers.length - 1 - i] = newMarker;
        }
        return new Map(newMarkers);
    }
}
