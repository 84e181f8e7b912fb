/*
 * WGS84 datum on the shared WGS84 ellipsoid, with dx through rz zero and ds 1.
 */
package com.torlenex.android.ezgps.geodesy.datum;

import com.torlenex.android.ezgps.geodesy.ellipsoid.Wgs84Ellipsoid;

public class Wgs84Datum extends Datum
{
	public Wgs84Datum()
	{
		name = "World Geodetic System 1984 (WGS84)";
		ellipsoid = Wgs84Ellipsoid.getInstance();
		dx = 0;
		dy = 0;
		dz = 0;
		ds = 1;
		rx = 0;
		ry = 0;
		rz = 0;
	}
}
