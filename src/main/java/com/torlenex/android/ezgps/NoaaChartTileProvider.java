package com.torlenex.android.ezgps;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from NOAA's nautical chart service, an ArcGIS MapServer export. The URL given ends in
 * "&bbox="; each tile appends its extent in Web Mercator metres (EPSG:3857) and its size.
 */
public class NoaaChartTileProvider extends UrlTileProvider {

    private final int width;
    private final int height;
    private final String baseUrl;

    public NoaaChartTileProvider(int width, int height, String baseUrl) {
        super(width, height);
        this.width = width;
        this.height = height;
        this.baseUrl = baseUrl;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // The tile's own width and height are sent as the image size, so the server renders at
            // tile resolution.
            return new URL(baseUrl + webMercatorBox(x, y, zoom) + "&bboxSR=3857&imageSR=3857&size=" + width + "," + height + "&f=image");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** West, south, east and north edges of a tile in Web Mercator metres. */
    public static String webMercatorBox(int x, int y, int zoom) {
        // Row y + 1 gives the south edge and column x + 1 the east edge, since rows count
        // southwards.
        return plain(GeoUnits.longitudeToMeters(GeoUnits.tileToLongitude(x, zoom))) + ","
                + plain(GeoUnits.latitudeToMercatorY(GeoUnits.tileYToLatitude(y + 1, zoom))) + ","
                + plain(GeoUnits.longitudeToMeters(GeoUnits.tileToLongitude(x + 1, zoom))) + ","
                + plain(GeoUnits.latitudeToMercatorY(GeoUnits.tileYToLatitude(y, zoom)));
    }

    // Without an exponent: 2.0037508E7 would not be read as a number by the server.
    static String plain(double value) {
        // BigDecimal.valueOf takes Double.toString's digits, so 2.0037508E7 becomes "20037508".
        return BigDecimal.valueOf(value).toPlainString();
    }
}
