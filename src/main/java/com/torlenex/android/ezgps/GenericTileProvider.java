package com.torlenex.android.ezgps;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from a server that names them by zoom, column and row: {z}, {x} and {y} in the template
 * are replaced, in whichever order the template has them ({z}/{x}/{y} or {z}/{y}/{x}).
 */
public class GenericTileProvider extends UrlTileProvider {

    private final String template;

    public GenericTileProvider(int width, int height, String template) {
        super(width, height);
        this.template = template;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Each placeholder is replaced wherever it occurs, with plain unpadded numbers.
        String url = template.replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A template that does not give a valid URL yields null, meaning no tile for this
            // position.
            return null;
        }
    }
}
