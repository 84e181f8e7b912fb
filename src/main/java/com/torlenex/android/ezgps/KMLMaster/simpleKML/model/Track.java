package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A gx:Track: its gx:coord positions in file order (its when times are not kept).
 */
public class Track extends Geometry {
    private final List<coord> coordList = new ArrayList<>();

    /**
     * Live list. Positions keep the order of the gx:coord elements.
     */
    public List<coord> getCoord() {
        return coordList;
    }
}
