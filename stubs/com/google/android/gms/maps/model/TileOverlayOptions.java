// Stand-in for Google Maps' TileOverlayOptions (not served): what a tile overlay is made with.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;
    float zIndex;
    float transparency;
    boolean visible = true;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Stores any value; Google Maps throws when it is outside 0 to 1.
     */
    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    // Tiles are not drawn, so fading them in changes nothing.
    public TileOverlayOptions fadeIn(boolean fadeIn) {
        return this;
    }
}
