package com.torlenex.android.ezgps;

/**
 * Two constructors are provided so the handler can be left out.
 */
public class MapItemRenderer extends org.oscim.layers.marker.ItemizedLayer {
    public MapItemRenderer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol clusterer, org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> handler) {
        super(map, clusterer);
        // The handler is passed on only after the super constructor has run.
        setOnItemGestureListener(handler);
    }

    public MapItemRenderer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol clusterer) {
        super(map, clusterer);
    }
}
