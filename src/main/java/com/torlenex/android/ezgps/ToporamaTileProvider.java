package com.torlenex.android.ezgps;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from the Canadian Toporama WMS. The URL given ends in "&BBOX=" of a GetMap request in
 * degrees (epsg:4269); each tile appends its west, south, east and north edges, its size in
 * pixels and the map layer.
 */
public class ToporamaTileProvider extends UrlTileProvider {

    private final int width;
    private final int height;
    private final String baseUrl;

    public ToporamaTileProvider(int width, int height, String baseUrl) {
        super(width, height);
        this.width = width;
        this.height = height;
        this.baseUrl = baseUrl;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Row y + 1 is the tile's south edge, column x + 1 its east edge.
        String bbox = NoaaChartTileProvider.plain(GeoUnits.tileToLongitude(x, zoom)) + ","
                + NoaaChartTileProvider.plain(GeoUnits.tileYToLatitude(y + 1, zoom)) + ","
                + NoaaChartTileProvider.plain(GeoUnits.tileToLongitude(x + 1, zoom)) + ","
                + NoaaChartTileProvider.plain(GeoUnits.tileYToLatitude(y, zoom));
        try {
            // The edges are in degrees. plain() keeps small values out of exponent form: 1.0E-4
            // becomes "0.00010".
            return new URL(baseUrl + bbox + "&WIDTH=" + width + "&HEIGHT=" + height
                    + "&LAYERS=WMS-Toporama&STYLES=&FORMAT=image/png");
        } catch (MalformedURLException e) {
            // A base URL that does not form a valid URL gives null, meaning no tile.
            return null;
        }
    }
}
