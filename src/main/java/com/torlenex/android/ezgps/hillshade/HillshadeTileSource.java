/*
 * Serves hillshade raster tiles over HTTP, and makes every near-white pixel transparent before the
 * image reaches the tile sink. The public constructors build through configureBuilder, which sets
 * the URL, tile path and zoom range; TileSourceBuilder builds the same class directly.
 * getDataSource joins this source to HillshadeBitmapDecoder.
 */
package com.torlenex.android.ezgps.hillshade;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.oscim.core.Tile;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

import java.io.IOException;
import java.io.InputStream;

public class HillshadeTileSource extends UrlTileSource {
    /**
     * The logger is keyed to LwHttp, not to this class.
     */
    static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(org.oscim.tiling.source.LwHttp.class);
    public static String tileUrl = "https://services.arcgisonline.com/arcgis/rest/services/Elevation/World_Hillshade/MapServer/tile";

    /**
     * Creates the tile source with the default "/{Z}/{Y}/{X}.png" tile path.
     */
    public HillshadeTileSource(String url, int zoomMin, int zoomMax) {
        this(url, "/{Z}/{Y}/{X}.png", zoomMin, zoomMax);
    }

    public static TileSourceBuilder<?> newBuilder() {
        return new TileSourceBuilder();
    }

    @Override
    public org.oscim.tiling.ITileDataSource getDataSource() {
        // Each call creates a new data source and decoder; the decoder keeps no state between
        // tiles.
        return new UrlTileDataSource(this, new HillshadeBitmapDecoder(), getHttpEngine());
    }

    public static class HillshadeBitmapDecoder implements org.oscim.tiling.source.ITileDecoder {
        @Override
        public boolean decode(Tile tile, org.oscim.tiling.ITileDataSink pixmap, InputStream is)
                throws IOException {
            org.oscim.backend.canvas.Bitmap bitmap = org.oscim.backend.CanvasAdapter.decodeBitmap(is);
            // A stream that cannot be read gives an invalid bitmap, so false is returned and the
            // tile gets no image.
            if (!bitmap.isValid()) {
                log.debug("{} invalid bitmap", tile);
                return false;
            }
            // The backend bitmap is unwrapped to an Android Bitmap so single pixels can be read
            // and written, then wrapped again.
            pixmap.setTileImage(makeWhiteTransparent(org.oscim.android.canvas.AndroidGraphics.getBitmap(bitmap)));
            return true;
        }

        private org.oscim.backend.canvas.Bitmap makeWhiteTransparent(Bitmap bitmap) {
            // setPixel needs a mutable bitmap, so edits go to a mutable ARGB_8888 copy, which has
            // an alpha channel for transparency.
            Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int color = newBitmap.getPixel(j, i);
                    // A pixel is cleared when red, green and blue are each at least 0xF0, whatever
                    // its alpha: 0xFFF5F2F8 is cleared, while 0xFFEFFFFF stays because red 0xEF
                    // lacks the 0x10 bit.
                    if ((0xf0f0f0 & color) == 0xf0f0f0) {
                        newBitmap.setPixel(j, i, Color.TRANSPARENT);
                    }
                }
            }

            return new org.oscim.android.canvas.AndroidBitmap(newBitmap);
        }
    }

    /**
     * Self-typed, so inherited fluent setters keep returning this builder type; it starts with no
     * URL and the default tile path.
     */
    public static class TileSourceBuilder<T extends TileSourceBuilder<T>> extends UrlTileSource.Builder<T>
    {
        public TileSourceBuilder() {
            super(null, "/{Z}/{Y}/{X}.png");
        }

        @Override
        public TileSource build() {
            return new HillshadeTileSource(this);
        }
    }

    public HillshadeTileSource(String host, String extension, int zoomMin, int zoomMax) {
        super(configureBuilder(host, extension, zoomMin, zoomMax));
    }

    protected HillshadeTileSource(TileSourceBuilder<?> builder) {
        super(builder);
    }

    /**
     * Applies the URL and tile path, then the zoom range, to a fresh builder; the casts only
     * re-type the value each setter returns.
     */
    private static UrlTileSource.Builder configureBuilder(String url, String extension, int zoomMin, int zoomMax)
    {
        TileSource.Builder builder =
                (TileSourceBuilder) ((TileSourceBuilder) HillshadeTileSource.newBuilder()
                        .url(url))
                        .tilePath(extension);
        builder.zoomMin(zoomMin);
        builder.zoomMax(zoomMax);
        return (UrlTileSource.Builder) builder;
    }
}
