package com.torlenex.android.ezgps.hillshade;

import android.graphics.Bitmap;
import android.graphics.Color;

import e.b.b.l;
import e.b.h.h;
import e.b.h.i.e_2;
import e.b.h.i.f;

import java.io.IOException;
import java.io.InputStream;

public class HillshadeTileSource extends f {
    /**
     * The logger is keyed to e.b.h.i.c_2, not to this class.
     */
    static final e.c.b_2 log = e.c.c_2.a(e.b.h.i.c_2.class);
    /**
     * A mutable public static; changing it does not affect instances that are already built.
     */
    public static String tileUrl = "https://services.arcgisonline.com/arcgis/rest/services/Elevation/World_Hillshade/MapServer/tile";

    /**
     * Creates the tile source with the default "/{Z}/{Y}/{X}.png" tile path.
     */
    public HillshadeTileSource(String extension, int zoomMin, int zoomMax) {
        this(extension, "/{Z}/{Y}/{X}.png", zoomMin, zoomMax);
    }

    public static TileSourceBuilder<?> newBuilder() {
        return new TileSourceBuilder();
    }

    @Override
    public e.b.h.c_2 c() {
        // Every tile decoded through this data source passes through HillshadeBitmapDecoder.
        return new e_2(this, new HillshadeBitmapDecoder(), h());
    }

    /**
     * Decodes a hillshade tile and clears its near-white pixels, so only the shading remains over
     * the base map.
     */
    public static class HillshadeBitmapDecoder implements e.b.h.i.b_2 {
        @Override
        public boolean a(l tile, e.b.h.b_2 pixmap, InputStream is)
                throws IOException {
            e.b.a.i.a_2 bitmap = e.b.a.b_2.b(is);
            // A bitmap that fails this check is logged and the tile is rejected by returning
            // false.
            if (!bitmap.a()) {
                log.a("{} invalid bitmap", tile);
                return false;
            }
            pixmap.a(makeWhiteTransparent(org.oscim.android.b.c_2.a(bitmap)));
            return true;
        }

        private e.b.a.i.a_2 makeWhiteTransparent(Bitmap bitmap) {
            // A mutable ARGB_8888 copy is needed because setPixel requires a mutable bitmap with
            // an alpha channel.
            Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int color = newBitmap.getPixel(j, i);
                    // A pixel qualifies when the top four bits of each of R, G and B are set,
                    // meaning every channel is 0xF0 or more. For example, 0xFFF5F2F8 qualifies and
                    // 0xFFEFFFFF does not. Alpha is ignored.
                    if ((0xf0f0f0 & color) == 0xf0f0f0) {
                        newBitmap.setPixel(j, i, Color.TRANSPARENT);
                    }
                }
            }

            return new org.oscim.android.b.a_2(newBitmap);
        }
    }

    public static class TileSourceBuilder<T extends TileSourceBuilder<T>> extends f.b_2<T>
    {
        public TileSourceBuilder() {
            // The host starts as null and is set later by the builder; the tile path is the same
            // default as the short constructor.
            super(null, "/{Z}/{Y}/{X}.png");
        }
    }

    public HillshadeTileSource(String host, String extension, int zoomMin, int zoomMax) {
        super(configureBuilder(host, extension, zoomMin, zoomMax));
    }

    /**
     * Chains the URL and extension setters, then sets the minimum and maximum zoom.
     */
    private static f.b_2 configureBuilder(String url, String extension, int zoomMin, int zoomMax)
    {
        h.a_2 builder =
                (TileSourceBuilder) ((TileSourceBuilder) HillshadeTileSource.newBuilder()
                        .b(url))
                        .a(extension);
        builder.b(zoomMin);
        builder.a(zoomMax);
        return (f.b_2) builder;
    }
}
