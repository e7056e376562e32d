/*
 * Entry point that runs the shared map-building flow with splitting turned on.
 */
package com.solnotec.tmap;

public class BuilderSplit extends BuilderBase {
    public static void main(String[] args) {
        final boolean split = true;
        main(split, args);
    }
}
