/*
 * Shows two lists, one of fixed online map types and one of the vector map files found on external
 * storage, and starts the matching map activity when a row is tapped. newInstance puts the start
 * coordinates in the arguments, onCreate reads them and builds the type names, and
 * onActivityCreated binds those names to the online list. Each onResume rebuilds the downloaded
 * list, toggles the empty message and registers a local broadcast receiver that repeats both steps
 * when a file copy is reported; onPause unregisters it. Choices reach the map activities through
 * shared preferences (map_type, map_category, mapName, map_path) and intent extras.
 */
package com.torlenex.android.ezgps.satellite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.Activities.OfflineVectorMap;
import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.FileCopyingService;
import com.torlenex.android.ezgps.MapFileTable;
import com.torlenex.android.ezgps.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class lists the online map types and the already downloaded offline maps.
 * Each row of map names in the map list views doubles as both a label
 * and a button.  Click on a row of a downloaded map,  and the map will be dislayed
 * in the OfflineVectorMap activity.
 *
 */

public class OfflineMapManagerFragment extends Fragment {
	
	/**
	 * Labels for the online list, built in onCreate; their order fixes which list position maps to
	 * which map_type code in the click handler of onActivityCreated.
	 */
	private String[] mapTypeNames;
	/**
	 * -999 is kept when no arguments were given and is passed unchanged to both map activities.
	 */
	private double latitude = -999;
	private double longitude = -999;
	/**
	 * Created once in onCreate, then registered in onResume and unregistered in onPause.
	 */
	private FileCopiedReceiver fileCopiedReceiver;
	private SharedPreferences prefs;
	private ViewGroup rootView;
	
	public OfflineMapManagerFragment() {
		
	}
	
