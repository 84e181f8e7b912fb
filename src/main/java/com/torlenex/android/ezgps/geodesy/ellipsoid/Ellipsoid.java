/*
 * Abstract ellipsoid that stores its two axis lengths and works out the squared eccentricity once,
 * in the constructor; subclasses pass fixed axes to super, and the getters only read back stored
 * values.
 */
package com.torlenex.android.ezgps.geodesy.ellipsoid;

public abstract class Ellipsoid {
	protected double semiMajorAxis;
	protected double semiMinorAxis;
	protected double eccentricitySquared;

	public Ellipsoid(double semiMajorAxis, double semiMinorAxis) {
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
		double e2numerator = semiMajorAxis * semiMajorAxis - semiMinorAxis
				* semiMinorAxis;
		double e2denominator = semiMajorAxis * semiMajorAxis;
		// e² = (a² − b²) / a²; for a = 6378137 and b = 6356752.3142 this gives about 0.0066944.
		eccentricitySquared = e2numerator / e2denominator;
	}

	public double getEccentricitySquared() {
		return eccentricitySquared;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}

	public String toString() {
		String s = "[semi-major axis = " + getSemiMajorAxis()
				+ ", semi-minor axis = " + getSemiMinorAxis() + "]";
		return s;
	}
}
