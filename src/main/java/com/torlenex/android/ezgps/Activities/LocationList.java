package com.torlenex.android.ezgps.Activities;

/**
 * Holds the waypoint value the map screens hand to MapSelectDialog; nothing opens a LocationList
 * screen.
 */
public class LocationList {

	/**
	 * One saved waypoint: its name, the time it was saved (ms since the epoch) and its position
	 * in degrees, with the altitude in metres.
	 */
	public static class Waypoint {
		public String name;
		public long timestamp;
		public double latitude;
		public double longitude;
		public double altitude;

		public Waypoint(String name, long timestamp, double latitude, double longitude, double altitude) {
			this.name = name;
			this.timestamp = timestamp;
			this.latitude = latitude;
			this.longitude = longitude;
			this.altitude = altitude;
		}
	}
}
