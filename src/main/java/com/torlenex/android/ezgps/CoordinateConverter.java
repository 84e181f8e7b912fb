package com.torlenex.android.ezgps;

import android.util.Log;

public class CoordinateConverter {
	
	
	  /***********   UTM TO LATITUDE/LONGITUDE ***************
	   * 
	   * Converts a UTM string (zone, latitude band, easting, northing)
	   * to latitude/longitude. Returns {999.0, 999.0} when the input
	   * cannot be converted.
	   * 
	   */
	
	
	
	public double[] utmToLatLon(String utmCoordinate) {
		
		// Every call builds a fresh UtmConverter, so the zone, easting and northing fields from
		// one conversion never carry over into the next.
		return new UtmConverter().convert(utmCoordinate);
		
	}
	
	
	private double sine(double value) {
		return Math.sin(value);
	}
	
	private double cosine(double value) {
		return Math.cos(value);
	}
	
	private double tangent(double value) {
		return Math.tan(value);
	}
	
	private double power(double value, double value2) {
		return Math.pow(value, value2);
	}
	
	 private class UtmConverter {
		
		/**
		 * Bands C through M, in either case, lie south of the equator; any band not in this list
		 * is treated as northern.
		 */
		String bandList = "ACDEFGHJKLM";
		int zone; double northing,
				easting, longitude_origin,
				footprint_latitude, Q1, Q2, Q3, Q4;
		

	
	//This method parses the UTM string, and sets zone, easting and northing.
	public double[] convert(String utm) {
		
		
		double coords[] = { 0.0, 0.0 };
		String coordinate = utm;
		
		// Put a space in front of each letter so the band separates from the numbers.
		for (int i = 0; ; i++) {
			try {
				// The loop bound is rechecked each pass because replace() below makes the string
				// longer while it is being scanned.
				if (i >= coordinate.length()) {
					break;
				}
				if (coordinate.charAt(i) >= 'A' && coordinate.charAt(i) <= 'Z' ||
							coordinate.charAt(i) >= 'a' && coordinate.charAt(i) <= 'z') {

						char character = coordinate.charAt(i);
						
						// A letter at index 0 makes charAt(-1) throw, which the catch turns into
						// the {999.0, 999.0} failure result.
						if (coordinate.charAt(i - 1) != ' ') {
						// replace() inserts a space before every occurrence of this letter, so the
						// same letter later in the string already has its space when the scan
						// reaches it.
						coordinate = coordinate.replace(String.valueOf(character), " " + String.valueOf(character));
						
						}
					}
			} catch (Exception e) {
				coords[0] = 999.0;
				coords[1] = 999.0;
				
				return coords;
			}
		}
		
		
		// Consecutive spaces in the input leave empty tokens, which then fail to parse and give
		// the failure result.
		String[] coordinateArray = coordinate.split(" ");
		
			try {
				zone = Integer.parseInt(coordinateArray[0]);
				//To check that there is a properly formed UTM string, this catch block
				//tries to parse the easting and northing using the following two statements:
				Double.parseDouble(coordinateArray[2]);
				// Only tokens 0, 2 and 3 are checked here; the band token is taken as it stands.
				Double.parseDouble(coordinateArray[3]);
			} catch (NumberFormatException e){
				Log.i("UTM", e.getMessage());
				coords[0] = 999.0;
				coords[1] = 999.0;
				return coords;
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.i("UTM Exception", "Array index out of bounds.  Were no coordinates entered?");
				coords[0] = 999.0;
				coords[1] = 999.0;
				return coords;
			}
			
			// Only reached when all four tokens exist, since a shorter array already threw above.
			if (coordinateArray.length < 4) {
				coords[0] = 999.0;
				coords[1] = 999.0;
				return coords;
			}
			
		String coordinate_band = coordinateArray[1];
		easting = Double.parseDouble(coordinateArray[2]);
		northing = Double.parseDouble(coordinateArray[3]);
		
		String hemisphere = this.hemisphereOf(coordinate_band);
		
		
		/*
		 * For a band in the southern hemisphere, the northing must
		 * be subtracted from 10,000,000.
		 */
		if (hemisphere.equals("S")) {
			// Example: a southern northing of 6,000,000 becomes a distance of 4,000,000 metres
			// from the equator.
			northing = 10000000 - northing;
		}
		
		// This must run after the northing is adjusted and the easting is set, because it reads
		// both fields.
		this.computeIntermediates();
		
		//Calculate the latitude and longitude
		double lat = (footprint_latitude - Q1 * (Q2 - Q3 + Q4)) * 180 / Math.PI;

		double lng;
		
		if (zone > 0) {
		// This is the zone's central meridian; zone 33 gives 6*33 - 183 = 15 degrees east.
		lng = (6 * zone) - 183.0;
		} else 
			lng = 3.0;
		
		// longitude_origin grows as the easting falls below 500,000, so subtracting it moves the
		// result west of the central meridian.
		lng = lng - longitude_origin;
		
		coords[0] = hemisphere.equals("S") ? -lat : lat;
		coords[1] = lng;
		
		// Any result outside the valid ranges is reported with the same 999.0 values as
		// unparseable input.
		if (coords[0] < -90 || coords[0] > 90 || coords[1] < -180 || coords[1] > 180) {
			coords[0] = 999.0;
			coords[1] = 999.0;
		}
		
		return coords;
		
	}
	
