package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Document: the features it holds, in file order (Folders and Documents nest to any depth).
 */
public class Document extends Feature {
    /**
     * Handed out live. The reader fills it, and a Document with no features keeps it empty.
     */
    private final List<Feature> featureList = new ArrayList<>();

    public Document(String name) {
        super(name);
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
