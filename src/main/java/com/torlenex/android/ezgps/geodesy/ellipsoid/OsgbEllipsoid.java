/*
 * Single shared OSGB ellipsoid with fixed axes, built on the first getInstance call and reused
 * afterwards.
 */
package com.torlenex.android.ezgps.geodesy.ellipsoid;

public class OsgbEllipsoid extends Ellipsoid
{
	private static OsgbEllipsoid instance;

	private OsgbEllipsoid()
	{
		super(6377563.396, 6356256.909);
	}

	public static OsgbEllipsoid getInstance()
	{
		if (instance == null)
		{
			instance = new OsgbEllipsoid();
		}
		return instance;
	}
}
