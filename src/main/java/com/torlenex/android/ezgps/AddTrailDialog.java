/*
 * Shows a dialog that lists recorded trails from the SQLite database and draws the chosen one onto
 * a vector map. On creation the dialog sizes its window and starts TrailListLoadTask, which reads
 * the AllRecordings index off the main thread and fills the list through TrailListAdapter. Tapping
 * a row starts TrailLoadTask, which reads that trail's point table, then on the main thread
 * dismisses the dialog, adds glow and colored path layers plus start and finish marker layers, and
 * tells the host. Tapping a marker adds a bubble with the trail's name, time and coordinates. Both
 * tasks reach the dialog and map only through weak references and check the cancelled flag before
 * using them.
 */
package com.torlenex.android.ezgps;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlenex.android.ezgps.Activities.OfflineVectorMap;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Dialog whose list rows each start a load of one trail; the remove button clears path layers from
 * the map.
 */
public class AddTrailDialog extends Dialog {
		
	/**
	 * Read by both background tasks when they finish: if it is true, their results are dropped
	 * instead of being applied to the views or the map.
	 */
	public boolean cancelled = false;
	/**
	 * Held weakly so that the dialog and its tasks do not keep the map alive; each use checks for
	 * null first.
	 */
	private WeakReference<org.oscim.map.Map> mapRef;
	/**
	 * The constructor casts the context to this type, so a context that does not implement
	 * TrailMapHost fails there with a ClassCastException.
	 */
	TrailMapHost host;
	/**
	 * Built once with a trailing ": " so the marker bubbles can prefix each formatted coordinate
	 * without looking up resources again.
	 */
	String latitudeLabel, longitudeLabel;
	
	public AddTrailDialog(Context context, org.oscim.map.Map map) {
		super(context);
		mapRef = new WeakReference<>(map);
		host = (TrailMapHost) context;
		latitudeLabel = context.getString(R.string.latitude) + ": ";
		longitudeLabel = context.getString(R.string.longitude) + ": ";
	}
	
	/**
	 * Result of TrailLoadTask: the points in query order, the first and last timestamps, and the
	 * name read from the first row.
	 */
	public static class TrailData {
		public ArrayList<org.oscim.core.GeoPoint> points;
		public long startTime, endTime;
		public String name;
		
		public TrailData(String name, ArrayList<org.oscim.core.GeoPoint> points, long startTime, long endTime ) {
			this.points = points;
			this.startTime = startTime;
			this.endTime = endTime;
			this.name = name;
		}
	}
	
	/**
	 * View-holder cached in each row view's tag, so getView skips the findViewById lookups when a
	 * row is reused.
	 */
	private static class TrackRowHolder {
		public TextView titleView;
		public TextView detailView;
		
		public TrackRowHolder( TextView titleView, TextView detailView) {
				this.titleView = titleView;
				this.detailView = detailView;
			}
	}
	
	/**
	 * One list row: display name, the table holding the points, and a summary line that stays null
	 * when the unit preference is neither "us" nor "si".
	 */
	private static class TrailInfo {
		public String name;
		public String tableName;
		public String summary;
		
		public TrailInfo( String name, String tableName, String summary ) {
			this.name = name;
			this.tableName = tableName;
			this.summary = summary;
		}
	}
	
    /**
     * Reads every recording from the index table in the background, then fills the list view and
     * wires row taps to TrailLoadTask.
     */
    private static class TrailListLoadTask extends AsyncTask<Void, Void, TrailInfo[]> {
    	private WeakReference<AddTrailDialog> dialogRef;
    	
    	public TrailListLoadTask( AddTrailDialog dialog ) {
    		dialogRef = new WeakReference<AddTrailDialog>(dialog);
    	}

        @Override
        public TrailInfo[] doInBackground(Void... voids) {
            AddTrailDialog dialog = dialogRef.get();
            // The dialog may be collected before the task runs; null tells onPostExecute to do
            // nothing.
            if (dialog == null) return null;
        	Context context = dialog.getContext().getApplicationContext();
        	
        	SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);
        	
