/*
 * Plain record of one marker's name, its maternal and paternal positions along the map, and an
 * error value for each parent.
 */
package com.solnotec.tmap.compute;

public class MarkerPosition {
    public String name;
    public double posMoth;  // Position, measured from the beginning of the entire map.
    public double posFath;
    /**
     * Stored as given; Map.reverse copies both error values unchanged while mirroring the
     * positions.
     */
    public double errorMoth;
    public double errorFath;

    public MarkerPosition(String name, double posMoth, double posFath, double errorMoth,
                          double errorFath) {
        this.name = name;
        this.posMoth = posMoth;
        this.posFath = posFath;
        this.errorMoth = errorMoth;
        this.errorFath = errorFath;
    }
}
