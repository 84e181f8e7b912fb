package com.torlenex.android.ezgps.KMLMaster.simpleKML.model;

/**
 * A geometry of a Placemark: a Point, a LineString, a Track or a MultiTrack.
 */
public abstract class Geometry {
}