    		String unit = sharedPref.getString("unit_pref", "si");
    		String strTime = context.getResources().getString(R.string.time);
    		String strDistance = context.getResources().getString(R.string.distance_label);
    		SQLiteDatabase db = DatabaseHolder.getDatabase(context);
    		// Creates the index table if it is missing, so the query below returns zero rows on a
    		// fresh database instead of failing.
    		db.execSQL("CREATE TABLE IF NOT EXISTS AllRecordings (Name TEXT, TableName TEXT, Date INTEGER, Distance INTEGER, Duration INTEGER);");
        	
    		// DISTINCT drops rows that are identical in every column; the newest Date comes first,
    		// and that is the order the list shows.
    		String selectClause = "SELECT DISTINCT * FROM AllRecordings ORDER BY Date DESC";
    		Cursor cursor = db.rawQuery(selectClause, null);
    		// Sized to the row count; the loop fills one slot per row in cursor order, so i ends
    		// equal to the length.
    		TrailInfo[] returnData = new TrailInfo[cursor.getCount()];
    		
    		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    		Date date = new Date();
    		String strDate, strDuration, detailHolder, strDistance2;
    		double distanceInMeters;
    		String name, tableName;
    		int duration, i = 0; 

    		if (cursor.moveToFirst()) {
				do {
					name = cursor.getString(cursor.getColumnIndex("Name"));
					tableName = cursor.getString(cursor.getColumnIndex("TableName"));
					date.setTime(cursor.getLong(cursor.getColumnIndex("Date")));
					strDate = df.format(date);
					// Stored durations are milliseconds; for example 90500 becomes 90 seconds
					// before formatting, with the fraction dropped by integer division.
					duration = (int) (cursor.getLong(cursor.getColumnIndex("Duration")) / 1000);// duration
																									// in
																									// seconds
					strDuration = GeoUnits.formatDuration( duration );
					detailHolder = null;
					distanceInMeters = cursor.getDouble(cursor.getColumnIndex("Distance"));
					strDistance2 = null;
					// Only "us" and "si" yield a distance; any other value leaves detailHolder
					// null, and the adapter then hides the detail line.
					if (unit.equals("us")) {
						strDistance2 = GeoUnits.metersToMiles(distanceInMeters) + "mi";
					} else if (unit.equals("si")) {
						strDistance2 = GeoUnits.metersToKilometers(distanceInMeters) + "km";
					}
					if (strDistance2 != null) {
						detailHolder = strDate + ", " + strTime + ":"
								+ strDuration + ", " + strDistance + strDistance2;
					}
					returnData[i] = new TrailInfo(name, tableName, detailHolder);
					i++;
				} while (cursor.moveToNext());
			}
                        
            cursor.close();
            return returnData;
        }

