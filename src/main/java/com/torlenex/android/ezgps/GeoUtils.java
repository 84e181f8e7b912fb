/*
 * Spherical-earth helpers that take latitude and longitude in degrees and return either the
 * great-circle distance in meters or the starting compass bearing from the first point toward the
 * second.
 */
package com.torlenex.android.ezgps;

public class GeoUtils {

    public static double haversineDistance(double lat1, double lon1,
                                           double lat2, double lon2) {

        double R = 6371; // Radius of the earth

        double latDistance = Math.PI * (lat2 - lat1) / 180 / 2;
        double lonDistance = Math.PI * (lon2 - lon1) / 180 / 2;

        double a = Math.sin(latDistance) * Math.sin(latDistance) +
                Math.sin(lonDistance) * Math.sin(lonDistance) *
                        Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // R is in kilometres, so multiplying by 1000 gives meters; for a one-degree change in
        // latitude, c is π/180 and the result is about 111195 m.
        return R * c * 1000; // Convert to meters
    }

    public static double initialBearing(double lat1, double lon1, double lat2, double lon2) {

        double phi1 = Math.PI * lat1 / 180;
        double phi2 = Math.PI * lat2 / 180;
        double deltaLambda = Math.PI * (lon2 - lon1) / 180;
        
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) -
                Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        double theta = Math.atan2(y, x);

        // atan2 yields -180 to 180 degrees; adding 360 and taking % 360 maps -90 to 270 and leaves
        // 90 at 90.
        return (theta * 180 / Math.PI + 360) % 360; // turn into compass bearing
    }
}
