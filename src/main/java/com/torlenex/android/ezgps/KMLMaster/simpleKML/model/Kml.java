package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * A read KML file: the one feature under its kml root (a Document, Folder or Placemark), or null
 * when the root holds none of them.
 */
public class Kml {
    private final Feature feature;

    /**
     * The feature may be null, so callers must check it before use.
     */
    public Kml(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
