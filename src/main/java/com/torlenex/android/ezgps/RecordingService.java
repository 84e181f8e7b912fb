/*
 * Records a GPS track as a foreground service, writing fixes into a per-recording SQLite table and
 * a summary row into AllRecordings. onStartCommand takes the table and trail names from the
 * intent, creates both tables, asks for every GPS fix and registers the finalize receiver.
 * onLocationChanged corrects the altitude with the EGM96 grid, adds the distance from the previous
 * fix and may insert a row. GpsWatchdog shares lastFixTime, restartTime, restartPending and its
 * own stage and backoff with the service; both it and the location callbacks run on the main
 * thread, so these fields are read and written on one thread. FinalizeReceiver reads the timestamp
 * range, updates the summary and stops the service, whose onDestroy releases GPS, the watchdog and
 * the receiver.
 */
package com.torlenex.android.ezgps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

/*
 * The purpose of this service is to record location data to a table in
 * the user's SQLite database.
 *
 * 1. The recording service runs as a foreground service.
 * 2. If gps goes down during recording, a watchdog periodically
 *    re-requests location updates, with a backoff, so tracking resumes.
 * 3. A local "finalize_ezgps" broadcast saves the recording summary
 *    and stops the service.
 */
public class RecordingService extends Service implements LocationListener{

	/**
	 * Names the table being recorded, for code outside the service; onDestroy sets it back to
	 * "no_table".
	 */
	public static String currentTable = "no_table";
	private SharedPreferences sharedPrefs;
	private GpsWatchdog watchdog;
	
	/**
	 * Geoid grid used to correct altitude. It stays null if the asset fails to load, and
	 * onLocationChanged then stores no altitude.
	 */
	private gov.nasa.worldwind.util.EGM96 gm;
	/**
	 * elapsedRealtime of the last watchdog restart, read by the next fix to measure the gap.
	 */
	private long restartTime;
	/**
	 * elapsedRealtime of the newest fix. -999 means no fix yet, which keeps the watchdog from
	 * checking.
	 */
	private long lastFixTime = -999;
	private String tableName = "no_table";
	private String trailName = "no_trail";
	/**
	 * -999 marks that there is no previous position, so the first fix of a service instance only
	 * becomes the starting point.
	 */
	private double lastLatitude = -999;
	private double lastLongitude = -999;
	/**
	 * Running metres, loaded from the preference "totalDistance" so that the total carries across
	 * a restart of the service.
	 */
	private double totalDistance = 0;
	private int fixCounter = 0;
	/**
	 * Set by the watchdog when it re-requests updates, and cleared by the next fix.
	 */
	private boolean restartPending = false;
	private long fixGap = Long.MAX_VALUE;
	private String startDate;
	private FinalizeReceiver finalizeReceiver;

	@Override
	public void onCreate() {
		createChannel(this);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		totalDistance = sharedPrefs.getFloat("totalDistance", 0);
		if (finalizeReceiver == null) {
			finalizeReceiver = new FinalizeReceiver(this);
		}
		if (gm == null) {
			try {
				gm = new gov.nasa.worldwind.util.EGM96("assets/WW15MGH.DAC");
			} catch (IOException e) {
				//Do nothing
			}
		}
		startDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
		if (watchdog == null) {
			watchdog = new GpsWatchdog(this);
		}
		// The running flag keeps a second start from posting the runnable twice; onStartCommand
		// repeats the same guard.
		if (!watchdog.isRunning()) {
			watchdog.start();
		}
		Notification notification = buildNotification(getString(R.string.recording_track));
		startForeground(9, notification);
	}
	/*
	 * Builds the foreground notification shown while recording.
	 */
	public Notification buildNotification(String str) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ez_rec_id");

