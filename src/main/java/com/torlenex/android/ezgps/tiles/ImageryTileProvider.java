package com.torlenex.android.ezgps.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import com.torlenex.android.ezgps.NoaaChartTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Satellite imagery from nowCOAST, an ArcGIS MapServer export. The URL given ends in "bbox=";
 * each tile appends its extent in Web Mercator metres (EPSG:3857), its size, the layers to show
 * and, when one is given, the time (already URL-encoded).
 */
public class ImageryTileProvider extends UrlTileProvider {

    private final int width;
    private final int height;
    private final String baseUrl;
    private final String time;
    private final int[] layers;

    public ImageryTileProvider(int width, int height, String baseUrl, String time, int[] layers) {
        super(width, height);
        this.width = width;
        this.height = height;
        this.baseUrl = baseUrl;
        this.time = time;
        this.layers = layers;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // The same Web Mercator box as the NOAA charts, in metres.
        StringBuilder url = new StringBuilder(baseUrl)
                .append(NoaaChartTileProvider.webMercatorBox(x, y, zoom))
                .append("&bboxSR=3857&imageSR=3857&size=").append(width).append(',').append(height)
                .append("&format=png&transparent=true&layers=show:");
        // Layer ids are joined by commas: {0, 3} gives "show:0,3".
        for (int i = 0; i < layers.length; i++) {
            url.append(i == 0 ? "" : ",").append(layers[i]);
        }
        // time must not be null. An empty string leaves the time parameter out.
        if (!time.isEmpty()) {
            url.append("&time=").append(time);
        }
        url.append("&f=image");
        try {
            return new URL(url.toString());
        } catch (MalformedURLException e) {
            // An unusable URL gives null, meaning no tile.
            return null;
        }
    }
}
