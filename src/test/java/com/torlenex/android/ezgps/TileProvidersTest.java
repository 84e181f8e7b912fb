/*
 * Checks the URL each tile provider builds for a tile column, row and zoom. Template providers are
 * compared as whole strings. Providers that ask a map server for an image of an area are checked
 * through assertBbox, which reads the four edges after a key and compares each within a tolerance:
 * degrees for the Toporama WMS, Web Mercator metres for the NOAA and imagery exports.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlenex.android.ezgps.tiles.ImageryTileProvider;
import com.torlenex.android.ezgps.tiles.RadarTileProvider;

import org.junit.Test;

/**
 * The tile URLs the online map and the weather layers ask for. Most use tile x 1, y 1 at zoom 2:
 * longitudes -90 to 0 and latitudes 0 to 66.51326, a quarter of the Web Mercator world.
 */
public class TileProvidersTest {

    @Test
    public void templatesGetZoomColumnAndRowInTheirOwnOrder() {
        // getTileUrl takes column, row and zoom, so (1, 3, 2) puts 2 in {z}, 1 in {x} and 3 in
        // {y}; the second template lists {y} before {x} and so gets 2/3/1.
        assertEquals("https://t.example/2/1/3.png",
                new GenericTileProvider(256, 256, "https://t.example/{z}/{x}/{y}.png").getTileUrl(1, 3, 2).toString());
        assertEquals("https://t.example/tile/2/3/1",
                new GenericTileProvider(256, 256, "https://t.example/tile/{z}/{y}/{x}").getTileUrl(1, 3, 2).toString());
    }

    @Test
    public void toporamaAsksTheWmsForTheTileInDegrees() {
        String url = new ToporamaTileProvider(512, 512, "http://wms.example/toporama?REQUEST=GetMap&SRS=epsg:4269&BBOX=")
                .getTileUrl(1, 1, 2).toString();
        // At zoom 2 there are 4 columns: west = 1/4 × 360 − 180 = −90, east = 2/4 × 360 − 180 = 0,
        // north = atan(sinh(π/2)) ≈ 66.51326 and south = atan(sinh(0)) = 0.
        assertBbox(url, "BBOX=", 1e-9, -90, 0, 0, 66.51326044311186);
        // Width and height come from the sizes passed to the constructor.
        assertTrue(url, url.contains("&WIDTH=512&HEIGHT=512&"));
    }

    @Test
    public void noaaChartsAskForTheTileInWebMercatorMetres() {
        // Column 1 of 4 starts at −20037508.34 + 40075016.68 / 4 = −10018754.17 m; the tolerance
        // is one centimetre.
        String url = new NoaaChartTileProvider(512, 512, "https://charts.example/export?format=png24&bbox=")
                .getTileUrl(1, 1, 2).toString();
        // Half of the 20037508.34 m from the centre of the world to its edge.
        assertBbox(url, "bbox=", 0.01, -10018754.17, 0, 0, 10018754.17);
        assertTrue(url, url.endsWith("&bboxSR=3857&imageSR=3857&size=512,512&f=image"));
    }

    @Test
    public void radarFramesCarryTheirTimestamp() {
        // The constructor's timestamp fills {ts}; the tile numbers fill the rest as in the generic
        // templates.
        assertEquals("https://radar.example/v2/radar/1600000000/256/2/1/3/4/1_0.png",
                new RadarTileProvider(256, 256, "https://radar.example/v2/radar/{ts}/256/{z}/{x}/{y}/4/1_0.png", 1600000000L)
                        .getTileUrl(1, 3, 2).toString());
    }

    @Test
    public void imageryAsksForItsLayersAtItsTime() {
        String base = "https://imagery.example/export?bbox=";
        // The time is passed already percent-encoded and goes into the URL as given; the layer ids
        // are joined with commas after show:.
        String url = new ImageryTileProvider(256, 256, base, "2021-03-04T05%3A06%3A07Z", new int[]{11, 23})
                .getTileUrl(1, 1, 2).toString();
        assertBbox(url, "bbox=", 0.01, -10018754.17, 0, 0, 10018754.17);
        assertTrue(url, url.endsWith("&size=256,256&format=png&transparent=true&layers=show:11,23"
                + "&time=2021-03-04T05%3A06%3A07Z&f=image"));
        // Without a time the server gives its latest imagery.
        url = new ImageryTileProvider(256, 256, base, "", new int[]{3, 19}).getTileUrl(1, 1, 2).toString();
        // With an empty time no time parameter is written, so the layers run straight into
        // f=image.
        assertTrue(url, url.endsWith("&layers=show:3,19&f=image"));
    }

    /** West, south, east and north after key, written without exponents. */
    private static void assertBbox(String url, String key, double tolerance, double... expected) {
        String value = url.substring(url.indexOf(key) + key.length());
        // The value ends at the next '&', so the box must be followed by another parameter for
        // this to work.
        value = value.substring(0, value.indexOf('&'));
        // Double.toString writes 10018754.17 as 1.001875417E7, so this fails unless the provider
        // formats the edges without exponents.
        assertFalse(value, value.contains("E"));
        String[] edges = value.split(",");
        assertEquals(value, 4, edges.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(value, expected[i], Double.parseDouble(edges[i]), tolerance);
        }
    }
}
