package com.torlenex.android.ezgps;

/**
 * Two constructors are provided so the handler can be left out.
 */
public class MapItemRenderer extends e.b.d.f.b_2 {
    public MapItemRenderer(e.b.e.d_2 map, e.b.d.f.g clusterer, e.b.d.f.b_2.d_2<e.b.d.f.c_2> handler) {
        super(map, clusterer);
        // The handler is passed on only after the super constructor has run.
        a(handler);
    }

    public MapItemRenderer(e.b.e.d_2 map, e.b.d.f.g clusterer) {
        super(map, clusterer);
    }
}
