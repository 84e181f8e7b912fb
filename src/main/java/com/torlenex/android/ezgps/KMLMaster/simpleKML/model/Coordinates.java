package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

import java.util.ArrayList;

/**
 * The tuples of one KML coordinates element, in file order.
 */
public class Coordinates {
    /**
     * Handed out live: callers add to this list directly.
     */
    private final ArrayList<Coordinate> list = new ArrayList<>();

    public ArrayList<Coordinate> getList() {
        return list;
    }
}
