/*
 * Shows an expandable list of ten regions, each with its downloadable maps and their listed sizes,
 * and starts a background download service when the user taps a map. onActivityCreated loads the
 * size catalog into sizeData, builds the headers and per-region name lists in initRegions,
 * attaches the adapter and list listeners, and creates a progress receiver. onResume registers
 * that receiver for local progress broadcasts and onPause unregisters it. A tap checks the
 * network, mounted storage and the two services, picks a storage directory, and compares its free
 * bytes with the needed size before starting the service with the item, category and directory as
 * extras. The tap handler creates the progress dialog, bar and report fields, and the receiver
 * later updates and dismisses them.
 */
package com.torlenex.android.ezgps.satellite;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.ezgps.Activities.Main;
import com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII;
import com.torlenex.android.ezgps.FileCopyingService;
import com.torlenex.android.ezgps.MapSizeCalculator;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.RegionCatalog;
import com.torlenex.android.ezgps.RegionCatalog2;
import com.torlenex.android.ezgps.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMapFragment extends Fragment {

	/**
	 * Size catalog from RegionCatalog2, loaded in onActivityCreated; getMapSize reads it for the
	 * space check and the adapter reads it for each row's size label.
	 */
	private JSONObject sizeData;
	/**
	 * Captured in onCreateView and used as the context when the service intents get their class
	 * name.
	 */
	private Context hostContext;
	/**
	 * Created in onActivityCreated and registered with LocalBroadcastManager only between onResume
	 * and onPause.
	 */
	private BroadcastReceiver progressReceiver;
	/**
	 * Rebuilt on each accepted tap; the receiver acts only while this dialog is showing.
	 */
	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView downloadReport;
	private SharedPreferences prefs;
	private static final Pattern PATH = Pattern.compile("/");
	/**
	 * Catalog key of the last tapped map, taken from getStateName rather than from the displayed
	 * text; it is sent to the service and used in the size lookup.
	 */
	private String tappedItem = "";
	/**
	 * Continent key for the last tap, taken from countryKeys at the tapped group position.
	 */
	private String tappedCategory = "";
	/**
	 * Written from the latest progress broadcast, and reset to 0 when a new download is started.
	 */
	private long bytesDownloaded = 0;
	private long totalBytes = 0;

	/**
	 * Each map's keys are the catalog names used for size lookups and the service, and its values
	 * are string resource ids for display; TreeMap iterates in key order, which fixes each child's
	 * position.
	 */
	private TreeMap<String, Integer> usaStates;
	private TreeMap<String, Integer> europeStates;
	private TreeMap<String, Integer> canadaStates;
	private TreeMap<String, Integer> australiaStates;
	private TreeMap<String, Integer> africaStates;
	private TreeMap<String, Integer> centralAmericaStates;
	private TreeMap<String, Integer> asiaStates;
	private TreeMap<String, Integer> southAmericaStates;
	private TreeMap<String, Integer> caribbeanStates;
	private TreeMap<String, Integer> russiaStates;

	/**
	 * initRegions fills positions 0 to 9 in the same order as regionKeys, and getStateName depends
	 * on that match.
	 */
	private HashMap<Integer, TreeMap<String, Integer>> stateMapsByRegion; // group position -> that region's map of names to string resources

	/**
	 * Continent keys from RegionCatalog, read by group position, so their order has to match
	 * regionKeys for size lookups and downloads to hit the right entry.
	 */
	private ArrayList<String> countryKeys;
	/**
	 * Inflated in onCreateView; onActivityCreated needs it already set to find the list view.
	 */
	private ViewGroup rootView;

	private ExpandableListView listView;

	// expandableListAdapter
	private RegionListAdapter regionAdapter;
	// region header titles
	private List<String> regionKeys;
	// child data in format of header title, child title
	private HashMap<String, List<String>> regionMaps;
	private int expandedGroup; // currently expanded group, -1 when all are collapsed
	
	public DownloadMapFragment() {
		// Required empty public constructor
	}

 	/**
 	 * Runs after onCreateView, so rootView is already inflated; the data is built before the
 	 * adapter because the adapter keeps the same list and map objects.
 	 */
 	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = rootView.findViewById(R.id.lvExp);
		
		// sizeData has to be loaded before the list draws any child, because getChildView reads it
		// for the size label.
		RegionCatalog2 catalog = new RegionCatalog2();
		sizeData = catalog.parseCatalog();
		initRegions();

		// The adapter stores the regionKeys and regionMaps references it is given, so later
		// changes to them show up in the list.
		regionAdapter = new RegionListAdapter(this, regionKeys, regionMaps);

		// setting list adapter
		listView.setAdapter(regionAdapter);

		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				expandedGroup = groupPosition;

			}
		});

		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				expandedGroup = -1;
			}
		});
		// ListView child click listener
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {

				// When the network or the storage check fails, control falls to the two checks
				// after this block, and each of them can show its own alert.
				if (isNetworkConnected() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					// While a download service is running, a new download is refused and the user
					// is asked to wait.
					if (!Main.isServiceRunning(DownloadingAndUnzippingServiceII.class, getContext())) {
						// The same refusal applies while the file copying service is running.
						if (!Main.isServiceRunning(FileCopyingService.class, getContext())) {
							// The displayed map name and region header are used only for the
							// toast.
							String item = regionMaps.get(regionKeys.get(groupPosition)).get(childPosition);
							Toast.makeText(getContext(), item + ", " + regionKeys.get(groupPosition), Toast.LENGTH_SHORT).show();

							// The service and the size lookup get catalog keys, not the localized
							// text the row shows.
							tappedCategory = countryKeys.get(groupPosition);
							tappedItem = getStateName(groupPosition, childPosition);

							// Clears the count from any earlier download before the new service
							// starts reporting.
							bytesDownloaded = 0;
							// The dialog is built here but shown only after the storage and space
							// checks pass.
							progressDialog = new Dialog(getContext());
							progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							progressDialog.setContentView(R.layout.download_progress_dialog);
							progressBar = progressDialog.findViewById(R.id.download_progress_bar);
							// Back can dismiss the dialog, but a touch outside cannot; only the
							// cancel button below also stops the service.
							progressDialog.setCancelable(true);
							progressDialog.setCanceledOnTouchOutside(false);
							downloadReport = progressDialog.findViewById(R.id.download_report);

							Button b = progressDialog.findViewById(R.id.cancel_download);
							// Cancel stops the service, clears the download_in_progress preference
							// with a synchronous commit, and resets the bar before closing.
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Stop the download service
									// Then set the download_in_progress flag preference.
									Intent intent = new Intent();
									intent.setClassName(getContext(), "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");
									getActivity().stopService(intent);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("download_in_progress", false);
									editor.commit();
									progressBar.setProgress(0);
									progressDialog.dismiss();
								}
							});

							// Collect the available external storage directories.
							ArrayList<File> externalCards = new ArrayList<>();
							// getExternalFilesDirs gives one entry per storage volume, with null
							// for a volume that is not available, so nulls are dropped below.
							File[] files = ContextCompat.getExternalFilesDirs(getContext(), null);
							boolean memoryError = false;

							// A null or empty array means no app directory on any volume, and the
							// user gets the insufficient-memory alert.
							if (files == null || files.length == 0) {
								memoryError = true;
							} else {
								for (File file : files) {
									if (file != null) {
										externalCards.add(file);
									}
								}

								if (externalCards.size() == 0) {
									memoryError = true;
								}
							}

							// The tap is not consumed when there is nowhere to store the map.
							if (memoryError) {
								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
								alert.setTitle(R.string.app_name);
								alert.setMessage(R.string.insufficient_memory);
								alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								alert.show();

								return false;
							}

							final File[] storageLocations = externalCards.toArray(new File[externalCards.size()]);
							// With exactly one usable volume, the download goes to the primary app
							// directory without asking.
							if (storageLocations.length == 1) {

								// There is only one external storage card.  Only the internal storage can be used.  Check to see if the there is enough free storage to accommodate the anticipated download.
								final String destinationPath = getContext().getExternalFilesDir(null).getAbsolutePath();
								long available = StorageUtils.getAvailableBytes(destinationPath); // This is in bytes.
								// The space needed is the listed map size plus the extra space, which
								// getExtraSpaceMb gives in megabytes, plus a fixed 5 MB margin. For
								// example, a 120,000,000 byte map with 3 MB of extra space needs
								// 120,000,000 + 3,000,000 + 5,000,000 = 128,000,000 bytes. If the
								// size lookup fails, getMapSize gives 0 and only the extra space and
								// margin are checked.
								long mapSize = getMapSize(sizeData, tappedCategory, tappedItem);
								long extraSpace = new MapSizeCalculator().getExtraSpaceMb(tappedItem);
								extraSpace = extraSpace * 1000000;
								mapSize += extraSpace;
								mapSize += 5000000; // additional 5 mb

								// Offset 0 selects the internal-memory wording in showMemoryError.
								if (available < mapSize) {
									// Calculate and report the available memory and the anticipated required memory to download and unzip the map.
									showMemoryError(available, mapSize, 0);
									return false;
								}


								// The dialog is shown before the service starts, so the receiver's
								// isShowing check lets the first progress broadcasts through.
								progressDialog.show();
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("tappedItem", tappedItem);
								bundle.putString("tappedCategory", tappedCategory);
								bundle.putString("downloadDirectory", destinationPath);
								intent.putExtras(bundle);
								intent.setClassName(hostContext, "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");
								// From API 26 (O) a service started with startForegroundService
								// has to move itself to the foreground; on older levels
								// startService is used.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
									getContext().startService(intent);
								} else {
									getContext().startForegroundService(intent);
								}

							} else if (storageLocations.length > 1) {
								// Ask the user to select the destination storage device.
								final String[] paths = new String[storageLocations.length];

								// The nulls were already removed from externalCards, so every slot
								// of paths is filled.
								int pathsLength = 0;
								for (File f : storageLocations) {
									if (f != null) {
										paths[pathsLength] = f.getAbsolutePath();
										pathsLength++;

									}
								}

								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
								alert.setTitle(R.string.select_download_location);


								ListAdapter adapter;

								// The adapter labels row 0 as internal memory and every other row
								// as an SD card.
								adapter = new StorageChoiceAdapter(getContext(), paths);

								alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										// Same required-size sum as the single-volume branch, but
										// measured on the chosen path.
										long available = StorageUtils.getAvailableBytes(paths[which]);
										long mapSize = getMapSize(sizeData, tappedCategory, tappedItem);
										long extraSpace = new MapSizeCalculator().getExtraSpaceMb(tappedItem);
										extraSpace = extraSpace * 1000000;
										mapSize += extraSpace;
										mapSize += 5000000; // additional 5 mb


										if (available < mapSize) {
											// Calculate and report the available memory and the anticipated required memory to download and unzip the map.
											int offset = 0;
											// Any row after the first gets the SD card wording in
											// the error message.
											if (which > 0) {
												offset = 1;
											}
											showMemoryError(available, mapSize, offset);
											return;
										}

										progressDialog.show();
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putString("tappedItem", tappedItem);
										bundle.putString("tappedCategory", tappedCategory);
										bundle.putString("downloadDirectory", paths[which]);
										intent.putExtras(bundle);
										intent.setClassName(hostContext, "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
											getContext().startService(intent);
										} else {
											getContext().startForegroundService(intent);
										}
									}

								});

								// This styling depends on the dialog's view layout, so any failure
								// is swallowed and the dialog keeps its default look.
								AlertDialog theAlertDialog = alert.show();
								// This styling depends on the dialog's view layout, so any failure
								// is swallowed and the dialog keeps its default look.
								try {
									ViewGroup decorView = (ViewGroup) theAlertDialog.getWindow().getDecorView();
									decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
									final DisplayMetrics displayMetrics = new DisplayMetrics();
									getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
									// The dialog is stretched to 90% of the screen width, so a
									// 1080 px wide screen gives 972 px.
									final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
									final android.view.WindowManager.LayoutParams params = theAlertDialog.getWindow().getAttributes();
									params.width = dialogWidth;
									theAlertDialog.getWindow().setAttributes(params);
								} catch (Exception ignore) {
								}
							}
							// Returning false leaves the click unconsumed, both after starting the
							// download and after offering the location choice.
							return false;
						} else {
							// Reached when the file copying service is running; the user gets the
							// same wait message as for a running download.
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setTitle(getString(R.string.app_name));
							alert.setIcon(R.drawable.ic_launcher);
							alert.setMessage(getString(R.string.wait_for_download_to_finish));
							alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									dialog.dismiss();
								}
							});

							AlertDialog theAlertDialog = alert.show();
							try {
								ViewGroup decorView = (ViewGroup) theAlertDialog.getWindow().getDecorView();
								decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
								final DisplayMetrics displayMetrics = new DisplayMetrics();
								getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
								final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
								final android.view.WindowManager.LayoutParams params = theAlertDialog.getWindow().getAttributes();
								params.width = dialogWidth;
								theAlertDialog.getWindow().setAttributes(params);
							} catch (Exception ignore) {
							}
						}
						// Both wait branches return true, which consumes the click.
						return true;
					} else {
						// There is already a download in progress.  Tell the user.
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
						alert.setTitle(getString(R.string.app_name));
						alert.setIcon(R.drawable.ic_launcher);
						alert.setMessage(getString(R.string.wait_for_download_to_finish));
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.dismiss();
							}
						});

						AlertDialog theAlertDialog = alert.show();
						try {
							ViewGroup decorView = (ViewGroup) theAlertDialog.getWindow().getDecorView();
							decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
							final DisplayMetrics displayMetrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
							final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
							final android.view.WindowManager.LayoutParams params = theAlertDialog.getWindow().getAttributes();
							params.width = dialogWidth;
							theAlertDialog.getWindow().setAttributes(params);
						} catch (Exception ignore) {
						}
						return true;
					}
				}
				// This alert runs apart from the storage check below, so both alerts appear when
				// both checks fail.
				if (!isNetworkConnected()) {

					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setTitle(R.string.app_name);
					alert.setIcon(R.drawable.ic_launcher);
					alert.setMessage(R.string.internet_connection_required);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.dismiss();
						}
					});
					AlertDialog theAlertDialog = alert.show();
					try {
						ViewGroup decorView = (ViewGroup) theAlertDialog.getWindow().getDecorView();
						decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
						final DisplayMetrics displayMetrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
						final android.view.WindowManager.LayoutParams params = theAlertDialog.getWindow().getAttributes();
						params.width = dialogWidth;
						theAlertDialog.getWindow().setAttributes(params);
					} catch (Exception ignore) {
					}
				}
				// Shown when external storage is not mounted, which also blocked the download
				// branch above.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setTitle(R.string.app_name);
					alert.setIcon(R.drawable.ic_launcher);
					alert.setMessage(R.string.sd_card_required);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					AlertDialog theAlertDialog = alert.show();
					try {
						ViewGroup decorView = (ViewGroup) theAlertDialog.getWindow().getDecorView();
						decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
						final DisplayMetrics displayMetrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
						final android.view.WindowManager.LayoutParams params = theAlertDialog.getWindow().getAttributes();
						params.width = dialogWidth;
						theAlertDialog.getWindow().setAttributes(params);
					} catch (Exception ignore) {
					}
				}

				// Reached only when a check failed, after the alerts have been shown.
				return false;
			}
		});
		
		// Reads each progress broadcast's extras and turns them into bar and text updates;
		// broadcasts that arrive while no dialog is showing are ignored.
		progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter registered in onResume only matches this action, so this check is a
				// second guard on the same value.
				if (intent.getAction().equals("com.torlenex.android.ezgps.progressinfo")) {
					if (progressDialog != null && progressDialog.isShowing()) {
						Bundle extras1 = intent.getExtras();
						totalBytes = extras1.getLong("total_bytes", 0);
						long bytesWritten = extras1.getLong("bytes_downloaded", 0);
						bytesDownloaded = bytesWritten;
						boolean mapNotAvailable = extras1.getBoolean("mapNotAvailable", false);
						int unzipProgress = extras1.getInt("unzipProgress", 0);
						boolean unzipComplete = extras1.getBoolean("unzipComplete", false);
						boolean downloadComplete = extras1.getBoolean("downloadComplete", false);

						// Percent rounds up, so 3,500,000 of 7,000,000 bytes gives 50, and any
						// nonzero fraction shows at least 1; the MB figures keep two decimals, so
						// 3,456,789 bytes shows 3.46.
						if (totalBytes > 0) {
							double bytesWrittenMb = (double) bytesWritten;
							double totalMb = (double) totalBytes;
							int percent = (int) Math.ceil((bytesWrittenMb / totalMb) * 100d);
							progressBar.setProgress(percent);
							bytesWrittenMb = Math.round((bytesWrittenMb / 1000000) * 100d);
							totalMb = Math.round((totalMb / 1000000) * 100d);
							String writtenStatus = (bytesWrittenMb / 100) + "/" + (totalMb / 100) + " mb\n" + percent + "%";
							downloadReport.setText(writtenStatus);
						}

						// When the download ends, the bar restarts from 0 and the label switches
						// to unzipping, so the unzip percent can drive the same bar.
						if (downloadComplete) {
							progressBar.setProgress(0);
							TextView t = progressDialog.findViewById(R.id.download_unzip);
							t.setText(R.string.unzipping);
						}

						// An unzip percent of 0 is read as not sent, so download broadcasts do not
						// overwrite the byte report.
						if (unzipProgress != 0) {
							progressBar.setProgress(unzipProgress);
							downloadReport.setText(unzipProgress + "%\n");
						}
						// A finished unzip closes the dialog, and later broadcasts then fall
						// outside the isShowing check.
						if (unzipComplete) {
							progressDialog.dismiss();
						}
						// When the map is unavailable, the dialog closes, the user is told, and
						// the download service is stopped.
						if (mapNotAvailable) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setTitle(R.string.app_name);
							alert.setIcon(R.drawable.ic_launcher);
							alert.setMessage(R.string.map_not_available);
							alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							AlertDialog theAlertDialog = alert.show();

							try {
								ViewGroup decorView = (ViewGroup) theAlertDialog.getWindow().getDecorView();
								decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
								final DisplayMetrics displayMetrics = new DisplayMetrics();
								getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
								final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
								final android.view.WindowManager.LayoutParams params = theAlertDialog.getWindow().getAttributes();
								params.width = dialogWidth;
								theAlertDialog.getWindow().setAttributes(params);
							} catch (Exception ignore) {
							}

							// Stop the download service
							Intent intent2 = new Intent();
							intent2.setClassName(getContext(), "com.torlenex.android.ezgps.DownloadingAndUnzippingServiceII");
							getContext().stopService(intent2);
						}
					}
				}
			}
		};
	}

	/**
	 * Preferences come from the application context, so the cancel button writes to the app's
	 * default preference file.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
	}
	
	/**
	 * hostContext is captured here and kept for the service intents built on later taps.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_download_map, container, false);
		hostContext = getContext();
		return rootView;
	}



	/**
	 * The adapter holds the same region maps and lists, so once they are cleared here it shows no
	 * rows.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (africaStates != null) {
			africaStates.clear();
		}
		if (asiaStates != null) {
			asiaStates.clear();
		}
		if (australiaStates != null) {
			australiaStates.clear();
		}
		if (canadaStates != null) {
			canadaStates.clear();
		}
		if (caribbeanStates != null) {
			caribbeanStates.clear();
		}
		if (centralAmericaStates != null) {
			centralAmericaStates.clear();
		}
		if (europeStates != null) {
			europeStates.clear();
		}
		if (russiaStates != null) {
			russiaStates.clear();
		}
		if (southAmericaStates != null) {
			southAmericaStates.clear();
		}
		if (usaStates != null) {
			usaStates.clear();
		}
		if (countryKeys != null){
			countryKeys.clear();
		}
		if (regionKeys != null) {
			regionKeys.clear();
		}
		
		if (regionMaps != null) {
			for (int i = 0; i < 10; i++) {
				if (regionMaps.get(i) != null) {
					regionMaps.get(i).clear();
				}
			}
			regionMaps.clear();
		}
		if (stateMapsByRegion != null) {
			for (int i = 0; i < 10; i++) {
				if (stateMapsByRegion.get(i) != null) {
					stateMapsByRegion.get(i).clear();
				}
			}
		}
	}

	/**
	 * Paired with the register call in onResume, so no progress is delivered while the fragment is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
	}

	/**
	 * The receiver is registered here and not in onActivityCreated, so it only receives broadcasts
	 * while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Create the directory "Maps" in the app's external files folder.
		ensureMapsDirectory();
		// The action string has to match the one the download service broadcasts and the one
		// checked in onReceive.
		IntentFilter filter = new IntentFilter("com.torlenex.android.ezgps.progressinfo");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver, filter);
	}
	
	
	/**
	 * Gives a new fragment with no arguments; all state is built later in the lifecycle.
	 */
	public static DownloadMapFragment newInstance() {
		return new DownloadMapFragment();
	}


	/*
	 * Builds the region headers and, for each region, the list of its map names.
	 */
	private void initRegions() {
		// regionKeys order sets group positions 0 to 9, and each region's map is stored under that
		// same position in stateMapsByRegion.
		regionKeys = new ArrayList<>();
		regionMaps = new HashMap<>();
		stateMapsByRegion = new HashMap<>();
		regionKeys.add(getString(R.string.Africa));
		regionKeys.add(getString(R.string.Asia));
		regionKeys.add(getString(R.string.Australia_Oceania));
		regionKeys.add(getString(R.string.Canada));
		regionKeys.add(getString(R.string.Caribbean));
		regionKeys.add(getString(R.string.Central_America));
		regionKeys.add(getString(R.string.Europe));
		regionKeys.add(getString(R.string.Russia));
		regionKeys.add(getString(R.string.South_America));
		regionKeys.add(getString(R.string.USA));

		// render USA list and categories
		List<String> usaList = new ArrayList<>();
		RegionCatalog catalog = new RegionCatalog();
		countryKeys = catalog.getContinentNames();
		usaStates = catalog.getUsStates();
		stateMapsByRegion.put(9, usaStates);
		// Display names are resolved in TreeMap key order, so the child at index i is the i-th
		// key, which is where getStateName walks to.
		String[] usCountries = new String[usaStates.size()];
		int count = 0;
		Iterator<String> iterator = usaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			usCountries[count] = getString(usaStates.get(key));
			count++;
		}

		usaList.addAll(Arrays.asList(usCountries));
		// Done with usa Countries//


		// render europe list and categories
		List<String> europeList = new ArrayList<>();
		europeStates = catalog.getEuropeanCountries();
		stateMapsByRegion.put(6, europeStates);
		String[] euCountries = new String[europeStates.size()];
		count = 0;
		// The same resolve-in-key-order step is repeated below for each remaining region with its
		// own group position.
		iterator = europeStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			euCountries[count] = getString(europeStates.get(key));
			count++;
		}

		europeList.addAll(Arrays.asList(euCountries));
		// Done with europe Countries//


		// render canada list and categories
		List<String> canadaList = new ArrayList<>();
		canadaStates = catalog.getCanadianProvinces();
		stateMapsByRegion.put(3, canadaStates);
		String[] caCountries = new String[canadaStates.size()];
		count = 0;
		iterator = canadaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			caCountries[count] = getString(canadaStates.get(key));
			count++;
		}

		canadaList.addAll(Arrays.asList(caCountries));
		// Done with canada Countries//

		// render australia list and categories
		List<String> aussieList = new ArrayList<>();
		australiaStates = catalog.getOceaniaCountries();
		stateMapsByRegion.put(2, australiaStates);
		String[] aussieCountries = new String[australiaStates.size()];
		count = 0;
		iterator = australiaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			aussieCountries[count] = getString(australiaStates.get(key));
			count++;
		}

		aussieList.addAll(Arrays.asList(aussieCountries));
		// Done with australia Countries//

		// render Africa list and categories
		List<String> africaList = new ArrayList<>();
		africaStates = catalog.getAfricanCountries();
		stateMapsByRegion.put(0, africaStates);
		String[] africaCountries = new String[africaStates.size()];
		count = 0;
		iterator = africaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			africaCountries[count] = getString(africaStates.get(key));
			count++;
		}

		africaList.addAll(Arrays.asList(africaCountries));
		// Done with africa Countries//


		// render centralAmerica list and categories
		List<String> centralAmericaList = new ArrayList<>();
		centralAmericaStates = catalog.getCentralAmericanCountries();
		stateMapsByRegion.put(5, centralAmericaStates);
		String[] centralAmericaCountries = new String[centralAmericaStates.size()];
		count = 0;
		iterator = centralAmericaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			centralAmericaCountries[count] = getString(centralAmericaStates.get(key));
			count++;
		}

		centralAmericaList.addAll(Arrays.asList(centralAmericaCountries));
		// Done with centralAmerica Countries//
		
		
		// render latAmerica list and categories
		List<String> latAmericaList = new ArrayList<>();
		southAmericaStates = catalog.getSouthAmericanCountries();
		stateMapsByRegion.put(8, southAmericaStates);
		String[] latAmericaCountries = new String[southAmericaStates.size()];
		count = 0;
		iterator = southAmericaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			latAmericaCountries[count] = getString(southAmericaStates.get(key));
			count++;
		}

		latAmericaList.addAll(Arrays.asList(latAmericaCountries));
		// Done with latAmerica Countries//
		
		
		// render asia list and categories
		List<String> asiaList = new ArrayList<>();
		asiaStates = catalog.getAsianCountries();
		stateMapsByRegion.put(1, asiaStates);
		String[] asiaCountries = new String[asiaStates.size()];
		count = 0;
		iterator = asiaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			asiaCountries[count] = getString(asiaStates.get(key));
			count++;
		}

		asiaList.addAll(Arrays.asList(asiaCountries));
		// Done with asia Countries//
		
		
		// render carib list and categories
		List<String> caribList = new ArrayList<>();
		caribbeanStates = catalog.getCaribbeanCountries();
		stateMapsByRegion.put(4, caribbeanStates);
		String[] caribCountries = new String[caribbeanStates.size()];
		count = 0;
		iterator = caribbeanStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			caribCountries[count] = getString(caribbeanStates.get(key));
			count++;
		}

		caribList.addAll(Arrays.asList(caribCountries));
		// Done with carib Countries//

		// render russia list and categories
		List<String> russiaList = new ArrayList<>();
		russiaStates = catalog.getRussianDistricts();
		stateMapsByRegion.put(7, russiaStates);
		String[] russiaCountries = new String[russiaStates.size()];
		count = 0;
		iterator = russiaStates.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			russiaCountries[count] = getString(russiaStates.get(key));
			count++;
		}

		russiaList.addAll(Arrays.asList(russiaCountries));
		// Done with russia Countries//

		regionMaps.put(regionKeys.get(9), usaList);
		regionMaps.put(regionKeys.get(6), europeList);
		regionMaps.put(regionKeys.get(3), canadaList);
		regionMaps.put(regionKeys.get(2), aussieList);
		regionMaps.put(regionKeys.get(0), africaList);
		regionMaps.put(regionKeys.get(5), centralAmericaList);
		regionMaps.put(regionKeys.get(8), latAmericaList);
		regionMaps.put(regionKeys.get(1), asiaList);
		regionMaps.put(regionKeys.get(4), caribList);
		regionMaps.put(regionKeys.get(7), russiaList);
	}

	/**
	 * No active network, or one that is not connected, counts as offline.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/*
	 * Ensure that the app has created the directory for maps downloads.
	 */
	public void ensureMapsDirectory() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File mapsDirectory = getContext().getExternalFilesDir("Maps");
			if (!mapsDirectory.exists()) {
				mapsDirectory.mkdirs();
			}
		}
	}

	/*
	 * Look up the size of the map being downloaded in the JSON size data.
	 *
	 * @param sizeData JSONObject holding the map sizes.
	 * @param continent String, the name of the continent.
	 * @param country, the name of the country.
	 * @return the size listed for the map, or 0 if it is not found or cannot be read.
	 */
	public long getMapSize(JSONObject sizeData, String continent, String country) {
		long size = 0;

		try {
			JSONArray countries = sizeData.getJSONObject("Country").getJSONArray(continent);

			JSONObject currentCountry = null;
			for (int i = 0; i < countries.length(); i++) {
				if (countries.getJSONObject(i).getString("State").equals(country)) {
					currentCountry = countries.getJSONObject(i);
					break;
				}
			}

			if (currentCountry == null) {
				return 0;
			}

			String sValue = currentCountry.getString("Size");

			try {
				size = Long.parseLong(sValue);
			} catch (NumberFormatException e) {
				Log.i("Number Format Error", "Failed to parse file size from String to Integer");
			}

		} catch (JSONException e) {
			Log.i("JSON Error", "JSON Cast Exception");
		}
		return size;
	}


	
	/**
	 * An offset of 0 picks the internal-memory message and any other value picks the SD card one.
	 * Both byte counts are shown in MB to two decimals, so 1,234,567 bytes becomes 123,456,700 /
	 * 1,000,000 = 123.46, rounds to 123, and prints as 1.23 MB.
	 */
	private void showMemoryError(long available, long mapSize, int offset) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.app_name);
		String memoryIssue;
		if (offset == 0) {
			memoryIssue = getString(R.string.insufficient_memory);
		} else {
			memoryIssue = getString(R.string.insufficient_sd_card_memory);
		}
		String availableMemory = getString(R.string.memory_available);
		String requiredMemory = getString(R.string.memory_required);
		StringBuilder sb = new StringBuilder();

		double dAvailable = available * 100;
		dAvailable = Math.round(dAvailable / 1000000);
		double dRequired = mapSize * 100;
		dRequired = Math.round(dRequired / 1000000);
		sb.append(memoryIssue).append("\n");
		sb.append("\n").append(availableMemory).append(": ");
		sb.append(dAvailable / 100).append(" MB");
		sb.append("\n").append(requiredMemory).append(": ");
		sb.append(dRequired / 100).append(" MB");

		alert.setMessage(sb.toString());
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog insufficientMemDialog = alert.show();
		try {

			ViewGroup decorView = (ViewGroup) insufficientMemDialog.getWindow().getDecorView();
			decorView.getChildAt(0).setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary)));
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			final int dialogWidth = (int) (displayMetrics.widthPixels * 0.90);
			final android.view.WindowManager.LayoutParams params = insufficientMemDialog.getWindow().getAttributes();
			params.width = dialogWidth;
			insufficientMemDialog.getWindow().setAttributes(params);

		} catch (Exception ignore) {
		}
	}

	/**
	 * get state names from state maps by region
	 *
	 * @param group derived from group on click listener
	 * @param child derived from child on click listener
	 * @return state name
	 */
	public String getStateName(Integer group, int child) {
		// The group has to be one of the positions filled in initRegions, and child has to be
		// below that map's size, or the iterator runs past the end.
		TreeMap<String, Integer> states = stateMapsByRegion.get(group);
		Iterator<String> iterator = states.keySet().iterator();
		String output = "";

		// The loop runs child + 1 times and keeps the last key, so child 2 returns the third key
		// in sorted order.
		for (int i = 0; i <= child; i++) {
			String key = iterator.next();
			output = key;
		}

		return output;

	}
	
	/**
	 * Lists the candidate storage paths with a label beneath each; row 0 is labelled internal
	 * memory because getExternalFilesDirs lists the primary volume first.
	 */
	private static class StorageChoiceAdapter extends ArrayAdapter<String> {

		private String[] paths;
		private Context context;
		private LayoutInflater inflater;

		private StorageChoiceAdapter(Context context, String[] paths) {
			super(context, R.layout.menu_row_source, paths);
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.paths = paths;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused; both text views are rewritten below, so no earlier label
			// carries over.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.menu_row_source, null);
			}


			TextView label = convertView.findViewById(R.id.rowlayout);
			String s = paths[position];
			label.setText(s);

			TextView info = convertView.findViewById(R.id.file_size);
			if (position == 0) {
				info.setText(context.getString(R.string.internal_memory));
			} else {
				info.setText(context.getString(R.string.sd_card));
			}


			return convertView;
		}

	}

	/**
	 * Supplies headers from the shared header list and child names from the shared map, and reads
	 * the fragment's countryKeys and sizeData to label each row with its size. The fragment is
	 * held weakly so the adapter does not keep it alive.
	 */
	public static class RegionListAdapter extends BaseExpandableListAdapter {

		private WeakReference<DownloadMapFragment> downloadMapFragmentWeakReference;
		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title
		private HashMap<String, List<String>> _listDataChild;

		public RegionListAdapter(DownloadMapFragment frag, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
			this.downloadMapFragmentWeakReference = new WeakReference<>(frag);
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			// The header text at the group position is the key into the child map.
			return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			DownloadMapFragment fragment = downloadMapFragmentWeakReference.get();
			final String childText = (String) getChild(groupPosition, childPosition);

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) fragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.expandable_list_item, null);
			}

			TextView txtListChild = convertView.findViewById(R.id.lblListItem);
			txtListChild.setText(childText); //assign region
			TextView sizeView = convertView.findViewById(R.id.map_file_size);
			// A row whose size cannot be read shows none, not the size of the row it was before.
			sizeView.setText("");
			// The catalog lookup matches getMapSize, but the size is parsed as a double for
			// display.
			String country = fragment.countryKeys.get(groupPosition);
			String state = fragment.getStateName(groupPosition, childPosition);

			try {
				JSONArray countries = fragment.sizeData.getJSONObject("Country").getJSONArray(country);

				JSONObject thisCountry = null;
				for (int i = 0; i < countries.length(); i++) {
					if (countries.getJSONObject(i).getString("State").equals(state)) {
						thisCountry = countries.getJSONObject(i);
						break;
					}
				}
				if (thisCountry == null) {
					return convertView;
				}
				// The size is shown in MB to two decimals, so 7,340,000 bytes is shown as 7.34 mb.
				double sValue = Double.parseDouble(thisCountry.getString("Size"));
				double db = sValue / 1000000 * 100;
				db = Math.round(db);
				db = db / 100;
				sizeView.setText(db + " mb");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A header with no child list reports 0 children instead of failing.
			if (this._listDataChild.get(this._listDataHeader.get(groupPosition)) == null) {
				return 0;
			} else {
				return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
			}

		}

		@Override
		public Object getGroup(int groupPosition) {
			return this._listDataHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this._listDataHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			DownloadMapFragment fragment = downloadMapFragmentWeakReference.get();
			// Returns no view once the fragment has been collected.
			if (fragment == null)
				return null;
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) fragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_group, null);
			}

			TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
			lblListHeader.setTypeface(null, Typeface.BOLD);
			lblListHeader.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child has to be selectable, or the list would not send child clicks to the
			// fragment's listener.
			return true;
		}
	}


}
