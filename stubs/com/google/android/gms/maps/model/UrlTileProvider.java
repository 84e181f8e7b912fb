// Stand-in for Google Maps' UrlTileProvider (not served): tiles of a given size, each read from a URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The URL of tile (x, y) at zoom level zoom, or null where there is none. */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
