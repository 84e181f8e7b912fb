/*
 * Turns a typed search into a list of geocoded places and saves a tapped place as a waypoint.
 * onCreate puts one placeholder row into results, whose 999 coordinates mark it as unsaveable,
 * tidies the query and starts GeocodeTask. The task replaces results on a background thread, first
 * through the platform Geocoder and otherwise through an HTTP JSON service, and returns -999.0 for
 * no match or an error. onPostExecute then shows a toast or calls showResults, which builds the
 * list and a click handler that writes the chosen place into the WAYPOINTS table. Both the adapter
 * and the handler read results, so the task must fill it before showResults runs.
 */
package com.torlenex.android.ezgps.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.DatabaseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity {

	/**
	 * Rows behind the list, where list position i shows results[i - 1] because the header takes
	 * position 0; GeocodeTask swaps in a new array rather than editing this one.
	 */
	private SearchResult[] results;
	private GeocodeTask geocodeTask;
	/**
	 * Stops a second header from being added if showResults runs again on the same ListView.
	 */
	private boolean headerAdded = false;
	/**
	 * Loaded from the purchase_pref preferences in onCreate; while false, a tap is refused once
	 * six waypoints exist.
	 */
	private boolean purchased = false;


	/**
	 * Runs from GeocodeTask.onPostExecute after results holds the matches, and sets up a header
	 * row, a fresh adapter and the row click handler.
	 */
	public void showResults() {

		TextView textView = new TextView(this);
		textView.setText(getResources().getString(R.string.search_results));
		textView.setTextColor(getResources().getColor(R.color.ezBlue));
		int margin = dpToPixels(6,this);
		textView.setPadding(margin, margin, margin, margin);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textView.setHeight(dpToPixels(46.7f, getApplicationContext()));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		textView.setBackgroundColor(Color.BLACK);
		
		ListView listView = findViewById(R.id.list_view);
		if (headerAdded == false) listView.addHeaderView(textView);
		// The adapter captures the array results holds right now, so this call must come after the
		// task has replaced it.
		listView.setAdapter(new SearchResultAdapter(this));
		headerAdded = true;
		listView.setTextFilterEnabled(true);
		listView.setBackgroundColor(Color.BLACK);
		listView.setCacheColorHint(0);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (position != 0) { //because position 0 is the textView heading, which should not respond to clicks.
					final SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
					String createWpTable = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)";
					db.execSQL(createWpTable);
					Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
					// Only the row count is used here, for the free-use limit below.
					int waypoints = cursor.getCount();
					//If app is not purchased, and has 6 waypoints or more, then suggest purchase
					if (purchased == false && waypoints >= 6) {
						final Dialog dialog = new Dialog(SearchableActivity.this, android.R.style.Theme_Dialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.purchase_option_dialog);
						((Button) dialog.findViewById(R.id.purchase_button)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								Intent intent = new Intent(SearchableActivity.this, PurchaseApp.class);
								startActivity(intent);
							}
						});
						((Button) dialog.findViewById(R.id.no_thanks_button)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						// Returning leaves the place unsaved; after buying, the user has to tap
						// the row again.
						return;
					}
					
					// position - 1 skips the header, so tapping the first result (position 1)
					// reads results[0].
					double latitude = results[position - 1].latitude;
					double longitude = results[position - 1].longitude;
					String address = results[position - 1].label;

					// 999 marks the placeholder from onCreate, which only carries the no-internet
					// message, so tapping it saves nothing.
					if (latitude != 999) {
						// The name comes from the address with quotes removed and commas and
						// parentheses turned into underscores, e.g. Main St, Springfield (North)
						// becomes Main St_ Springfield _North_.
						String name = address.replace("'", "").replace("\"", "").replace(",", "_").replace('(', '_').replace(')', '_');
						if (name.length() > 0) {
							// Search results carry no altitude, so this fixed value fills the
							// ALTITUDE column.
							final double elevation = -9999;
							if (waypointExists(name) == false) {
								// Values follow the CREATE TABLE column order: name, latitude,
								// longitude, altitude, a millisecond timestamp, then the literal
								// noaddress in Address.
								String insertWaypoint = "INSERT INTO WAYPOINTS Values('" + name + "'," +
										latitude + "," +
										longitude + "," +
										elevation + "," +
										(new Date()).getTime() + ",'" +
										"noaddress')";

								db.execSQL(insertWaypoint);
								Main.showToast(SearchableActivity.this, R.string.location_saved, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
								// After a save the activity closes instead of staying on the list.
								finish();
							} else {
								// A name already in WAYPOINTS is not stored twice; the user is
								// told and the list stays open.
								AlertDialog.Builder alert = new AlertDialog.Builder(SearchableActivity.this);
								alert.setIcon(R.drawable.ic_launcher);
								alert.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
								alert.setMessage(getApplicationContext().getResources().getString(R.string.name_exists));
								alert.setCancelable(false);
								alert.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								
								AlertDialog alertDialog = alert.show();
								// Styling is applied after show(): the decor view's first child
								// gets the primary colour and the dialog is widened to 90% of the
								// screen, e.g. 972 px on a 1080 px display. Any failure here keeps
								// the default look.
								try {
									ViewGroup alertTitleParent = (ViewGroup) alertDialog.getWindow().getDecorView();
									View alertTitleView = alertTitleParent.getChildAt(0);

									alertTitleView.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(SearchableActivity.this, R.color.primary)));

									DisplayMetrics metrics = new DisplayMetrics();
									getWindowManager().getDefaultDisplay().getMetrics(metrics);
									int width = metrics.widthPixels;
									WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
									double percentage = 0.90;
									lp.width = (int) (width * percentage);
									alertDialog.getWindow().setAttributes(lp);
								} catch (Exception e) {}
							}
						}
					}
				}
			}
		});
	}


	/**
	 * Reads the purchase flag, sets up the placeholder row and starts a lookup only for search or
	 * view intents; any other action leaves an empty layout with no task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this);
		purchased = getSharedPreferences("purchase_pref", MODE_PRIVATE).getBoolean("appIsPurchased", false);
		setContentView(R.layout.list_activity_layout);
		getIntent().getBundleExtra(SearchManager.APP_DATA);

		// This single row stays if no lookup replaces results.
		results = new SearchResult[1];
		String no_internet = getResources().getString(R.string.internet_required);
		SearchResult searchResult = new SearchResult(no_internet, 999, 999);
		results[0] = searchResult;

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Spaces become commas and doubled commas are merged, e.g. Main  Street gives
			// Main,,Street and then Main,Street.
			query = query.replaceAll(" ", ",").replaceAll("  ", ",").replaceAll(",,", ",");
			geocodeTask = new GeocodeTask(this);
			geocodeTask.execute(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// Handled exactly like ACTION_SEARCH.
			String query = intent.getStringExtra(SearchManager.QUERY);
			query = query.replaceAll(" ", ",").replaceAll("  ", ",").replaceAll(",,", ",");
			geocodeTask = new GeocodeTask(this);
			geocodeTask.execute(query);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancelling makes geocode stop at its isCancelled checks and, by AsyncTask rules, calls
		// onCancelled instead of onPostExecute, so showResults never runs on a destroyed activity.
		if (geocodeTask != null) geocodeTask.cancel(true);
	}


	/**
	 * Looks for an exact WaypointName match with a bound argument, creating the table first so the
	 * query works on a new database.
	 */
	public boolean waypointExists(String name) {
		boolean exists = false;
		SQLiteDatabase db = DatabaseHolder.getDatabase(getApplicationContext());
		String createWpTable = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)";
		db.execSQL(createWpTable);
		Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[] {name});
		int count = cursor.getCount();
		if (count > 0) exists = true;
		cursor.close();
		cursor = null;
		return exists;
	};


	/**
	 * Scales dp by densityDpi over the 160 baseline; e.g. 6 dp at 480 dpi gives 18 px.
	 */
	public static int dpToPixels(float dp, Context context) {
		// baseline (mdpi) density
		float density = 160.0f;
		float reqDensity = context.getResources().getDisplayMetrics().densityDpi / density;
		// Rounded to the nearest pixel. For example, 6 dp at a factor of 3 gives 18.
		return Math.round(dp * reqDensity);
	}


	/**
	 * Keeps only a weak reference to the activity, and getView returns null once it is gone.
	 * Labels are read from act.results, while the row count comes from the array passed in at
	 * construction.
	 */
	private static class SearchResultAdapter extends ArrayAdapter<SearchResult> {
		private LayoutInflater inflater;
		private WeakReference <SearchableActivity> activity;

		SearchResultAdapter(SearchableActivity activity) {
			super(activity, R.layout.searchable_activity_row_layout, R.id.rowlayout, activity.results);
			this.inflater = LayoutInflater.from(activity);
			this.activity = new WeakReference<SearchableActivity>(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchableActivity act = activity.get();
			if (act == null) return null;

			ViewHolder viewHolder;
			// A row is inflated only when there is no view to recycle; the holder saves repeating
			// findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.searchable_activity_row_layout, null);
				viewHolder.rowText = convertView.findViewById(R.id.rowlayout);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String label = act.results[position].label;
			viewHolder.rowText.setText(label);
			return convertView;
		}

		private static class ViewHolder {
			public TextView rowText;
		}
	}


	/**
	 * One geocoded place; a latitude of 999 marks the no-internet placeholder.
	 */
	private static class SearchResult {
		public String label;
		public double latitude;
		public double longitude;


		public SearchResult(String label, double latitude, double longitude) {
			this.label = label;
			this.latitude = latitude;
			this.longitude = longitude; 	
		}
	}


	/**
	 * Runs geocode off the main thread with the query as its only argument; the Double it returns
	 * is a status code, not a coordinate.
	 */
	public static class GeocodeTask extends AsyncTask<String, Void, Double> {
		private SearchableActivity activity;

		@Override
		protected Double doInBackground(String... args) {
			String address = args[0];
			Double rc = geocode(address);
			return rc;
		}

		@Override
		protected void onPostExecute(Double rc) {
			// -999 means no match or an error; any other value means results now holds the
			// matches.
			if (rc == -999) {
				Main.showToast(activity, R.string.invalid_address, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
			} else {
				activity.showResults();
			}
		}

		private GeocodeTask(SearchableActivity activity) {
			this.activity = activity;
		}

		/**
		 * Asks the platform Geocoder for up to five matches. Any exception there, including a
		 * missing backend, switches to the HTTP service, but an empty list returns -999.0 without
		 * trying it. Either path that succeeds replaces activity.results in full.
		 */
		final Double geocode(String address) {
			if (isCancelled()) return -999.0;
			//First try to use Android Geocoder
			List<Address> addresses = null;
			Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

			try {

				
				// The exception sends devices without a geocoder backend to the web fallback
				// below.
				if (!Geocoder.isPresent()) throw new Exception("Geocoder backend not implemented");

				//noinspection deprecation
				addresses = geocoder.getFromLocationName(address, 5);
				if (addresses != null && addresses.size() > 0) {
					activity.results = new SearchResult[addresses.size()];
					Iterator<Address> iterator = addresses.iterator();
					int i = 0;
					while (iterator.hasNext()) {
						Address tempAddress = iterator.next();
						String addressText;
						// getMaxAddressLineIndex is -1 when a place has no address lines.
						if (tempAddress.getMaxAddressLineIndex() > -1) {
							addressText = tempAddress.getAddressLine(0); 
						} else {
							addressText = "";
						}
						if (addressText == null || addressText.equals("")) { //No address line, so fall back to locality and country
							String locality = tempAddress.getLocality() == null ? "" : tempAddress.getLocality();
							String country = tempAddress.getCountryName() == null ? "" : tempAddress.getCountryName();
							addressText = locality + ", " + country;
						}

						
						// Clears separators left by missing parts, e.g. no locality with country
						// Canada gives , Canada, whose leading comma is removed to leave  Canada.
						addressText = addressText.replace("null ,","").replace(", ,",",");
						if (addressText.charAt(0) == ',') addressText = addressText.replaceFirst(",", "");
						addressText = addressText.replace("United States", "U.S.A.");
						
						
						Double pLatitude= tempAddress.getLatitude();
						Double pLongitude = tempAddress.getLongitude();
						SearchResult result = new SearchResult(addressText, pLatitude, pLongitude);
						activity.results[i++] = result;
					}
				} else {
					return -999.0;
				}

			} catch (Exception e) {
				// Web fallback: the URL-encoded query is appended to the base URL from the
				// geocode_url preference, or the bundled default when that is unset.
				Log.i("Geocoder", "Error: " + e.getMessage());
				/* if geocoder fails, try the alternative.
					 * Use Google to do the Geocoding.
					 */

				String encodedParams = "";
				try {

					encodedParams = URLEncoder.encode(address, "UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					return -999.0;
				}
				String urlString = PreferenceManager.getDefaultSharedPreferences(activity).getString("geocode_url", activity.getString(R.string.geocode_url)) +  encodedParams + "&key=YOUR_API_KEY";         
				URL url = null;
				InputStream stream = null;
				HttpURLConnection urlConnection = null;

				try {

					url = new URL(urlString);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();

					int responseCode = urlConnection.getResponseCode();
					// Only 200 and 206 responses are read; any other code disconnects and fails.
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
						stream = urlConnection.getInputStream();
						StringBuffer sb = new StringBuffer();
						int chr;
						InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

						// Reading one character at a time lets a cancel take effect mid-download.
						while((chr = reader.read()) != -1) {
							if (isCancelled()) return -999.0;
							sb.append((char) chr);
						}

						if (isCancelled()) return 0.0;
						String json = sb.toString();

						try {

							if (isCancelled()) return 0.0;
							JSONObject jsonObject = new JSONObject(json);
							jsonObject.toString();
							// Expects a results array whose entries hold formatted_address and
							// geometry.location lat and lng; a missing key raises JSONException,
							// which fails the call with -999.0.
							JSONArray results = jsonObject.getJSONArray("results");

							if (results == null || results.length() == 0) {
								return -999.0;

							} else {

								activity.results = new SearchResult[results.length()];
								for (int i=0; i<results.length(); i++) {
									JSONObject result = (JSONObject) results.get(i);
									String formattedAddress = result.getString("formatted_address");
									double latitude = result.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
									double longitude = result.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
									SearchResult searchResult = new SearchResult(formattedAddress, latitude, longitude);
									activity.results[i] = searchResult;
								}
								return 0.0;
							} 
						} catch (JSONException jsone) {
							Log.i("JSON Exception", jsone.getMessage());
							return -999.0;
						}
					} else {
						urlConnection.disconnect();
						return -999.0;
					} 

				} catch (MalformedURLException mue) {
					return -999.0;
				} catch (IOException ioe) {
					return -999.0;
				} catch (Exception ue) {
					return -999.0;
				} finally {
					// Runs on every exit from the try block, including the early returns above.
					urlConnection.disconnect();
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e6) {

						}
					}
				}

			}

			// Only a successful Geocoder pass reaches this point, with a non-empty list, so the
			// result is 0.0.
			if (addresses == null || addresses.size() == 0) {
				return -999.0;
			}
			return 0.0;
		}

		/**
		 * Empty on purpose: a cancelled lookup shows nothing.
		 */
		@Override
		protected void onCancelled(Double rc) {
		}
	}
}
