/*
 * Wraps the Coordinates read for a KML LineString; Serializer always supplies a non-null, possibly
 * empty, object.
 */
package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * A KML LineString: its coordinate tuples.
 */
public class LineString extends Geometry {
    private final Coordinates coordinates;

    public LineString(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
