package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * One gx:coord of a gx:Track: "longitude latitude altitude", the values parted by single spaces.
 */
public class coord {
    private final String coordinateString;

    /**
     * Stored as given. Splitting it and parsing the numbers is left to callers.
     */
    public coord(String coordinateString) {
        this.coordinateString = coordinateString;
    }

    public String getCoordinateString() {
        return coordinateString;
    }
}
