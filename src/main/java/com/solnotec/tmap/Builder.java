/*
 * Entry point that runs the shared map-building flow with splitting turned off.
 */
package com.solnotec.tmap;

public class Builder extends BuilderBase {
    public static void main(String[] args) {
        final boolean split = false;
        main(split, args);
    }
}
