/*
 * Single shared OSGB36 datum on the shared OSGB ellipsoid, with fixed dx to rz values; getInstance
 * builds it on the first call and then returns that same object.
 */
package com.torlenex.android.ezgps.geodesy.datum;

import com.torlenex.android.ezgps.geodesy.ellipsoid.OsgbEllipsoid;

public class OsgbDatum extends Datum
{
	private static OsgbDatum instance;

	private OsgbDatum()
	{
		name = "Ordnance Survey of Great Britain 1936 (OSGB36)";
		ellipsoid = OsgbEllipsoid.getInstance();
		dx = 446.448;
		dy = -125.157;
		dz = 542.060;
		ds = -20.4894;
		rx = 0.1502;
		ry = 0.2470;
		rz = 0.8421;
	}

	public static OsgbDatum getInstance()
	{
		if (instance == null)
		{
			instance = new OsgbDatum();
		}
		return instance;
	}
}
