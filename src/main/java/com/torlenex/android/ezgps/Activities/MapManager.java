/*
 * Drives the map chooser screen: a fixed list of online map sources and a list of offline map
 * files found in the app's external Maps folders. Picking an online source saves its map_type and
 * category 1, then opens Map. Tapping an offline map goes through MapItemClickListener to view or
 * delete it. onResume rebuilds the offline list and its visibility, so deletions and new downloads
 * show on return. In both findOfflineMaps and hasOfflineMaps, a file counts only when its name
 * appears among MapFileTable's values.
 */
package com.torlenex.android.ezgps.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.MapFileTable;
import com.torlenex.android.ezgps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class MapManager extends AppCompatActivity {
	
	/**
	 * Shared with the listeners in this package, which read and write mapName, map_path and
	 * map_category.
	 */
	SharedPreferences preferences;
	/**
	 * Location from the launching intent, passed on to the offline viewer; -999 stays when the
	 * intent lacks the extras.
	 */
	double latitude = -999, longitude = -999;
	/**
	 * Display names of the online sources; the order must match the position switch in onCreate.
	 */
	private String[] mapTypeNames;
	/**
	 * One offline map row: display name, absolute file path, size in MB to two decimals, and the
	 * label of the storage it was found on.
	 */
	public static class MapInfo {
		public String name;
		public String path;
		public double sizeMb;
		public String storageLabel;
		public MapInfo(String n, String p, double s, String storage) {
			name = n;
			path = p;
			sizeMb = s;
			storageLabel = storage;
		}
	}
	
	/**
	 * Shows the offline list only when hasOfflineMaps finds at least one known map file; otherwise
	 * the "no maps" message takes its place.
	 */
	final void refreshMapListVisibility() {
			
		boolean result = hasOfflineMaps(this);
		
		if (!result) {
			findViewById(R.id.list_vector_maps).setVisibility(View.INVISIBLE);
			findViewById(R.id.no_maps_message).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.list_vector_maps).setVisibility(View.VISIBLE);
			findViewById(R.id.no_maps_message).setVisibility(View.GONE);
		}
	}

	
	/**
	 * The click listener is built with the same list as the adapter, so positions in both refer to
	 * the same MapInfo.
	 */
	final void loadOfflineMapList() {

			ArrayList<MapInfo> maps = findOfflineMaps();
			ListView lv = findViewById(R.id.list_vector_maps);
			lv.setOnItemClickListener(new MapItemClickListener(this, maps));
			lv.setAdapter(new OfflineMapAdapter(this, maps));
	}
		
	
	
	public void downloadMap(View v) {
		openMapDownloader(MapManager.this);
	}

		
    /**
     * Walks each app-specific external Maps directory and builds a MapInfo for each file whose
     * name MapFileTable knows; returns an empty list when external storage is not mounted.
     */
    public ArrayList<MapInfo> findOfflineMaps() {
    	ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
    	File[] storageDirs;
    	
		boolean isSdAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSdAvailable) {

			storageDirs = ContextCompat.getExternalFilesDirs(this, "Maps");
			String storage;
			File parentDir;
			// The first storage directory is internal memory, any later ones are SD cards
			storage = this.getString(R.string.internal_memory);
			// storage is switched to the SD label at the end of every pass, skipped ones included,
			// so only index 0 keeps the internal label.
			for (int i = 0; i < storageDirs.length; i++) {
				parentDir = storageDirs[i];
				if (parentDir == null) {
					storage = this.getString(R.string.sd_card);
					continue;
				}
				
				String[] fileList = parentDir.list();

				if (fileList == null || fileList.length <= 0) {
					storage = this.getString(R.string.sd_card);
					continue;
				}
				
				ArrayList<Integer> mapValues = new ArrayList<Integer>();
				HashMap<Integer, String> hashMap = MapFileTable.getMapFileNames();
				int count = 0;
				for (int x = 0; x < fileList.length; x++) {
					// Only names found among the table's values count; other files in the folder
					// are ignored.
					Integer id = findKeyForName(hashMap, fileList[x]);
	    			if (id != null) {
	    				count++;
	    				mapValues.add(id);
	    			}
	    		}
				
				if (count <= 0) {
					storage = this.getString(R.string.sd_card);
					continue;
				}
				
				// Found some maps
				for (Integer val : mapValues) {
					// The table key is a string resource id, so getString turns it into the shown
					// name.
					String mapName = getString(val);
					String mapPath = parentDir.getAbsolutePath() + File.separator + hashMap.get(val);
					double fileSize;
	    			File mapFile = new File(mapPath);
	    			if (mapFile.exists()) {
	    				fileSize = mapFile.length();
	    			} else {
	    				fileSize = 0;
	    			}
	    			
					// Rounds bytes to MB with two decimals: 1,572,864 bytes times 100 is
					// 157,286,400, divided by 1,048,576 gives 150, and dividing by 100 gives 1.5.
					fileSize *= 100;
					fileSize = (int)Math.round(fileSize / (1024*1024));
					fileSize /= 100;
					maps.add(new MapInfo(mapName, mapPath, fileSize, storage));
				}
					
				storage = this.getString(R.string.sd_card);
				
			}
		}	
		
    	return maps;
    }

    /**
     * Binds MapInfo rows into map_manager_row_source, reusing recycled rows through a MapRowHolder
     * kept as the row's tag.
     */
    private static class OfflineMapAdapter extends ArrayAdapter<MapInfo> {

    	MapManager owner;
    	ArrayList<MapInfo> maps;
    	OfflineMapAdapter(MapManager activity, ArrayList<MapInfo> m) {
			super(activity, R.layout.map_manager_row_source, R.id.rowlayout, m);
			owner = activity;
			maps = m;		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
			View row = null;
			MapRowHolder viewsHolder = null;
			
			// A recycled row already carries its holder, so findViewById runs only when a row is
			// first inflated.
			if(convertView==null){
				LayoutInflater inflater=LayoutInflater.from(owner);
				row = inflater.inflate(R.layout.map_manager_row_source, null);
				
				viewsHolder = new MapRowHolder();
				viewsHolder.nameView = row.findViewById(R.id.rowlayout);
				viewsHolder.sizeView = row.findViewById(R.id.file_size);
				row.setTag(viewsHolder);

			} else{
				row = convertView;
				viewsHolder = (MapRowHolder) row.getTag();
			}

			MapInfo info = maps.get(position);
			viewsHolder.nameView.setText(info.name);
			// E.g. a 1.5 MB map shows 1.5 followed by " MB   (", the storage label and ")".
			viewsHolder.sizeView.setText(info.sizeMb + " MB   (" + info.storageLabel + ")");
			return row;
		}
    	
    }
    
	

	@Override
	public void onActivityResult(int request, int result, Intent data) {

		super.onActivityResult(request, result, data);

	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		// The no-title feature must be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.map_manager_layout);

    	mapTypeNames = new String[] { 
    			this.getString(R.string.standard_google_map), 
    			this.getString(R.string.google_terrain_map),
    			this.getString(R.string.google_satellite_map),
    			this.getString(R.string.hybrid_view),
    			this.getString(R.string.open_street_map),
    			this.getString(R.string.hike_bike_map),
    			this.getString(R.string.world_topo_map),
    			this.getString(R.string.open_topo_map),
    			this.getString(R.string.canada_toporama),
    			this.getString(R.string.usgs_topographic_map),
    			this.getString(R.string.noaa_marine_usa),
    			this.getString(R.string.world_atlas),
    			this.getString(R.string.national_geographic)
    	};
    	
    	preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	Intent myIntent = getIntent();
    	latitude = myIntent.getDoubleExtra("myLatitude", -999);
    	longitude = myIntent.getDoubleExtra("myLongitude", -999);
    	
    	// With no download running, the last entry name is reset so a finished download's name
    	// cannot block viewing a map in MapActionListener.
    	if (!Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, MapManager.this)) {
    		DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
    	}
    	
		ListView lv = findViewById(R.id.list_online_maps);
		lv.setAdapter(new MapSourceAdapter(this));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Translate the list position into the map_type value read by Map
				switch (position) {

					// Positions follow mapTypeNames, but the stored map_type numbers are not in
					// list order, e.g. position 4 stores 6 and position 6 stores 5.
					case 0:
						preferences.edit().putInt("map_type", 1).commit();
						break;
					case 1:
						preferences.edit().putInt("map_type", 3).commit();
						break;
					case 2:
						preferences.edit().putInt("map_type", 2).commit();
						break;
					case 3:
						preferences.edit().putInt("map_type", 4).commit();
						break;
					case 4:
						preferences.edit().putInt("map_type", 6).commit();
						break;
					case 5:
						preferences.edit().putInt("map_type", 7).commit();
						break;
	
					case 6:
						preferences.edit().putInt("map_type", 5).commit();
						break;
					case 7:
						preferences.edit().putInt("map_type", 9).commit();
						break;
					case 8:
						preferences.edit().putInt("map_type", 10).commit();
						break;
					case 9:
						preferences.edit().putInt("map_type", 11).commit();
						break;
					case 10:
						preferences.edit().putInt("map_type", 12).commit();
						break;
					case 11:
						preferences.edit().putInt("map_type", 8).commit();
						break;
					case 12:
						preferences.edit().putInt("map_type", 13).commit();
						break;
				}
				// showOnlineMap does not use its view argument, so null is passed.
				showOnlineMap(null);
			}	
		}); 
    	
	}
	
    private static class MapSourceAdapter extends ArrayAdapter<String> {

    	public MapSourceAdapter(MapManager activity) {
			// Reads activity.mapTypeNames at construction, so it must be created after onCreate
			// fills that array.
			super(activity, R.layout.online_maps_row_source, R.id.rowlayout, activity.mapTypeNames);
		}

    }
    

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

	
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every return, so maps downloaded or deleted in the meantime show up; the
		// reset below mirrors the one in onCreate.
		loadOfflineMapList();
		refreshMapListVisibility();
		if (!Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, MapManager.this)) {
    		DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
    	}
	}
	
	
	
    
	
    /**
     * Marks the online category before starting Map, loading preferences first if the field is
     * still null.
     */
    public void showOnlineMap(View v) {
    	Intent info = new Intent(MapManager.this, Map.class);
    	if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Category 1: online map
    	preferences.edit().putInt("map_category", 1).commit();
    	startActivity(info);
    }

	/**
	 * Looks for a "Maps" folder under each external files root and reports whether a file named
	 * in MapFileTable, as findOfflineMaps lists, is present in one.
	 */
	public static boolean hasOfflineMaps(Context context) {
		
		boolean isSdAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSdAvailable) {

			int numFiles;
			String[] fileList = null;
			File[] storageDirs = getMapStorageDirs(context);
			ArrayList<String> mapList = new ArrayList<String>();
			if (storageDirs != null) {
				for (int i = 0; i < storageDirs.length; i++) {
					if (storageDirs[i] == null) continue;
					
					
					// Each root gets "/Maps" appended, the same folder findOfflineMaps asks for by
					// name.
					File map_dir = new File(storageDirs[i].getPath() + "/Maps");

					if(map_dir.exists()){
						
						mapList.addAll(Arrays.asList(map_dir.list()));
					
					}
				}
			}
			// retainAll drops names not in MapFileTable, so other files are not counted.
			mapList.retainAll(MapFileTable.getMapFileNames().values());

			numFiles = mapList.size();

			
			// Copies the remaining names into an array; the method only reports whether that array
			// is empty.
			fileList = new String[numFiles];
			Iterator<String> it = mapList.iterator();
			int x = 0;
			while (it.hasNext()) {
				if (x < numFiles) 
					fileList[x] = it.next();
				else 
					break;
				x++;
			}
		    

			if (fileList.length <= 0 || fileList[0] == null) return false;
			
		
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the external files roots; where the compat call is missing at runtime, falls back to
	 * the single shared external storage root.
	 */
	@SuppressLint("NewApi")
	public static File[] getMapStorageDirs(Context context) {	
		
		try {
			return ContextCompat.getExternalFilesDirs(context, null);
    	} catch (NoSuchMethodError e) {
    		return new File[] {Environment.getExternalStorageDirectory()};
    	}
		
	}
	
	
	/**
	 * Cached row views, stored as the row tag by OfflineMapAdapter.
	 */
	public static class MapRowHolder {
		public TextView nameView, sizeView;
    }

	/**
	 * Reverse lookup by linear scan: returns the key whose value equals fileName, or null if there
	 * is none; with duplicate values, the HashMap's iteration order picks the key.
	 */
	public Integer findKeyForName(HashMap<Integer, String> hashmap, String fileName) {
		for (Entry<Integer, String> entry : hashmap.entrySet()) {
			if (fileName.equals(entry.getValue())) return entry.getKey();
		}
		return null;
	}	
	
	
	/**
	 * Without a network it only shows a notice and returns. Otherwise it opens MapDownloader, for
	 * a result with request code 4 when called from a MapManager, and falls back to a plain start
	 * if that throws.
	 */
	public static void openMapDownloader(final Context context) {
		
		if (Main.isNetworkConnected(context) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.internet_connection_required);
			builder.setTitle(R.string.app_name);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        AlertDialog alertDialog = builder.show();
	        try {
				((ViewGroup)alertDialog.getWindow().getDecorView()).getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.primary)));
				DisplayMetrics metrics = new DisplayMetrics();
				// context may not be an activity, so the display metrics come from the window
				// service.
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
				params.width = (int)(metrics.widthPixels*0.9);
				alertDialog.getWindow().setAttributes(params);
			} catch (Exception e) {

			}

			return;
		}
		
		Intent downloaderIntent = new Intent(context, MapDownloader.class);
		if (context instanceof MapManager) {
			try {
				((MapManager)context).startActivityForResult(downloaderIntent, 4);
			} catch (Exception e) {
				context.startActivity(downloaderIntent);
			}
		} else {
			context.startActivity(downloaderIntent);
		}
	}
}
