/*
 * Reads every row of the WAYPOINTS table once, when the screen is created, into an in-memory list
 * that backs a two-line list view showing each name and its saved date and time. Tapping a row
 * opens whichever map Main.chosenMap picks. That map gets the waypoint's name, position and
 * timestamp, plus the user's position as it arrived in this screen's own intent.
 */
package com.torlenex.android.ezgps.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlenex.android.ezgps.DatabaseHolder;
import com.torlenex.android.ezgps.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the saved waypoints with the date each was saved; a tap shows the waypoint on the map the
 * track list would open. Its Waypoint is the value the map screens hand to MapSelectDialog.
 */
public class LocationList extends AppCompatActivity {

	/**
	 * Filled only in onCreate. Row positions in the list view index straight into it, because the
	 * adapter wraps this same list.
	 */
	private final ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity_layout);
		SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
		// Creating the table when it is absent lets the query below run on a first start before
		// any waypoint has been saved; the list is then empty.
		db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
		Cursor cursor = db.rawQuery("SELECT WaypointName, TIMESTAMP, Latitude, Longitude, ALTITUDE FROM WAYPOINTS", null);
		while (cursor.moveToNext()) {
			// Column indexes follow the SELECT order, not the table order: name, timestamp,
			// latitude, longitude, altitude.
			waypoints.add(new Waypoint(cursor.getString(0), cursor.getLong(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4)));
		}
		cursor.close();

		ListView list = findViewById(R.id.list_view);
		list.setAdapter(new ArrayAdapter<Waypoint>(this, android.R.layout.simple_list_item_2, android.R.id.text1, waypoints) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass inflates or reuses the two-line row and fills text1 from the
				// item's toString(), so both lines are overwritten below.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(waypoints.get(position).name);
				((TextView) row.findViewById(android.R.id.text2)).setText(
						DateFormat.getDateTimeInstance().format(new Date(waypoints.get(position).timestamp)));
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Waypoint waypoint = waypoints.get(position);
				Intent intent = Main.chosenMap(LocationList.this);
				Bundle bundle = new Bundle();
				bundle.putString("waypointName", waypoint.name);
				bundle.putDouble("waypointLat", waypoint.latitude);
				bundle.putDouble("waypointLon", waypoint.longitude);
				bundle.putLong("waypointDate", waypoint.timestamp);
				// -999 is the unknown-position marker Main also uses; it is forwarded when this
				// screen was opened without these extras.
				bundle.putDouble("myLatitude", getIntent().getDoubleExtra("myLatitude", -999));
				bundle.putDouble("myLongitude", getIntent().getDoubleExtra("myLongitude", -999));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
}
