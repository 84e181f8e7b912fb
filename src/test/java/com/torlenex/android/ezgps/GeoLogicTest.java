/*
 * Checks the app's pure geographic helpers against worked values: parsing UTM strings, converting
 * units and degrees, haversine distance and bearing, and sunrise and sunset. Robolectric supplies
 * a Context for the dp to pixel conversions, which three classes implement separately and must
 * agree on.
 */
package com.torlenex.android.ezgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlenex.android.ezgps.Activities.SatelliteGraph;
import com.torlenex.android.ezgps.Activities.SearchableActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GeoLogicTest {

    @Test
    public void utmStringsTurnIntoLatitudeAndLongitude() {
        CoordinateConverter converter = new CoordinateConverter();
        // The Eiffel Tower, northern band U of zone 31.
        assertArrayEquals(new double[]{48.8583, 2.2945}, converter.utmToLatLon("31U 448252 5411935"), 1e-4);
        // Sydney Opera House: band H lies south of the equator.
        assertArrayEquals(new double[]{-33.8568, 151.2153}, converter.utmToLatLon("56H 334873 6252266"), 5e-4);
    }

    @Test
    public void malformedUtmStringsGive999() {
        CoordinateConverter converter = new CoordinateConverter();
        double[] error = {999.0, 999.0};
        assertArrayEquals(error, converter.utmToLatLon("U31 448252 5411935"), 0);
        assertArrayEquals(error, converter.utmToLatLon("31U 448252"), 0);
        assertArrayEquals(error, converter.utmToLatLon("31U east 5411935"), 0);
        // The northing is numeric but far too large for a valid UTM coordinate.
        assertArrayEquals(error, converter.utmToLatLon("31U 448252 99999999999"), 0);
    }

    @Test
    public void degreesMinutesSecondsCarryTheSign() {
        // 12 + 30/60 + 45/3600 = 12.5125.
        assertEquals(12.5125, GeoUnits.dmsToDegrees(12, 30, 45), 1e-9);
        // A negative degree value makes the minutes and seconds subtract too: -12 - 30/60 = -12.5.
        assertEquals(-12.5, GeoUnits.dmsToDegrees(-12, 30, 0), 1e-9);
    }

    @Test
    public void unitsAreConvertedAndRounded() {
        // Speeds are rounded to one decimal: 10 m/s is 22.37 mph, 36 km/h and 19.44 knots.
        assertEquals(22.4, GeoUnits.mpsToMph(10), 1e-9);
        assertEquals(36.0, GeoUnits.mpsToKmh(10), 1e-9);
        assertEquals(19.4, GeoUnits.mpsToKnots(10), 1e-9);
        // 100 m is 328.08 ft, rounded to a whole number.
        assertEquals(328, GeoUnits.metersToFeet(100));
        assertEquals(1.23, GeoUnits.metersToKilometers(1234), 1e-9);
        assertEquals(0.77, GeoUnits.metersToMiles(1234), 1e-9);
        // 1234 m is 1.234 km, 0.767 mi and 0.6663 nmi; kilometres and miles keep two decimals,
        // nautical miles three.
        assertEquals(0.666, GeoUnits.metersToNauticalMiles(1234), 1e-9);
        // 3725 s is 1 h, 2 min, 5 s, each part zero-padded to two digits.
        assertEquals("01:02:05", GeoUnits.formatDuration(3725));
        // 10 dp at the default 160 dpi are 10 pixels.
        assertEquals(10, GeoUnits.dpToPixels(10, RuntimeEnvironment.getApplication()));
        assertEquals(10, SearchableActivity.dpToPixels(10, RuntimeEnvironment.getApplication()));
        assertEquals(10, SatelliteGraph.dpToPx(10, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void haversineDistanceAndInitialBearing() {
        // One degree of latitude on a sphere of radius 6,371 km is 6371000 × π / 180, about
        // 111,195 m.
        assertEquals(111195, GeoUtils.haversineDistance(0, 0, 1, 0), 1);
        assertEquals(90, GeoUtils.initialBearing(0, 0, 0, 1), 1e-9);
        assertEquals(270, GeoUtils.initialBearing(0, 0, 0, -1), 1e-9);
        // London to Paris: about 344 km, heading south-east.
        assertEquals(343.5, GeoUtils.haversineDistance(51.5074, -0.1278, 48.8566, 2.3522) / 1000, 1);
        assertEquals(148, GeoUtils.initialBearing(51.5074, -0.1278, 48.8566, 2.3522), 1);
    }

    @Test
    public void sunriseAndSunsetOfAKnownDay() throws Exception {
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        clock.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date midsummer = new Date(1718971200000L); // 21 June 2024, 12:00 UTC
        // London, summer time (UTC+1): the results hold local clock times in their GMT fields.
        SunRiseSet london = new SunRiseSet(51.5, -0.12, midsummer, 1);
        assertEquals("04:43", clock.format(london.getSunrise()));
        assertEquals("21:21", clock.format(london.getSunset()));
        // Tromsø at midsummer: the sun neither rises nor sets.
        SunRiseSet tromso = new SunRiseSet(69.65, 18.96, midsummer, 2);
        // Above the Arctic Circle at midsummer there is no sunrise or sunset, and both getters
        // return null.
        assertNull(tromso.getSunrise());
        assertNull(tromso.getSunset());
    }
}
