/*
 * Single shared WGS84 ellipsoid with fixed axes, built on the first getInstance call and reused
 * afterwards.
 */
package com.torlenex.android.ezgps.geodesy.ellipsoid;

public class Wgs84Ellipsoid extends Ellipsoid {

  private static Wgs84Ellipsoid instance;

  private Wgs84Ellipsoid() {
    super(6378137, 6356752.3142);
  }

  public static Wgs84Ellipsoid getInstance() {
    if (instance == null) {
      instance = new Wgs84Ellipsoid();
    }
    return instance;
  }
}