        @Override
        public void onPostExecute(final TrailInfo[] trails) {
        	AddTrailDialog dialog = dialogRef.get();
        	if (dialog == null) return;
        	// A cancelled task or a dialog marked cancelled must not touch views that may already
        	// be gone.
        	if (isCancelled() || dialog.cancelled) return;

        	if (trails == null) return;
        	
            // The empty message is shown, but the adapter is still set below, so the list is
            // simply empty.
            if (trails.length == 0) {
                dialog.findViewById(R.id.no_trails_message).setVisibility(View.VISIBLE);
            }
            
            Context c = dialog.getContext().getApplicationContext();

    		// The gutter image keeps its width but is rescaled to 4 dp high and used as the row
    		// divider.
    		Bitmap bitmap = ((BitmapDrawable)c.getResources().getDrawable(R.drawable.gutter)).getBitmap();
    		int width = bitmap.getWidth();
    		int heightPixels = GeoUnits.dpToPixels(4, c);
    		Bitmap originalBitmap = Bitmap.createScaledBitmap(bitmap, width, heightPixels, false);
    		BitmapDrawable bd = new BitmapDrawable(c.getResources(), originalBitmap);
    		
        	ListView listView = dialog.findViewById(R.id.list_view);
            listView.setDivider(bd);
            listView.setAdapter(new TrailListAdapter(dialog, trails));
            listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// trails is the same array given to the adapter, so position indexes straight
					// into it.
					String tableName = trails[position].tableName;
					
					AddTrailDialog dialog = dialogRef.get();
                    if (dialog == null || dialog.cancelled) return;
					
					// Before Honeycomb, execute() already ran tasks in parallel; later versions
					// need the thread pool executor so the load does not wait behind other serial
					// tasks.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						new TrailLoadTask( dialog, tableName ).execute();
					} else {
						new TrailLoadTask( dialog, tableName ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}});
        }
    }
    
 // This adapter displays the recorded trails for the user to choose from
 	static private class TrailListAdapter extends ArrayAdapter<TrailInfo> {

 		private LayoutInflater inflater;

 		/**
 		 * Every row uses the add_trail_dialog_row_source layout, both for ArrayAdapter and for
 		 * inflation in getView.
 		 */
 		public TrailListAdapter(Dialog dialog, TrailInfo[] data) {
 			super(dialog.getContext(), R.layout.add_trail_dialog_row_source, data);
 			inflater = LayoutInflater.from(dialog.getContext());
 			
 		}

 		@Override
 		public View getView(int position, View convertView, ViewGroup parent) {
 			TrackRowHolder holder;
 			TextView detailView;

 			// A new view is inflated and tagged with its holder only when no recycled view is
 			// offered; recycled views reuse the holder from their tag.
 			if (convertView == null) {
 				convertView = inflater.inflate(
 						R.layout.add_trail_dialog_row_source, null);
 				holder = new TrackRowHolder(
 						(TextView) convertView.findViewById(R.id.track_name),
 						(TextView) convertView
 								.findViewById(R.id.date_time_distance_holder));
 				convertView.setTag(holder);
 			} else {
 				holder = (TrackRowHolder) convertView.getTag();
 			}

 			TrailInfo path = this.getItem(position);
 			holder.titleView.setText(path.name);
 			detailView = holder.detailView;
 			String detailString = path.summary;

 			// Summaries left null for an unknown unit collapse the detail line with GONE, so the
 			// row shrinks to the title alone.
 			if (detailString != null) {
 				detailView.setVisibility(View.VISIBLE);
 				detailView.setText(detailString);
 			} else {
 				detailView.setVisibility(View.GONE);
 			}
 			return convertView;
 		}
 	}
	
	/**
	 * Loads one trail's points by table name in the background, then draws the trail, its markers
	 * and tap handlers on the map.
	 */
	public static class TrailLoadTask extends AsyncTask<Void, Void, TrailData> {
        private WeakReference<AddTrailDialog> dialogRef;
        private String tableName;
        
        public TrailLoadTask( AddTrailDialog dialog, String tableName ) {
            dialogRef = new WeakReference<AddTrailDialog>(dialog);
            this.tableName = tableName;
        }

        @Override  
        public TrailData doInBackground(Void... voids) {
        	ArrayList<org.oscim.core.GeoPoint> points = new ArrayList<>();
        	String name = "";
        	// endTime starts at 0 so an empty table yields 0 for both times.
        	long startTime, endTime = 0;
        	double latitude, longitude;

        	AddTrailDialog dialog = dialogRef.get();
            if (dialog == null) return null;
        	Context context = dialog.getContext().getApplicationContext();
        	SQLiteDatabase db = DatabaseHolder.getDatabase(context);
        	// The table name is quoted and the table created if missing, so an unknown name gives
        	// an empty result, which onPostExecute reports as a trail with no points.
        	String createTable = "CREATE TABLE IF NOT EXISTS \""
					+ tableName
					+ "\" (Name TEXT, TableName TEXT, Latitude REAL, Longitude REAL, Altitude INTEGER, "
					+ "TIMESTAMP INTEGER, PointDistance INTEGER);";
        	db.execSQL(createTable);
        	String selectClause = "SELECT Name, Latitude, Longitude, TIMESTAMP FROM \"" + tableName + "\"";
        	Cursor cursor = db.rawQuery(selectClause, null);

        	// Name and start time come from the first row and the end time from the last. With a
        	// single row, isLast is true at once, so endTime equals startTime.
        	if (cursor.moveToFirst()) {
        		startTime = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        		name = cursor.getString(cursor.getColumnIndex("Name"));
				do {
					latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
					longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
					points.add(new org.oscim.core.GeoPoint( latitude, longitude));
					if (cursor.isLast()) {
						endTime = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
					}
				} while (cursor.moveToNext());
			} else {
				startTime = 0;
			}
        	
        	cursor.close();
        	return new TrailData( name, points, startTime, endTime );
        }

        @Override
        public void onPostExecute(TrailData trail) {
            AddTrailDialog dialog = dialogRef.get();
            // Whatever ends the load early, the dialog is dismissed if still shown, so it never
            // stays open waiting.
            if (dialog == null || dialog.cancelled) {
            	if (dialog != null && dialog.isShowing()) dialog.dismiss();
            	return;
            }
            
            if (trail == null) {
            	if (dialog.isShowing()) dialog.dismiss();
            	return;
            }
            
            // Fewer than two points cannot form a path; an info dialog is shown instead. This also
            // guarantees that the first and last index used below exist.
            if (trail.points == null || trail.points.size() < 2) {
            	if (dialog.isShowing()) dialog.dismiss();
            	if (dialog.getContext() == null) return;
            	final Dialog myDialog = new Dialog(dialog.getContext(), R.style.ThemeDialogCustom);
    			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			myDialog.setContentView(R.layout.blue_dialog_one_button);
    			((TextView) myDialog.findViewById(R.id.title)).setText(R.string.information);
    			((TextView) myDialog.findViewById(R.id.msg)).setText(R.string.no_points_in_trail);
    			myDialog.findViewById(R.id.button1).setOnClickListener(
    					new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							myDialog.dismiss();
    						}
    					});
    			myDialog.show();
            	return;
            }
            
            // The list dialog closes before drawing; the trail is drawn only if the map is still
            // alive.
            dialog.dismiss();
            org.oscim.map.Map map = dialog.mapRef.get();
            if (map == null) return;
            int color = randomColor();
            // Path width is 2 dp; the gray glow underneath is twice as wide, so it shows as a
            // border on both sides.
            float lineWidth = GeoUnits.dpToPixels(2, dialog.getContext()); 
            org.oscim.layers.vector.PathLayer path = new org.oscim.layers.vector.PathLayer(map, color, lineWidth );
            org.oscim.layers.vector.PathLayer pathGlow = new org.oscim.layers.vector.PathLayer(map, Color.parseColor("#ff757575"), lineWidth * 2);
            path.setPoints(trail.points);
            pathGlow.setPoints(trail.points);
            
            AbstractList<org.oscim.layers.Layer> list = map.layers();
			// The glow is added before the colored path so the path is drawn over it.
			list.add(pathGlow);
            list.add(path);
            
            // The current map position is reused with only its center moved to the first point and
            // its zoom set to 16, then animated to.
            org.oscim.core.MapPosition layer = map.getMapPosition();
            layer.setPosition(trail.points.get(0));
            layer.setZoom(16);
            map.animator().animateTo(layer);
            map.updateMap(true);
            
            // The host is told which table was opened only when a name was given.
            if (this.tableName != null) dialog.host.openTrail(this.tableName);
            
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(dialog.getContext().getApplicationContext());
			String coordPref = sharedPref.getString("coordinate_pref", "deg");
			
			Bitmap bmp = BitmapFactory.decodeResource(dialog.getContext().getResources(), R.drawable.green_marker);
			int height = GeoUnits.dpToPixels( 40, dialog.getContext() );
            // Marker width keeps a 118:160 ratio to the 40 dp height; for example, a height of 100
            // px gives (int) 73.75 = 73 px.
            int width = (int) (118.0 * height / 160.0);
            Bitmap bitmapResized = Bitmap.createScaledBitmap(bmp, width, height, false);
			org.oscim.backend.canvas.Bitmap bitmap =  org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(new BitmapDrawable(dialog.getContext().getResources(), bitmapResized));
            // Both markers anchor at their bottom center, so the point of the pin sits on the
            // coordinate.
            org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(bitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            
            bmp = BitmapFactory.decodeResource(dialog.getContext().getResources(), R.drawable.checkered_marker);
            bitmapResized = Bitmap.createScaledBitmap(bmp, width, height, false);
			bitmap =  org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(new BitmapDrawable(dialog.getContext().getResources(), bitmapResized));
            org.oscim.layers.marker.MarkerSymbol finishSymbol = new org.oscim.layers.marker.MarkerSymbol(bitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        
            // Start marker on the first point; its listener shows the start bubble. The host keeps
            // the layer through addOverlayItem.
            MapItemRenderer startLayer = new MapItemRenderer( map, symbol, new StartMarkerTapListener( this, dialog, coordPref, trail, map ) );
            org.oscim.core.GeoPoint geoPoint = trail.points.get(0);
    		org.oscim.layers.marker.MarkerItem mapItem = new org.oscim.layers.marker.MarkerItem("", "", geoPoint);
    		startLayer.addItem(mapItem);
            map.layers().add(startLayer);
            dialog.host.addOverlayItem(startLayer);
            
            // Finish marker on the last point, set up the same way with the finish listener.
            MapItemRenderer finishLayer = new MapItemRenderer( map, finishSymbol, new FinishMarkerTapListener( this, dialog, trail, coordPref, map ) );
            geoPoint = trail.points.get(trail.points.size() - 1);
    		org.oscim.layers.marker.MarkerItem mapItem2 = new org.oscim.layers.marker.MarkerItem("", "", geoPoint);
    		finishLayer.addItem(mapItem2);
            map.layers().add(finishLayer);
            dialog.host.addOverlayItem(finishLayer);
        }
      
        /**
         * Converts degrees to WorldWind angles and formats the UTM coordinate with a "UTM: "
         * prefix.
         */
        public static String formatUtm(double latitude, double longitude ) {
    		gov.nasa.worldwind.geom.Angle latitudeAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(latitude);
    		gov.nasa.worldwind.geom.Angle longitudeAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(longitude);
    		return "UTM: " + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(latitudeAngle, longitudeAngle).toString();
    	}
        

    	/**
    	 * Formats one coordinate for the given preference.
    	 */
    	public static String formatCoordinate(double coordinate, String coordinateMode) {
    		// "degminsec" and "degmin" use Android's Location.convert; any other mode keeps null
    		// here and is handled below.
    		String coordinateFormatted = null;
    		switch (coordinateMode) {
    		case "degminsec":
    			coordinateFormatted = Location.convert(coordinate,
    					Location.FORMAT_SECONDS);
    			break;
    		case "degmin":
    			coordinateFormatted = Location.convert(coordinate,
    					Location.FORMAT_MINUTES);
    			break;
    		}
    		// any other mode falls back to decimal degrees
    		if (coordinateFormatted == null) {
    			// Rounds to six decimals; for example 12.3456789 becomes 12345679 / 1000000.0 =
    			// 12.345679°.
    			coordinateFormatted = java.lang.Math.round(coordinate * 1000000)
    					/ 1000000.0 + "°";
    		}
    		return coordinateFormatted;
    	}
    	
    	public int randomColor() { // pick a random color for the trail
    		Random rand = new Random();
    		// nextInt(18) returns 0 to 17, one index for each of the 18 entries in the array.
    		int x = rand.nextInt(18);
    		int[] color = {Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.GREEN, Color.CYAN, -14848, -8273509, -605797, -12093285, -16743936, -12098634, -6397117, -2652161, -5637901, -6553345, -8060997, -4707027};
    		return color[x];
    	}

    }
	
	/**
	 * Path layer type that the remove button leaves on the map, since only PathLayers that are not
	 * TrailPath are removed.
	 */
	public static class TrailPath extends org.oscim.layers.vector.PathLayer {
		public TrailPath(org.oscim.map.Map map, int color, float lineWidth) {
			super(map, color, lineWidth);
		}	
	}
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_trail_dialog);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = (int) (width * 0.92);
		params.height = (int) (height * 0.70);
        
        // Same executor choice as for row taps, so the list load runs in parallel on Honeycomb and
        // later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new TrailListLoadTask( AddTrailDialog.this ).execute();
        } else {
            new TrailListLoadTask( AddTrailDialog.this ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      
        Button removeTrails = findViewById(R.id.remove_trails_button);
        removeTrails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				org.oscim.map.Map map = mapRef.get();
    			// With no map, or a map with no layers, there is nothing to remove, so the dialog
    			// just closes.
    			if (map == null) {
    				dismiss();
    				return;
    			}
    			org.oscim.map.Layers overlaysInMap = map.layers();
    			if (overlaysInMap == null || overlaysInMap.size() == 0) {
    				dismiss();
    				return;
    			}
    			final int size = overlaysInMap.size();
    			ArrayList<org.oscim.layers.vector.PathLayer> deleted = new ArrayList<org.oscim.layers.vector.PathLayer>();
    			// Removing while iterating by index would shift later layers down and skip some,
    			// so matches are collected first and removed in a second pass.
    			for (int i = 0; i < size; i++) { // we need to copy the overlays from the list, then remove them
    				org.oscim.layers.Layer item = overlaysInMap.get(i);
    				if (item instanceof org.oscim.layers.vector.PathLayer && !(item instanceof TrailPath)) {
    					deleted.add((org.oscim.layers.vector.PathLayer) item);
    				}
    			}
    			for (org.oscim.layers.vector.PathLayer overlay : deleted) {
    				map.layers().remove(overlay);
    			}

				// After the layers are removed, the host drops its own overlay records and redraws
				// before the dialog closes.
				host.clearOverlays();
				host.refreshMap();
				dismiss();
			}
		});
    }
    
    /**
     * Handles taps on the start bubble by clearing the host's selection; returning true consumes
     * the gesture.
     */
    static class StartBubbleTapListener implements org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> {
		@Override
		public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
			owner.dialog.host.clearSelection();			
			return true;
		}
		
		@Override
		public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
			return true;
		}	  

		final StartMarkerTapListener owner;
    	StartBubbleTapListener( StartMarkerTapListener owner ) {
    		this.owner = owner;
    	}
    	
    }
    
    /**
     * Tap handler for the start marker; it holds the trail and map needed to build the bubble.
     */
    static class StartMarkerTapListener implements org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> {
    	final AddTrailDialog dialog;
    	final String coordinateFormat;
    	final TrailData trail;
    	final org.oscim.map.Map map;
    	
    	StartMarkerTapListener( TrailLoadTask loader, AddTrailDialog dialog, String coordinateFormat, TrailData trail, org.oscim.map.Map map ) {
    		this.dialog = dialog;
    		this.coordinateFormat = coordinateFormat;
    		this.trail = trail;
    		this.map = map;
    	}

		@Override
		public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
			// The host selection is cleared before each new bubble is added.
			dialog.host.clearSelection();
			String coordinates, latString, lonString;
			
			// "utm" gives a single UTM line; every other mode formats latitude and longitude
			// separately, each on its own labeled line.
			if (coordinateFormat.equals("utm")) {
				coordinates = TrailLoadTask.formatUtm(trail.points.get(0).getLatitude(), trail.points.get(0).getLongitude());
			} else {
				latString = TrailLoadTask.formatCoordinate(trail.points.get(0).getLatitude(), coordinateFormat);
				lonString = TrailLoadTask.formatCoordinate(trail.points.get(0).getLongitude(), coordinateFormat);
				coordinates = dialog.latitudeLabel + latString + "\n" + dialog.longitudeLabel + lonString;
			}
			long startTime = trail.startTime;
			// Start time is shown with the default date-time format for the device locale.
			String dateText = DateFormat.getDateTimeInstance().format(
					new Date(startTime));
			String startTimeText = dialog.getContext().getString(R.string.start) + "\n" + dateText;
			LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
		    ViewGroup body = (ViewGroup) inflater.inflate(R.layout.mapsforge_bubble, null, false);
		    TextView textView = body.findViewById(R.id.mapsforge_bubble);
	  		textView.setText(trail.name + "\n\n" + startTimeText + "\n" + coordinates);
	  		// The inflated bubble view is rendered to a bitmap and used as the symbol of a new
	  		// marker layer at the first point.
	  		org.oscim.backend.canvas.Bitmap bitmap =  org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(OfflineVectorMap.viewToDrawable(dialog.getContext(), body));
	  		org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(bitmap, 0.5f, 1.35f);
	  		org.oscim.layers.marker.ItemizedLayer trackMarkerLayer = new OfflineVectorMap.TrackMarkerLayer( map, symbol);
	  		org.oscim.core.GeoPoint geoPoint = trail.points.get(0);
			org.oscim.layers.marker.MarkerItem mapItem = new org.oscim.layers.marker.MarkerItem("", "", geoPoint);
			trackMarkerLayer.addItem(mapItem);
			// A tap on the bubble itself goes to StartBubbleTapListener.
			trackMarkerLayer.setOnItemGestureListener(new StartBubbleTapListener(this));
	        map.layers().add(trackMarkerLayer);
	        return true;
		}

		@Override
		public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
			return true;
		}
	  }
    
    /**
     * Handles taps on the finish bubble by clearing the host's selection, the same way as the
     * start bubble.
     */
    static class FinishBubbleTapListener implements org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> {
		@Override
		public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
			owner.dialog.host.clearSelection();			
			return true;
		}
		
		@Override
		public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
			return true;
		}	  

		final FinishMarkerTapListener owner;
    	FinishBubbleTapListener( FinishMarkerTapListener owner ) {
    		this.owner = owner;
    	}
    	
    }
    
    /**
     * Tap handler for the finish marker; it mirrors the start handler but uses the last point and
     * endTime.
     */
    static class FinishMarkerTapListener implements org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> {
    	final AddTrailDialog dialog;
    	final TrailData trail;
    	final String coordinateFormat;
    	final org.oscim.map.Map map;
    	
    	FinishMarkerTapListener( TrailLoadTask loader, AddTrailDialog dialog, TrailData trail, String coordinateFormat, org.oscim.map.Map map ) {
    		this.dialog = dialog;
    		this.trail = trail;
    		this.coordinateFormat = coordinateFormat;
    		this.map = map;
    	}

		@Override
		public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface item) {
			dialog.host.clearSelection();
			
			// endTime is the TIMESTAMP of the trail's last row.
			long endTime = trail.endTime;
  			String dateText = DateFormat.getDateTimeInstance().format(
  					new Date(endTime));
  			String finishTimeText = dialog.getContext().getString(R.string.finish) + "\n" + dateText;
			
			String coordinates, latString, lonString;
			
			if (coordinateFormat.equals("utm")) {
				coordinates = TrailLoadTask.formatUtm(trail.points.get(trail.points.size() - 1).getLatitude(), trail.points.get(trail.points.size() - 1).getLongitude());
			} else {
				latString = TrailLoadTask.formatCoordinate(trail.points.get(trail.points.size() - 1).getLatitude(), coordinateFormat);
				lonString = TrailLoadTask.formatCoordinate(trail.points.get(trail.points.size() - 1).getLongitude(), coordinateFormat);
				coordinates = dialog.latitudeLabel + latString + "\n" + dialog.longitudeLabel + lonString;
			}
			
			LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
		    ViewGroup body = (ViewGroup) inflater.inflate(R.layout.mapsforge_bubble, null, false);
		    TextView textView = body.findViewById(R.id.mapsforge_bubble);
	  		textView.setText(trail.name + "\n\n" + finishTimeText + "\n" + coordinates);
	  		org.oscim.backend.canvas.Bitmap bitmap =  org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(OfflineVectorMap.viewToDrawable(dialog.getContext(), body));
	  		org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(bitmap, 0.5f, 1.35f);
	  		org.oscim.layers.marker.ItemizedLayer trackMarkerLayer = new OfflineVectorMap.TrackMarkerLayer( map, symbol);
  			// The bubble sits on the last point, the same point as the finish marker.
  			org.oscim.core.GeoPoint geoPoint = trail.points.get( trail.points.size() - 1);
			org.oscim.layers.marker.MarkerItem mapItem = new org.oscim.layers.marker.MarkerItem("", "", geoPoint);
			trackMarkerLayer.addItem(mapItem);
			trackMarkerLayer.setOnItemGestureListener(new FinishBubbleTapListener(this));
	        map.layers().add(trackMarkerLayer);
	        return true;
		}

		@Override
		public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface item) {
			return true;
		}
	  }
    
    

}
