package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Placemark: the geometries written directly in it, in file order.
 */
public class Placemark extends Feature {
    /**
     * Live list. The reader adds only Point, LineString, Track and MultiTrack.
     */
    private final List<Geometry> geometryList = new ArrayList<>();

    public Placemark(String name) {
        super(name);
    }

    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
