package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A gx:MultiTrack: the gx:Tracks it holds, in file order.
 */
public class MultiTrack extends Geometry {
    /**
     * Live list. A MultiTrack without gx:Track children leaves it empty.
     */
    private final List<Track> trackList = new ArrayList<>();

    public List<Track> getTrackList() {
        return trackList;
    }
}
