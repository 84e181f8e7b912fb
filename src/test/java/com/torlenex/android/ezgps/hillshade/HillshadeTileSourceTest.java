/*
 * Serves a two-pixel PNG, one near-white pixel and one grey, from a MockWebServer and fetches it
 * through HillshadeTileSource set up as the offline map sets it up. The static tileUrl is pointed
 * at the server for the test and put back in the finally block, since every user of the class
 * reads that same field.
 */
package com.torlenex.android.ezgps.hillshade;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.source.OkHttpEngine;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HillshadeTileSourceTest {

    // The offline map's hillshade overlay fetches each tile as {zoom}/{y}/{x}.png under
    // HillshadeTileSource.tileUrl and hands the map the shading only: near-white pixels cleared.
    @Test
    public void fetchesTilesUnderTheTileUrlAndClearsTheWhite() throws Exception {
        Bitmap png = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        png.setPixel(0, 0, 0xFFF5F2F8);
        png.setPixel(1, 0, 0xFF808080);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        String appUrl = HillshadeTileSource.tileUrl;
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
            // Requests go to the mock server under the path /hillshade.
            HillshadeTileSource.tileUrl = server.url("/hillshade").toString();
            AndroidGraphics.init(); // as the map view does

            // Built as the offline map builds it.
            HillshadeTileSource source = new HillshadeTileSource(HillshadeTileSource.tileUrl, 0, 13);
            // The OkHttp engine sends each request through an OkHttpClient, so it reaches the mock
            // server.
            source.setHttpEngine(new OkHttpEngine.OkHttpFactory(new OkHttpClient.Builder()));
            source.open();
            Sink sink = new Sink();
            // MapTile takes column 2200, row 1343 and zoom 12; the request path lists them as
            // zoom, row, column.
            source.getDataSource().query(new MapTile(2200, 1343, 12), sink);

            assertEquals("/hillshade/12/1343/2200.png", server.takeRequest().getPath());
            assertEquals(QueryResult.SUCCESS, sink.result);
            Bitmap tile = AndroidGraphics.getBitmap(sink.image);
            // The near-white pixel comes back fully transparent, while the grey one keeps its
            // value.
            assertEquals(Color.TRANSPARENT, tile.getPixel(0, 0));
            assertEquals(0xFF808080, tile.getPixel(1, 0));
        } finally {
            // Restored even when an assertion fails, so later tests see the app's own URL.
            HillshadeTileSource.tileUrl = appUrl;
        }
    }

    /**
     * Keeps only what the source hands back, the tile image and the result; vector elements are
     * ignored.
     */
    private static class Sink implements ITileDataSink {
        org.oscim.backend.canvas.Bitmap image;
        QueryResult result;

        @Override
        public void process(MapElement element) {
        }

        @Override
        public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) {
            image = bitmap;
        }

        @Override
        public void completed(QueryResult result) {
            this.result = result;
        }
    }
}
