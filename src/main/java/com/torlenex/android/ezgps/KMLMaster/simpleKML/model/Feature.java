package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * A named KML feature: a Document, a Folder or a Placemark. The name is null when the element
 * has no name child.
 */
public abstract class Feature {
    private final String name;

    /**
     * The name may be null. It is stored as given.
     */
    protected Feature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