		Intent intent = new Intent();
		// An explicit component opens the Main activity when the notification is tapped.
		intent.setComponent(new ComponentName("com.torlenex.android.ezgps", "com.torlenex.android.ezgps.Activities.Main"));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle("Trailblazer GPS");
		builder.setContentText(str);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.gps_stats_icon_white);

		Bitmap appIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(appIcon);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		return builder.build();
	}
	
	@Override
	public void onDestroy() {
		if (watchdog != null) {
			// The watchdog stops first, so it cannot re-request updates after removeUpdates below.
			watchdog.stop();
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
	    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finalizeReceiver);
	    currentTable = "no_table";
	}

    @Override
    public void onLocationChanged(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double speed = location.getSpeed();
		gov.nasa.worldwind.geom.LatLon gmLocCoord = gov.nasa.worldwind.geom.LatLon.fromDegrees(latitude, longitude);
		// If the grid file failed to load, gm is null here and the altitude counts as unknown.
		double geoidHt = gm == null ? 0 : gm.getOffset(gmLocCoord.getLatitude(), gmLocCoord.getLongitude());
		double altitude;
		// Location altitude is measured above the WGS84 ellipsoid, so subtracting the grid's geoid
		// offset gives height above the geoid. With no altitude or no grid, -9999 is stored.
		if (location.hasAltitude() && gm != null) {
			altitude = location.getAltitude() - geoidHt;
		} else {
			altitude = -9999;
		}
		/*
         * A fix was just received, so reset the watchdog's
         * stage to 3.
         */
		watchdog.stage= 3;
        lastFixTime = SystemClock.elapsedRealtime();
        
        /*
		 * After a restart, measure the gap until this fix.  If the gap
		 * was shorter than the current backoff level allows, lower the
		 * backoff level by one to avoid restarting unnecessarily.
		 */
        if (restartPending) {
        	// Example: at backoff level 3, a fix 100000 ms after the restart gives 270000 - 100000
        	// = 170000 > 90000, so the level drops to 2. At level 2 the same gap gives 80000 and
        	// the level stays. At level 1 the test cannot pass for a gap that is not negative.
        	fixGap = lastFixTime - restartTime;
        	if ((watchdog.backoffLevel * 90000) - fixGap > 90000) {
        		watchdog.backoffLevel -= 1;
        		if (watchdog.backoffLevel < 1) {
        			watchdog.backoffLevel = 1;
        		}
        	}
        	restartPending = false;
        }
        
        Date date = new Date();
		long timestamp = date.getTime();
		SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
		// Speed in m/s selects one of four bands, each with its own fixCounter test, and every
		// band does the same work. A speed of 0, which is what a fix reports when it has no speed,
		// falls in the first band.
		if (speed > -1 && speed < 1.788159966468811 && (fixCounter % 9 == 0)) {
			// Each later fix adds the straight-line metres from the previous fix, saves the sum
			// and then inserts a row.
			if(lastLatitude!=-999 && lastLongitude!=-999) {
				float[] twoPointDistance = new float[1];
				Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, twoPointDistance);
				totalDistance += twoPointDistance[0];
				// The sum is committed before the insert, so it is kept even if the insert fails.
				sharedPrefs.edit().putFloat("totalDistance", (float) totalDistance).commit();
				try {
					// The column order matches the CREATE TABLE in onStartCommand. PointDistance
					// receives the running total, not the length of this step. Insert errors are
					// swallowed and the fix is dropped.
					db.execSQL("INSERT INTO \"" + tableName + "\" Values(?,?,?,?,?,?,?)",
							new Object[]{trailName, tableName, latitude, longitude, altitude, timestamp, totalDistance});

				} catch (Exception e) {
					//Do nothing
				}
			}
		} else if (speed >= 1.788159966468811 && speed < 3.576319932937622 && (fixCounter % 6 == 0)) {
			if(lastLatitude!=-999 && lastLongitude!=-999) {
				float[] twoPointDistance = new float[1];
				Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, twoPointDistance);
				totalDistance += twoPointDistance[0];
				sharedPrefs.edit().putFloat("totalDistance", (float) totalDistance).commit();
				try {
					db.execSQL("INSERT INTO \"" + tableName + "\" Values(?,?,?,?,?,?,?)",
							new Object[]{trailName, tableName, latitude, longitude, altitude, timestamp, totalDistance});

				} catch (Exception e) {
				}
			}
		} else if (speed >= 3.576319932937622 && speed < 5.364480018615723 && (fixCounter % 3 == 0)) {

			if(lastLatitude!=-999 && lastLongitude!=-999) {
				float[] twoPointDistance = new float[1];
				Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, twoPointDistance);
				totalDistance += twoPointDistance[0];
				sharedPrefs.edit().putFloat("totalDistance", (float) totalDistance).commit();
				try {
					db.execSQL("INSERT INTO \"" + tableName + "\" Values(?,?,?,?,?,?,?)",
							new Object[]{trailName, tableName, latitude, longitude, altitude, timestamp, totalDistance});

				} catch (Exception e) {
				}
			}
		} else if (speed >= 5.364480018615723) {
		
			if(lastLatitude!=-999 && lastLongitude!=-999) {
				float[] twoPointDistance = new float[1];
				Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, twoPointDistance);
				totalDistance += twoPointDistance[0];
				sharedPrefs.edit().putFloat("totalDistance", (float) totalDistance).commit();
				try {
					db.execSQL("INSERT INTO \"" + tableName + "\" Values(?,?,?,?,?,?,?)",
							new Object[]{trailName, tableName, latitude, longitude, altitude, timestamp, totalDistance});

				} catch (Exception e) {
				}
			}
		}

		// Updated on every fix, including fixes whose band test fails, so the next distance is
		// measured from the latest fix.
		lastLatitude = latitude;
		lastLongitude = longitude;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// Without extras the previous names are kept, which in a fresh instance are "no_table" and
		// "no_trail".
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			tableName = bundle.getString("tableName", "no_table");
			trailName = bundle.getString("trailName", "no_trail");
			currentTable = tableName;
		}
		//open DB if exists
		SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());

		//create table if needed
		db.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (" +
				"Name TEXT, " +
				"TableName TEXT, " +
				"Date INTEGER, " +
				"Distance INTEGER, " +
				"Duration INTEGER);");

		//create table if needed
		db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (" +
				"Name TEXT, " +
				"TableName TEXT, " +
				"Latitude REAL, " +
				"Longitude REAL, " +
				"Altitude INTEGER, " +
				"TIMESTAMP INTEGER, " +
				"PointDistance INTEGER);");

		// Reloaded here as well, so a redelivered start resumes from the saved total.
		totalDistance = sharedPrefs.getFloat("totalDistance", 0);
		if (gm == null) {
			try {
				gm = new gov.nasa.worldwind.util.EGM96("assets/WW15MGH.DAC");
			} catch (IOException e) {
				//Do nothing
			}
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// A minTime and minDistance of 0 ask for every fix. A failure, such as a missing
			// location permission, is ignored; with no fix arriving, the watchdog never starts
			// checking.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} catch (Exception e) {
			//Do nothing
		}
		if (startDate == null) {
			startDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
		}
		if (finalizeReceiver == null) {
			finalizeReceiver = new FinalizeReceiver(this);
		}
		// This runs on every start command, so the receiver is taken off before it is registered.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finalizeReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				finalizeReceiver, new IntentFilter("finalize_ezgps"));

		if (watchdog == null) {
			watchdog = new GpsWatchdog(this);
		}
		if (!watchdog.isRunning()) {
			watchdog.start();
		}
		// If the process is killed, this intent comes back, so the same table and trail names are
		// restored.
		return Service.START_REDELIVER_INTENT;
	}
	public static void createChannel(Context context) {
		// create android channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.app_name);
			String description = context.getString(R.string.recording_track);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// "ez_rec_id" is the channel buildNotification posts to; channels exist only from
			// Android O.
			NotificationChannel mChannel = new NotificationChannel("ez_rec_id", name, importance);
			mChannel.setDescription(description);

			// Register the channel with the system.
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }

	/**
	 * Returns the {first, last} TIMESTAMP of the current table, taken in the order the query
	 * returns rows, or {0, 0} when the table is empty; rows at 1000 and 61000 give {1000, 61000}.
	 * The table is created first so the query does not fail for a recording with no fixes.
	 */
	public long[] getTimestampRange() {
		long earliestTimestamp = 0;
		long latestTimestamp = 0;
		SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
		//create table if needed
		db.execSQL("CREATE TABLE IF NOT EXISTS \"" + tableName + "\" (" +
				"Name TEXT, " +
				"TableName TEXT, " +
				"Latitude REAL, " +
				"Longitude REAL, " +
				"Altitude INTEGER, " +
				"TIMESTAMP INTEGER, " +
				"PointDistance INTEGER);");
		//get first and last timestamps
		Cursor c = db.rawQuery("SELECT TIMESTAMP FROM \"" + tableName + "\"", null);
		if (c.moveToFirst()) {
			earliestTimestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
			c.moveToLast();
			latestTimestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
		}
		c.close();
		return new long[] {earliestTimestamp, latestTimestamp};
	}
	/**
	 * Runs once a second on the Handler of the thread that created it, and restarts GPS updates
	 * when fixes stop. stage counts down from 3 while GPS looks down. backoffLevel, from 1 to 3,
	 * times 90000 ms is the least time between re-requests.
	 */
	public static class GpsWatchdog implements Runnable {
		private boolean running = false;
		private long lastRequestTime = 0;
		/**
		 * Public so that each fix can reset it to 3.
		 */
		public int stage = 3;
        private int backoffLevel = 1;
        private WeakReference <RecordingService> serviceRef;
		private Handler handler;

		public GpsWatchdog(RecordingService service) {
			serviceRef = new WeakReference <> (service);
			handler = new Handler();
		}
		/**
		 * The first check runs one second after start.
		 */
		public void start() {
			handler.postDelayed(this, 1000);
			running = true;
		}

		@Override
		public void run() {
			RecordingService service = serviceRef.get();
			if (service == null) {
				return;
			}
			if (service.lastFixTime == -999) {
				/*
				 * The service is still running, but no fixes have
				 * been received yet.  Interval checks should begin
				 * only after the first fix.
				 */
				handler.postDelayed(this, 1000);
				return;
			}
			long currentTime = SystemClock.elapsedRealtime();
			long fixAge = currentTime - service.lastFixTime;
			long requestAge = currentTime - lastRequestTime;
			if (backoffLevel < 1) {
				backoffLevel = 1;
			}

			int pollLength = 1000;

			// Because lastRequestTime starts at 0, the first requestAge is the time since boot.
			// Trace: tick 1 at stage 3 removes updates and leaves 2, ticks 2 and 3 leave 1 and
			// then 0, and tick 4 re-requests and sets 4, which the decrement turns into 3. The new
			// lastRequestTime then blocks the next attempt for backoffLevel * 90000 ms.
			if (fixAge > 30000 && requestAge > (backoffLevel * 90000)) {
				/*
				 * GPS appears to be down.  At stage 3 location updates are
				 * removed; once the stage has counted down to 0 they are
				 * requested again.
				 */
				LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
				if (stage == 3) {
					locationManager.removeUpdates(service);
				}

				if (stage <= 0) {
					/*
					 * Restart location updates and raise the backoff level.
					 */
					try {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, service);
					} catch (Exception e) {
						//Do nothing
					}
					lastRequestTime = currentTime;
					stage = 4;
					// Each restart raises the level, up to 3; a quick fix after a restart lowers
					// it again.
					backoffLevel++;
					if (backoffLevel > 3) {
						backoffLevel = 3;
					}
					/*
					 * Mark the restart so the next fix can measure the gap.
					 */
					service.restartPending = true;
					service.restartTime = lastRequestTime;
				}
				stage--;
			}
			// Reposting at the end keeps the checks going until stop removes them; if the service
			// has been collected, the early return above ends the loop.
			handler.postDelayed(this, pollLength);
		}

		public void stop() {
			handler.removeCallbacks(this, null);
			running = false;
		}

		public boolean isRunning() {
			return running;
		}
	}
	/**
	 * Holds a strong reference to the service. It is registered with LocalBroadcastManager in
	 * onStartCommand and unregistered in onDestroy.
	 */
	public static class FinalizeReceiver extends BroadcastReceiver {

		RecordingService service;
		public FinalizeReceiver (RecordingService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action delivered to it is ignored.
			if (!"finalize_ezgps".equals(intent.getAction())) {
				return;
			}
			SQLiteDatabase db = DatabaseHolder.getDatabase(service.getApplicationContext());
			db.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (" +
					"Name TEXT, " +
					"TableName TEXT, " +
					"Date INTEGER, " +
					"Distance INTEGER, " +
					"Duration INTEGER);");
			ContentValues cv = new ContentValues();
			// Date gets the first fix time and Duration the time from the first fix to the last;
			// Distance is the running total in metres.
			long[] timestampRange = service.getTimestampRange();
			cv.put("Date", timestampRange[0]);
			cv.put("Distance", service.totalDistance);
			cv.put("Duration", timestampRange[1] - timestampRange[0]);
			try {
				// Only an existing AllRecordings row whose Name equals trailName changes; with no
				// such row, nothing is written.
				db.update("AllRecordings", cv, "Name =?", new String[]{service.trailName});
			} catch (Exception e) {
				//Do nothing
			}
			if (service.sharedPrefs == null) {
				service.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
			}
			// stopSelf with no id stops the service whatever starts are pending, and onDestroy
			// then removes GPS updates and this receiver.
			service.stopSelf();
		}
	}
}
