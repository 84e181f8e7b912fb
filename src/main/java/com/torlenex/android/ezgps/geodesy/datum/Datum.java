/*
 * Abstract base for a datum: a name, an ellipsoid and seven numeric parameters that subclasses
 * fill in, all printed in order by toString.
 */
package com.torlenex.android.ezgps.geodesy.datum;

import com.torlenex.android.ezgps.geodesy.ellipsoid.Ellipsoid;

public abstract class Datum
{
	protected Ellipsoid ellipsoid;
	protected String name;
	protected double dx;
	protected double dy;
	protected double dz;
	protected double ds;
	protected double rx;
	protected double ry;
	protected double rz;

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		// Calls ellipsoid.toString(), so a subclass must set ellipsoid before this is used.
		return getName() + " " + ellipsoid.toString() +
		" dx=" + dx + " dy=" + dy + " dz=" + dz + " ds=" + ds +
		" rx=" + rx + " ry=" + ry + " rz=" + rz;
	}
}
