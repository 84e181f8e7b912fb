package com.torlenex.android.ezgps.geodesy.datum;

import com.torlenex.android.ezgps.geodesy.ellipsoid.Ellipsoid;
import com.torlenex.android.ezgps.geodesy.ellipsoid.Wgs84Ellipsoid;

/**
 * Moves a WGS84 position onto another datum by the seven-parameter Helmert transform. A datum's
 * fields give its shift to WGS84 (dx, dy, dz in metres, ds in parts per million, rx, ry, rz in
 * arc-seconds, as position-vector rotations), so the shift from WGS84 applies them negated.
 */
public final class DatumShift
{
	private DatumShift()
	{
	}

	/**
	 * Returns {latitude, longitude} in degrees on the target datum for a WGS84 point at
	 * ellipsoid height 0.
	 */
	public static double[] fromWgs84(double latitude, double longitude, Datum target)
	{
		Ellipsoid wgs84 = Wgs84Ellipsoid.getInstance();
		double phi = Math.toRadians(latitude);
		double lambda = Math.toRadians(longitude);
		double e2 = wgs84.getEccentricitySquared();
		// nu is the prime-vertical radius at phi. At height 0 the Cartesian point lies on the
		// WGS84 surface.
		double nu = wgs84.getSemiMajorAxis() / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		double x = nu * Math.cos(phi) * Math.cos(lambda);
		double y = nu * Math.cos(phi) * Math.sin(lambda);
		double z = (1 - e2) * nu * Math.sin(phi);

		// Small-angle form of the rotations. For example, ds of 20 ppm gives scale 1 - 0.00002 =
		// 0.99998.
		double scale = 1 - target.ds * 1e-6;
		double rx = -Math.toRadians(target.rx / 3600);
		double ry = -Math.toRadians(target.ry / 3600);
		double rz = -Math.toRadians(target.rz / 3600);
		double tx = -target.dx + scale * x - rz * y + ry * z;
		double ty = -target.dy + rz * x + scale * y - rx * z;
		double tz = -target.dz - ry * x + rx * y + scale * z;

		Ellipsoid ellipsoid = target.ellipsoid;
		double a = ellipsoid.getSemiMajorAxis();
		e2 = ellipsoid.getEccentricitySquared();
		double p = Math.sqrt(tx * tx + ty * ty);
		// Ten fixed rounds with no convergence check. The height on the target ellipsoid is not
		// returned.
		phi = Math.atan2(tz, p * (1 - e2));
		for (int i = 0; i < 10; i++)
		{
			nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			phi = Math.atan2(tz + e2 * nu * Math.sin(phi), p);
		}
		// atan2 keeps the longitude within -180 to 180 degrees.
		return new double[] { Math.toDegrees(phi), Math.toDegrees(Math.atan2(ty, tx)) };
	}
}
