package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Folder: the features it holds, in file order (Folders and Documents nest to any depth).
 */
public class Folder extends Feature {
    /**
     * Handed out live. The reader fills it, and a Folder with no features keeps it empty.
     */
    private final List<Feature> featureList = new ArrayList<>();

    public Folder(String name) {
        super(name);
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
