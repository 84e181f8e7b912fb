// Stand-in for Google Maps' TileOverlay (not served): a tile layer the app put on the map, kept as it was set.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> owner;
    public final TileProvider tileProvider;
    public final float zIndex;
    public float transparency;
    public boolean visible;

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
        transparency = options.transparency;
        visible = options.visible;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
