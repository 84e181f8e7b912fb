package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * One "longitude,latitude[,altitude]" tuple of a KML coordinates element, in degrees.
 */
public class Coordinate {
    /**
     * Stored boxed, yet never null, because the constructor takes primitives.
     */
    private final Double longitude;
    private final Double latitude;

    /**
     * Altitude is not kept and no range check is made.
     */
    public Coordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
