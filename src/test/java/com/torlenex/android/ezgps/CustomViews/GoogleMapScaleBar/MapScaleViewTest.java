package com.torlenex.android.ezgps.CustomViews.GoogleMapScaleBar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MapScaleViewTest {

    @Test
    public void barsFollowTheMetresPerPixelOfZoomAndLatitude() {
        // Two pixels per dp; at most 100 dp of bar.
        MapScaleView scale = new MapScaleView(RuntimeEnvironment.getApplication(), null);
        scale.initialize();

        // Zoom 10 on the equator: 152.874 m per dp, so 100 dp is 15.3 km or 9.5 miles.
        scale.update(10, 0);
        assertEquals("10 km", scale.metricLabel);
        // Metres per dp are 156543.03 × cos(latitude) / 2^zoom. 10 km / 152.874 = 65.41 dp and 5
        // mi (8046.7 m) gives 52.64 dp, doubled to pixels.
        assertEquals(2 * 65.41, scale.metricLength, 0.1);
        assertEquals("5 mi", scale.imperialLabel);
        assertEquals(2 * 52.64, scale.imperialLength, 0.1);

        // Zoom 16 at 60 degrees north: 1.1943 m per dp, so 100 dp is 119 m or 392 feet.
        scale.update(16, 60);
        assertEquals("100 m", scale.metricLabel);
        // 100 m / 1.1943 = 83.73 dp and 200 ft (60.96 m) gives 51.04 dp.
        assertEquals(2 * 83.73, scale.metricLength, 0.1);
        assertEquals("200 ft", scale.imperialLabel);
        assertEquals(2 * 51.04, scale.imperialLength, 0.1);
    }
}
