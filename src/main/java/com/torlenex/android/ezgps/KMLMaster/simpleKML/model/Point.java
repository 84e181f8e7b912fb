package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * A KML Point: its first coordinate tuple, or null when it has none.
 */
public class Point extends Geometry {
    private final Coordinate coordinates;

    /**
     * Null when the Point had no coordinate tuple, so callers must check.
     */
    public Point(Coordinate coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinate getCoordinates() {
        return coordinates;
    }
}