	protected String hemisphereOf(String band) {
		
		String hemisphere = "N";
		
		if (bandList.indexOf(band.toUpperCase()) > -1) {
			hemisphere = "S";
		}
		
		return hemisphere;
		
	}
	
	protected void computeIntermediates() {
		
		

		// Semi-major axis, eccentricity, second eccentricity squared and scale factor for the
		// ellipsoid used in this conversion.
		double a = 6378137, e = 0.081819191, e1sq = 0.006739497, k0 = 0.9996;


		double M = northing / k0;

		// a_val is the rectifying latitude in radians, computed from the meridian arc length M.
		double a_val = M / (a * (1 - (e * e) / 4 - 3 * (power(e, 4)) / 64 - 5 * (power(e, 6)) / 256));

		double e1 = (1 - power(1 - e * e, 0.5)) / (1 + power(1 - e * e, 0.5));

		double J1 = (3 * e1 / 2 - 27 * power(e1, 3) / 32);
		double J2 = (21 * e1 * e1 / 16 - 55 * power(e1, 4) / 32);
		double J3 =  (151 * power(e1, 3)/ 96);
		double J4 = 1097 * power(e1, 4) / 512;
		

		// Footprint latitude in radians: the latitude on the central meridian whose arc length
		// equals M.
		double fp = a_val + J1 * sine(2 * a_val) + J2 * sine(4 * a_val) + J3 * sine(6 * a_val) + J4 * sine(8 * a_val);

		footprint_latitude = fp;

		double C1 = e1sq * power(cosine(fp), 2);

		double T1 = tangent(fp) * tangent(fp);

		double R1 = a * (1 - e * e) / power(1 - power(e * sine(fp), 2), 1.5);

		double N1 = a / power(1 - power((e * sine(fp)), 2), 0.5);

		// An easting of 500,000 puts the point on the central meridian and makes D_ zero, so the
		// longitude offset is zero.
		double D_ = (500000 - easting) / (N1 * k0);

		Q1 = N1 * tangent(fp) / R1;

		Q2 = (D_ * D_ / 2);

		Q3 = (5 + 3 * T1 + 10 * C1 - 4 * C1 * C1 - 9 * e1sq) * power(D_, 4) / 24;

		Q4 = (61 + 90 * T1 + 298 * C1 + 45 * T1 * T1 - 252 * e1sq - 3 * C1 * C1) * power(D_, 6) / 720;

		double lng = (D_ - (1 + 2 * T1 + C1) * power(D_, 3) / 6 + (5 - 2 * C1 + 28 * T1 - 3 * C1 * C1 + 8 * e1sq + 24 * T1 * T1) * power(D_, 5) / 120) / cosine(fp);

		longitude_origin = lng * 180 / Math.PI;

	}
	


}
}
