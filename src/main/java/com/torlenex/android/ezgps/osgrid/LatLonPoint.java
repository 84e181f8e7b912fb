package com.torlenex.android.ezgps.osgrid;

import com.torlenex.android.ezgps.geodesy.datum.DatumShift;
import com.torlenex.android.ezgps.geodesy.datum.OsgbDatum;
import com.torlenex.android.ezgps.geodesy.ellipsoid.Ellipsoid;
import com.torlenex.android.ezgps.geodesy.ellipsoid.OsgbEllipsoid;

/**
 * A latitude and longitude in degrees: WGS84 (a GPS fix) when made, OSGB36 after toOsgb36().
 */
public class LatLonPoint {

    // The National Grid: transverse Mercator on the Airy ellipsoid, true origin 49N 2W,
    // false origin 400 km west and 100 km north of it.
    private static final double SCALE = 0.9996012717;
    private static final double ORIGIN_LATITUDE = Math.toRadians(49);
    private static final double ORIGIN_LONGITUDE = Math.toRadians(-2);
    private static final double FALSE_EASTING = 400000;
    private static final double FALSE_NORTHING = -100000;

    /**
     * Mutable: toOsgb36() overwrites both fields, so a second call shifts the point again.
     */
    private double latitude;
    private double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Moves this WGS84 point onto OSGB36 in place, by the Helmert shift (good to a few metres).
     */
    public void toOsgb36() {
        double[] osgb36 = DatumShift.fromWgs84(latitude, longitude, OsgbDatum.getInstance());
        latitude = osgb36[0];
        longitude = osgb36[1];
    }

    /**
     * Projects this point, taken as OSGB36, onto the National Grid. Throws
     * IllegalArgumentException when it falls outside the grid.
     */
    public GridReference toGridReference() {
        // Call toOsgb36() first. A WGS84 point projected directly is off by the datum difference.
        Ellipsoid airy = OsgbEllipsoid.getInstance();
        double a = airy.getSemiMajorAxis();
        double b = airy.getSemiMinorAxis();
        double e2 = airy.getEccentricitySquared();
        // n is the ellipsoid's third flattening, used by the meridian arc series.
        double n = (a - b) / (a + b);
        double phi = Math.toRadians(latitude);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double tan2 = Math.tan(phi) * Math.tan(phi);

        // Radii of curvature across and along the meridian, and their ratio less one.
        double nu = a * SCALE / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * SCALE * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;

        // Meridian arc from the true origin's latitude.
        double dPhi = phi - ORIGIN_LATITUDE;
        // dPhi and sPhi are the difference and the sum of the latitude and the origin latitude.
        double sPhi = phi + ORIGIN_LATITUDE;
        // Uses b * SCALE because the arc is in grid metres, scaled like nu and rho.
        double arc = b * SCALE * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dPhi
                - (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(dPhi) * Math.cos(sPhi)
                + (15.0 / 8 * n * n + 15.0 / 8 * n * n * n) * Math.sin(2 * dPhi) * Math.cos(2 * sPhi)
                - 35.0 / 24 * n * n * n * Math.sin(3 * dPhi) * Math.cos(3 * sPhi));

        // Longitude from the 2W meridian in radians. The series below are in powers of it.
        double l = Math.toRadians(longitude) - ORIGIN_LONGITUDE;
        // Northing takes only even powers of l and easting only odd ones. So points mirrored about
        // 2W share a northing, and their eastings mirror about 400000.
        double northing = arc + FALSE_NORTHING
                + nu / 2 * sin * cos * l * l
                + nu / 24 * sin * Math.pow(cos, 3) * (5 - tan2 + 9 * eta2) * Math.pow(l, 4)
                + nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan2 + tan2 * tan2) * Math.pow(l, 6);
        double easting = FALSE_EASTING
                + nu * cos * l
                + nu / 6 * Math.pow(cos, 3) * (nu / rho - tan2) * Math.pow(l, 3)
                + nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2) * Math.pow(l, 5);
        // A point off the grid throws here from GridReference.
        return new GridReference(easting, northing);
    }
}
