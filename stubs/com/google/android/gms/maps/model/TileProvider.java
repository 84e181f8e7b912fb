// Stand-in for Google Maps' TileProvider (not served): a source of map tiles.
package com.google.android.gms.maps.model;

/**
 * Declares no getTile, unlike Google Maps.
 */
public interface TileProvider {
}
