package com.torlenex.android.ezgps.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One frame of the RainViewer radar: {ts} in the template is the frame's time in epoch seconds,
 * and {z}, {x} and {y} name the tile.
 */
public class RadarTileProvider extends UrlTileProvider {

    private final String template;
    private final long timestamp;

    public RadarTileProvider(int width, int height, String template, long timestamp) {
        super(width, height);
        this.template = template;
        this.timestamp = timestamp;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        String url = template.replace("{ts}", String.valueOf(timestamp))
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
