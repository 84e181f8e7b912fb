// Stand-in for Google Maps' UrlTileProvider (not served): tiles of a given size, each read from a URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    /**
     * Width and height are ignored here.
     */
    public UrlTileProvider(int width, int height) {
    }

    /** The URL of tile (x, y) at zoom level zoom, or null where there is none. */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
