package com.torlenex.android.ezgps;

import android.content.Context;

public abstract class GeoUnits {

    // rounds mps to ten-ths decimal place accuracy
    public static double mpsToMph(double mps) {
        // Scales by 10 before rounding so one decimal place survives; 10 m/s gives 22.4.
        return Math.round(mps * 10 * 2.23694) / 10.0;
    }

    // rounds meters to the nearest foot
    public static int metersToFeet(double meters) {
        return (int) Math.round(meters * 3.28084);
    }

    // rounds meters to hundredths decimal place accuracy
    public static double metersToKilometers(double meters) {
        return Math.round(meters / 1000.0 * 100) / 100.0;
    }

    // rounds meters to hundredths decimal place accuracy
    public static double metersToMiles(double meters) {
        return Math.round(meters * 0.000621371 * 100) / 100.0;
    }

    // rounds meters to thousandths decimal place accuracy
    public static double metersToNauticalMiles(double meters) {
        return Math.round(meters * 0.000539957 * 1000) / 1000.0;
    }

    // rounds mps to ten-ths decimal place accuracy
    public static double mpsToKnots(double mps) {
        return Math.round(mps * 10 * 1.94384449) / 10.0;
    }

    // rounds mps to ten-ths decimal place accuracy
    public static double mpsToKmh(double mps) {
        return Math.round(mps * 10 * 3.6) / 10.0;
    }

    /**
     * Signs are dropped, so -5 and 5 both print as "05". Values of 100 or more are not cut, so an
     * hour of 123 prints as "123".
     */
    public static String formatHms(int h, int m, int s) {
        String sec = String.valueOf(Math.abs(s));
        String min = String.valueOf(Math.abs(m));
        String hr = String.valueOf(Math.abs(h));
        if (Math.abs(s) < 10)
            sec = "0" + sec;
        if (Math.abs(m) < 10)
            min = "0" + min;
        if (Math.abs(h) < 10)
            hr = "0" + hr;
        return hr + ":" + min + ":" + sec;
    }

    /**
     * delta is in seconds. For example, 3725 gives 01:02:05. A negative delta gives negative
     * parts, and formatHms then prints them without a sign.
     */
    public static String formatDuration(int delta) {
        int h = delta / 3600;
        delta = delta % 3600;
        int m = delta / 60;
        int s = delta % 60;
        return formatHms(h, m, s);
    }

    /**
     * The sign of d is carried onto the minutes and seconds, so -12° 30' 0" gives -12.5, not
     * -11.5. A degree value of -0.0 counts as negative, so -0° 7' 39" gives -0.1275.
     */
    public static double dmsToDegrees(double d, double m, double s) {
        double converted_m = m / 60.0;
        double converted_s = s / 3600.0;
        return Math.copySign(1.0, d) > 0.0 ? d + converted_m + converted_s : d - converted_m - converted_s;
    }

    public static int dpToPixels(float dps, Context context) {
        // densityDpi / 160 is the dp-to-pixel scale, rounded to the nearest pixel. For example,
        // 480 dpi and 10 dp gives 30.
        return Math.round((context.getResources().getDisplayMetrics().densityDpi / 160.0f) * dps);
    }

    // spherical Mercator y in meters; out-of-range latitudes give 0
    public static double latitudeToMercatorY(double latitude) {
        if (Math.abs(latitude) > 90.0)
            return 0.0;

        // At exactly ±90 the sine is ±1, so the log ratio is infinite and the result is ±Infinity,
        // not 0.
        double latRad = latitude * (Math.PI / 180.0);
        double leftSide = Math.log((1 + Math.sin(latRad))/(1 - Math.sin(latRad)));
        return 0.5 * leftSide * 6378137;
    }

    // spherical Mercator x in meters; out-of-range longitudes give 0
    public static double longitudeToMeters(double longitude) {
        if (Math.abs(longitude) > 180.0)
            return 0.0;

        // 6378137 m is the WGS84 equatorial radius, the same radius used for y. 180° gives about
        // 20037508 m.
        return longitude * (Math.PI / 180.0) * 6378137;
    }

    // west edge longitude of map tile column x at zoom z
    public static double tileToLongitude(int x, int z) {
        // x = 0 gives -180 and x = 2^z gives 180, so passing x + 1 gives the east edge.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    // north edge latitude of map tile row y at zoom z
    public static double tileYToLatitude(int y, int z) {
        // y = 0 gives the top edge at about 85.0511°. y = 2^z gives the bottom edge at about
        // -85.0511°.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
