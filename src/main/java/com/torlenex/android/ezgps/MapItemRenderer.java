package com.torlenex.android.ezgps;

/**
 * Two constructors are provided so the listener can be left out.
 */
public class MapItemRenderer extends org.oscim.layers.marker.ItemizedLayer {
    public MapItemRenderer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol defaultMarker, org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> listener) {
        super(map, defaultMarker);
        // The listener is passed on only after the super constructor has run.
        setOnItemGestureListener(listener);
    }

    public MapItemRenderer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol defaultMarker) {
        super(map, defaultMarker);
    }
}