	/**
	 * Stores the coordinates under myLatitude and myLongitude, the keys onCreate reads before they
	 * go into the map intents.
	 */
	public static OfflineMapManagerFragment newInstance(double startingLatitude, double startingLongitude) {
		OfflineMapManagerFragment newInstance = new OfflineMapManagerFragment();
		Bundle args = new Bundle();
		args.putDouble("myLatitude", startingLatitude);
		args.putDouble("myLongitude", startingLongitude);
		newInstance.setArguments(args);
		return newInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Kept in a field because onActivityCreated and updateEmptyMessage look up views through
		// it after this method returns.
		rootView = (ViewGroup)(inflater.inflate(R.layout.fragment_view_map_from_list, container, false));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreate has already set prefs and mapTypeNames before this runs, so the adapter and the
		// click handler find them ready.
		final ListView listViewOfOnlineMaps = rootView.findViewById(R.id.list_online_maps);
		listViewOfOnlineMaps.setAdapter(new MapTypeAdapter(this));
		
		listViewOfOnlineMaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				
				// Turns the tapped row into a stored map_type code and then opens the online map;
				// for example, position 4 stores 6. A position with no case leaves map_type as it
				// was but still opens the map.
				switch (position) {
				case 0: //google standard
					// The list position must stay in the same order as mapTypeNames in onCreate. The
					// stored map_type codes are not in list order: for example, satellite is 2 and
					// terrain is 3.
					prefs.edit().putInt("map_type", 1).commit();
					break;
				case 1: //google terrain
					prefs.edit().putInt("map_type", 3).commit();
					break;
				case 2: //google sattellite
					prefs.edit().putInt("map_type", 2).commit();
					break;
				case 3: //google hybrid
					prefs.edit().putInt("map_type", 4).commit();
					break;
				case 4: //open street map
					prefs.edit().putInt("map_type", 6).commit();
					break;
				case 5: //hike/bike
					prefs.edit().putInt("map_type", 7).commit();
					break;
				case 6: //topo
					prefs.edit().putInt("map_type", 5).commit();
					break;
				case 7: //open topo
					prefs.edit().putInt("map_type", 9).commit();
					break;
				case 8: //canada toporama
					prefs.edit().putInt("map_type", 10).commit();
					break;
				case 9: //usgs topographic
					prefs.edit().putInt("map_type", 11).commit();
					break;
				case 10: //noaa marine usa
					prefs.edit().putInt("map_type", 12).commit();
					break;
				case 11: //world atlas
					prefs.edit().putInt("map_type", 8).commit();
					break;
				case 12: //national geographic
					prefs.edit().putInt("map_type", 13).commit();
					break;
				}
				// openStandardMap does not use its View argument, so null is enough; it also sets
				// map_category to 1.
				openStandardMap(null);
			}
		});
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments the -999 defaults stay in place.
		if (getArguments() != null) {
			latitude = getArguments().getDouble("myLatitude", -999);
			longitude = getArguments().getDouble("myLongitude", -999);
		}
		mapTypeNames = new String[] { 
				getString(R.string.standard_google_map),
				getString(R.string.google_terrain_map),
				getString(R.string.google_satellite_map),
				getString(R.string.hybrid_view),
				getString(R.string.open_street_map),
				getString(R.string.hike_bike_map),
				getString(R.string.world_topo_map),
				getString(R.string.open_topo_map),
				getString(R.string.canada_toporama),
				getString(R.string.usgs_topographic_map),
				getString(R.string.noaa_marine_usa),
				getString(R.string.world_atlas),
				getString(R.string.national_geographic),
				 
			};
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		
		// Resets the name the download service last handled whenever that service is not running,
		// so the busy check in setupVectorMapList is not compared against a name left from an
		// earlier download.
		if (!Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext().getApplicationContext())) {
			DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
		}
		fileCopiedReceiver = new FileCopiedReceiver(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so copy broadcasts are handled only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(fileCopiedReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list on every resume so that maps added or removed in the meantime show up.
		setupVectorMapList();
		updateEmptyMessage();
		// Repeats the reset from onCreate, because the service may have ended while the fragment
		// was paused.
		if (!Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext())) {
			DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
		}
		// Only local broadcasts with this action reach the receiver, which reruns
		// setupVectorMapList and updateEmptyMessage.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(fileCopiedReceiver, new IntentFilter("trailblazer_file_copied"));
	}
	
	// Fills the list of downloaded vector maps from the /Maps folders of internal and or external storage.
		// A click on a row opens that map in OfflineVectorMap.
		private void setupVectorMapList() {
			// The click listener captures this same list, so a row position indexes the entry the
			// adapter shows there.
			final ArrayList<MapFile> maps = listDownloadedMaps();
			// Looked up through the activity, so the fragment's view must already be attached;
			// that holds in onResume and in the receiver, which runs only while resumed.
			final ListView listViewOfDownloadedMaps = getActivity().findViewById(R.id.list_vector_maps);
			listViewOfDownloadedMaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String mapName = maps.get(position).path;
					// Keeps the leading separator: a path ending in /Maps/x.map gives /x.map, and
					// the busy check below drops that first character before comparing.
					mapName = mapName.substring(mapName.lastIndexOf(File.separator));
					
					// a map that is still being downloaded or copied cannot be opened yet
					if ((Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext())
							|| Main.isServiceRunning(FileCopyingService.class, getContext())) 
							&& DownloadingAndUnzippingServiceII.lastEntryName.equals(mapName.substring(1))) {
						// Shown instead of opening the map when a download or copy service is
						// running and the last entry it handled is this file.
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_EZBlueAlertDialog);
						builder.setTitle(R.string.app_name);
		    			builder.setIcon(R.drawable.ic_launcher);
		    			builder.setMessage(R.string.wait_for_download_to_finish);
		    			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    				}
		    			});
		    			builder.show();
					} else {
					
					Intent i = new Intent(getContext().getApplicationContext(), OfflineVectorMap.class);
					Bundle b = new Bundle();
					b.putString("mapName", mapName);
					b.putDouble("myLatitude", latitude);
					b.putDouble("myLongitude", longitude);
					b.putBoolean("from_mapman", true);
					// The name and path go into preferences as well as the extras, with
					// map_category 2 for a downloaded map against 1 in openStandardMap.
					prefs.edit().putString("mapName", mapName).commit();
					prefs.edit().putString("map_path", maps.get(position).path).commit();
					prefs.edit().putInt("map_category", 2).commit();
					i.putExtras(b);
					startActivity(i);
					}
					
				}
			});
			
		    // Set our custom array adapter as the ListView's adapter.
			listViewOfDownloadedMaps.setAdapter(new MapFileAdapter(this, maps));
		}
		
		/**
		 * Backs the online list with mapTypeNames, one row per name in the rowlayout text view.
		 */
		private static class MapTypeAdapter extends ArrayAdapter<String> {
		    
		    
		    public MapTypeAdapter(final OfflineMapManagerFragment owner) {
				super(owner.getContext(), 
						R.layout.online_maps_row_source, 
						R.id.rowlayout, 
						owner.mapTypeNames);
			}
		    
		}
		
		/**
		 * One downloaded map as listed: a display name taken from a string resource, its absolute
		 * path, its size in MB to two decimals and the label of the storage it was found on.
		 */
		public static class MapFile {
			public String displayName, path, storageLabel;
			public double sizeMb;
			
			public MapFile(final String displayName, final String path, 
					final double sizeMb, final String storageLabel) {
				this.displayName = displayName;
				this.path = path;
				this.sizeMb = sizeMb;
				this.storageLabel = storageLabel;
			}
			
		}
		
		/**
		 * Static and holding only a weak reference, so the registered receiver does not keep the
		 * fragment alive.
		 */
		private static class FileCopiedReceiver extends BroadcastReceiver {
			
			private WeakReference<OfflineMapManagerFragment> ownerRef;
			
			public FileCopiedReceiver(final OfflineMapManagerFragment owner) {
				ownerRef = new WeakReference<OfflineMapManagerFragment>(owner);
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				final OfflineMapManagerFragment owner = ownerRef.get();
				// The fragment has been collected, so there is no list left to refresh.
				if (owner == null) {
					return;
				}
				owner.setupVectorMapList();
				owner.updateEmptyMessage();
			}
		}
		
		/**
		 * Keeps its own reference to the list, so getView reads the same entries the click handler
		 * uses.
		 */
		private static class MapFileAdapter extends ArrayAdapter<MapFile> {
		    OfflineMapManagerFragment owner;
		    ArrayList<MapFile> maps;
		    
		    MapFileAdapter(final OfflineMapManagerFragment fragment, final ArrayList<MapFile> offlineMaps) {
				super(fragment.getContext(), 
						R.layout.map_manager_row_source, 
						R.id.rowlayout, 
						offlineMaps);
				this.owner = fragment;

				this.maps = offlineMaps;
			}
		
		    // View holder pattern is used to buffer the calls to 
		    // findViewById.  This improves performance.
		    public View getView(int position, View convertView, ViewGroup parent) {
		        final View rowView;
		        final RowViewHolder rowViewHolder;
		        
		        // A recycled row already carries its holder in its tag, so the view lookups run
		        // only for newly inflated rows.
		        if (convertView == null) {
		            rowViewHolder = new RowViewHolder();

		            final LayoutInflater inflater = LayoutInflater.from(owner.getContext());
		            rowView = inflater.inflate(R.layout.map_manager_row_source, null);
		            
		            final TextView name = rowView.findViewById(R.id.rowlayout);
		            final TextView size = rowView.findViewById(R.id.file_size);
		            rowViewHolder.nameView = name;
		            rowViewHolder.sizeView = size;
		            rowView.setTag(rowViewHolder);
		        } else {
		            rowView = convertView;
		            rowViewHolder = (RowViewHolder)convertView.getTag();
		        }
		        
		        final OfflineMapManagerFragment.MapFile map = this.maps.get(position);
		        rowViewHolder.nameView.setText(map.displayName);
		        // Shows text such as 1.43 MB   (label), where the label names the storage
		        // directory the file was found in.
		        rowViewHolder.sizeView.setText(map.sizeMb + " MB   (" + map.storageLabel + ")");
		        return rowView;
		    }
		}
		
		public static class RowViewHolder{
			public TextView nameView, sizeView;
		}
		
		
		/**
		 * Falls back to the root of external storage when getExternalFilesDirs is missing at run
		 * time; callers append /Maps themselves.
		 */
		@SuppressLint("NewApi")
		public File[] getStorageDirs(final Context context) {
			try {
				return ContextCompat.getExternalFilesDirs(context, null);
			} catch (NoSuchMethodError e) {
				return new File[]{Environment.getExternalStorageDirectory()};
			}
		}
		

		
		/**
		 * Scans the Maps folders of the external files directories for
		 * known vector map files and returns them as an ArrayList of
		 * MapFile entries with name, path, size and storage label.
		 */
		public ArrayList<MapFile> listDownloadedMaps(){
			// Stays empty when external storage is not mounted or when no folder holds a file name
			// from MapFileTable.
			ArrayList<OfflineMapManagerFragment.MapFile> maps = new ArrayList<OfflineMapManagerFragment.MapFile>();
			boolean mExternalStorageAvailable = false;
			
			
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    // We can read and write the media
			    mExternalStorageAvailable = true;
			} 
			
			if (mExternalStorageAvailable) {
				// One entry per storage volume; the first is labelled internal memory, and every
				// later one, or any entry after a null one, is labelled SD card.
				final File[] dirs = ContextCompat.getExternalFilesDirs(getContext(), "Maps");
				String where = getString(R.string.internal_memory);
				for(File dir : dirs) {
					
					if (dir == null) {
						where = getString(R.string.sd_card);
						continue;
					}
					
					String[] mapList = dir.list();
					
					if ((mapList != null) && (mapList.length > 0)) {
						int mapCount = 0;
						ArrayList<Integer> ids = new ArrayList<Integer>();
						// getString is later called on the keys, so keys are string resource ids
						// used as display names and values are file names; only files named in the
						// table are listed.
						HashMap<Integer, String> mapFileNames = MapFileTable.getMapFileNames();
						
						for (int i = 0; i < mapList.length; i++) {
							// A file whose name is not a value in the table gets null and is
							// skipped.
							final Integer keyID = findKeyByName(mapFileNames, mapList[i]);
							if (keyID != null) {
								mapCount++;
								ids.add(keyID);
							}
						}
						// mapCount always equals ids.size(), so this skips the loop only when
						// nothing matched.
						if (mapCount > 0) {
							for (Integer id : ids) {
								final String displayName = getString(id);
								// The path is rebuilt from the table's file name for that id,
								// which is the listed name whenever the values are unique.
								final String fullPath = dir.getAbsolutePath() + File.separator + mapFileNames.get(id);
								final File aMap = new File(fullPath);
								long mapLengthLong = 0;
								// A file that has vanished since the folder was listed gets size
								// 0.
								if (aMap.exists()){
									mapLengthLong = aMap.length();
								}
								// size in megabytes, rounded to two decimals
								double mapLengthDouble = mapLengthLong * 100L;
								// Works in hundredths of a MB: 1,500,000 bytes times 100 is
								// 150,000,000, divided by 1,048,576 gives 143.05, which rounds to
								// 143 and becomes 1.43.
								mapLengthDouble = (int)Math.round(mapLengthDouble/1048576);
								mapLengthDouble = mapLengthDouble/100;
								final OfflineMapManagerFragment.MapFile mapFile = new OfflineMapManagerFragment.MapFile(
										displayName, fullPath, mapLengthDouble, where);
								maps.add(mapFile);
							}
						}
					}
					where = getString(R.string.sd_card);
				}
				
				
			}
			return maps;
		} 
		

		// Find a map ID by the file name
		public Integer findKeyByName(HashMap<Integer, String> map, String value) {
			// Linear search over the entries that returns the first key whose value equals the
			// name, or null when none does; value must be non-null.
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				if (value.equals(entry.getValue())) {
					return entry.getKey();
				}
			}
			return null;
		}

	public void openStandardMap(View view) {
		// Loads prefs when this is called before onCreate has set them.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		}
		prefs.edit().putInt("map_category", 1).commit(); // sets map category to id 1
		// Opens the online map activity, with map_category 1 and the start coordinates (possibly
		// the -999 defaults) as extras.
		Intent intent = new Intent(getContext().getApplicationContext(), com.torlenex.android.ezgps.Activities.Map.class);
		Bundle bundle = new Bundle();
		bundle.putDouble("myLatitude", latitude);
		bundle.putDouble("myLongitude", longitude);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	/**
	 * This method scans the offline map directories to see if there are any maps present.
	 * It returns true if there is at least one file named in MapFileTable, as the list shows.
	 */
	public boolean hasOfflineMaps(final Context context) {
		boolean mExternalStorageAvailable = false;
		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read 
		    
		    mExternalStorageAvailable = true;
		} 
		
		if (mExternalStorageAvailable) {
			// Unlike listDownloadedMaps, this takes the base directories and appends /Maps itself,
			// so the fallback in getStorageDirs applies here.
			final File[] dirs = getStorageDirs(context);
			
			ArrayList<String> mapNames = new ArrayList<String>();
			
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					if (dirs[i] == null) {
						continue;
					}
					
					File mapDir = new File(dirs[i].getPath() + "/Maps");
					
					if (mapDir.exists()) {
						// Gathers the entry names of every Maps folder that exists.
						mapNames.addAll(Arrays.asList(mapDir.list()));
					}
				}
			}
			// Keeps only names that are values in MapFileTable; for example, a folder with one
			// known map file and one other file leaves a single name.
			mapNames.retainAll(MapFileTable.getMapFileNames().values());
		    

			// Copies the remaining names into an array, so the check below is true exactly when at
			// least one known name remained.
			String[] mapList = new String[mapNames.size()];
			for (int i = 0; i < mapNames.size(); i++) {
				if (i < mapNames.size()) {
					mapList[i] = mapNames.get(i);
				}
			}

			if ((mapList != null) && (mapList.length > 0) && (mapList[0] != null)) {
				return true;
			}	
		} 
		return false;
	}

	/**
	 * Runs on every resume and after each copy broadcast, right after the list is rebuilt.
	 */
	private void updateEmptyMessage() {
		//if there are no maps, put a message to tell the user what to do
		if (!hasOfflineMaps(getContext())) {
			// With no known map files the list is hidden and the hint is shown; INVISIBLE keeps
			// the list's space in the layout.
			rootView.findViewById(R.id.list_vector_maps).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.no_maps_message).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.list_vector_maps).setVisibility(View.VISIBLE);
			// GONE removes the hint from the layout entirely.
			rootView.findViewById(R.id.no_maps_message).setVisibility(View.GONE);
		}
		
	}
	
	
}
