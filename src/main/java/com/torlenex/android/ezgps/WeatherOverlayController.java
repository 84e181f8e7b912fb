/*
 * Shows a weather layer on a Google map: a fetched list of radar frame timestamps drives an
 * animation of radar tile layers drawn over a satellite imagery layer, with a panel that holds a
 * time label, a progress circle, a transparency slider and a close button. showWeather starts a
 * RadarFetchTask, whose background step downloads a JSON array of timestamps and whose UI-thread
 * step replaces weatherOverlay with a new RadarAnimation and posts it to that animation's Handler.
 * The animation's first run adds the layers, and later runs show one radar frame every 300 ms in a
 * loop. The switch methods swap the imagery layer held in the animation's one-slot array, and
 * hideWeather stops the loop and removes the layers. The activity, map and panel are held only
 * through weak references, so entry points check them and return early when they are gone.
 */
package com.torlenex.android.ezgps;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlenex.android.ezgps.tiles.ImageryTileProvider;
import com.torlenex.android.ezgps.tiles.RadarTileProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Controls weather radar overlays and satellite imagery tile layers.
 */
public class WeatherOverlayController {

    /**
     * Held weakly so this controller does not keep the activity, map or panel alive; methods
     * re-read them and quit when they have been cleared.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<com.google.android.gms.maps.GoogleMap> mapRef;
    private WeakReference<ViewGroup> containerRef;
    /**
     * Base URL ending in a bbox parameter, handed to each ImageryTileProvider for the imagery
     * layer drawn beneath the radar frames.
     */
    private String nowCoastUrl = "https://nowcoast.noaa.gov/arcgis/rest/services/nowcoast/sat_meteo_imagery_time/MapServer/export?bbox=";
    /**
     * Radar tile URL template with {ts}, {z}, {x} and {y} placeholders, handed to each
     * RadarTileProvider together with one frame timestamp.
     */
    private String rainViewerUrl = "https://tilecache.rainviewer.com/v2/radar/{ts}/256/{z}/{x}/{y}/4/1_0.png";
    /**
     * Transparency shared by the slider listener, showWeather and every imagery layer built in
     * this class; radar frame layers are added without it.
     */
    public float overlayTransparency = 0.55f;
    /**
     * Current animation, replaced on each non-empty fetch result and read by the slider and switch
     * methods; null until the first such result arrives.
     */
    public RadarFetchTask.RadarAnimation weatherOverlay;

    /**
     * Wires the panel's slider and close button; the activity must already contain
     * weather_report_container with its seekbar and close_weather children, or the listener setup
     * throws.
     */
    public WeatherOverlayController(Activity activity, com.google.android.gms.maps.GoogleMap map) {
        activityRef = new WeakReference<>(activity);
        mapRef = new WeakReference<>(map);

        ViewGroup container = activity.findViewById(R.id.weather_report_container);
        containerRef = new WeakReference<>(container);

        SeekBar seekBar = container.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressVal, boolean fromUser) {
                // Slider changes before the first radar load, or after the map is gone, only leave
                // the stored transparency untouched.
                if (mapRef.get() == null) return;
                // Only the imagery slot is changed here; the radar frame layers keep their own
                // default transparency.
                if (weatherOverlay == null || weatherOverlay.latestOverlays == null) return;
                // Seek bar progress maps inversely to transparency: progress 0 gives 1.0,
                // progress 45 gives 0.55 and progress 100 gives 0.0.
                overlayTransparency = (100 - progressVal) * .01f;
                for (com.google.android.gms.maps.model.TileOverlay overlay : weatherOverlay.latestOverlays) {
                    if (overlay != null) overlay.setTransparency(overlayTransparency);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Closing goes through hideWeather with the toolbar button, so that button's tag and icon
        // are reset as if it had been tapped.
        container.findViewById(R.id.close_weather).setOnClickListener(v -> {
            hideWeather(activity.findViewById(R.id.weather_button));
        });
    }

    /**
     * Replaces the imagery layer with one dated by the newest radar frame and marks the infra-red
     * icon selected. It does nothing until the animation has written its first time label
     * (frameShown) and the imagery slot holds a layer.
     */
    public void switchToInfraRed(View v) {
        com.google.android.gms.maps.GoogleMap map = mapRef.get();
        if (map == null) return;
        if (weatherOverlay == null || !weatherOverlay.frameShown) return;
        if (weatherOverlay.latestOverlays.length == 0 || weatherOverlay.latestOverlays[0] == null) return;
        Activity activity = activityRef.get();
        if (activity == null) return;
        // The old layer is removed before the new one is added, and the new one is stored back
        // into the same array slot, so run() and the slider keep acting on the current imagery
        // layer.
        weatherOverlay.latestOverlays[0].remove();
        String timestamp = "";
        try {
            // The newest frame is the last array element; its seconds are multiplied by 1000 for
            // formatTimestamp, and a JSON failure leaves the time string empty.
            long ts = weatherOverlay.timestamps.getLong(weatherOverlay.timestamps.length() - 1);
            timestamp = weatherOverlay.formatTimestamp(ts * 1000L);
        } catch (JSONException ignored) { }
        com.google.android.gms.maps.model.TileOverlay[] overlays = weatherOverlay.latestOverlays;
        com.google.android.gms.maps.model.TileOverlayOptions opts1 = new com.google.android.gms.maps.model.TileOverlayOptions();
        opts1.visible(true); opts1.fadeIn(false); opts1.zIndex(1);
        opts1.tileProvider(new ImageryTileProvider(256, 256, nowCoastUrl, timestamp, new int[]{11, 23}));
        opts1.transparency(overlayTransparency);
        overlays[0] = map.addTileOverlay(opts1);
        ((ImageView) activity.findViewById(R.id.infra_red_icon)).setImageResource(R.drawable.infra_red_icon_selected);
        ((ImageView) activity.findViewById(R.id.cloud_icon)).setImageResource(R.drawable.cloud_icon);
    }

    /**
     * Same swap as switchToInfraRed, but the new imagery layer gets an empty time string and the
     * {3, 19} pair instead of the newest timestamp and {11, 23}, and the cloud icon is marked
     * selected.
     */
    public void switchToVisibleClouds(View v) {
        com.google.android.gms.maps.GoogleMap map = mapRef.get();
        if (map == null) return;
        if (weatherOverlay == null || !weatherOverlay.frameShown) return;
        if (weatherOverlay.latestOverlays.length == 0 || weatherOverlay.latestOverlays[0] == null) return;
        Activity activity = activityRef.get();
        if (activity == null) return;
        weatherOverlay.latestOverlays[0].remove();
        com.google.android.gms.maps.model.TileOverlay[] overlays = weatherOverlay.latestOverlays;
        com.google.android.gms.maps.model.TileOverlayOptions opts = new com.google.android.gms.maps.model.TileOverlayOptions();
        opts.visible(true); opts.fadeIn(false); opts.zIndex(1);
        opts.tileProvider(new ImageryTileProvider(256, 256, nowCoastUrl, "", new int[]{3, 19}));
        opts.transparency(overlayTransparency);
        overlays[0] = map.addTileOverlay(opts);
        ((ImageView) activity.findViewById(R.id.cloud_icon)).setImageResource(R.drawable.cloud_icon_selected);
        ((ImageView) activity.findViewById(R.id.infra_red_icon)).setImageResource(R.drawable.infra_red_icon);
    }

    /**
     * Starts a fresh fetch and shows the panel in its loading state; the slider is synced first so
     * its position matches the stored transparency.
     */
    public void showWeather(View v) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        ViewGroup container = containerRef.get();
        if (container == null) return;
        ProgressBar pb = activity.findViewById(R.id.progress_circle);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The slider is set back from the stored transparency, the inverse of the listener's
        // mapping: 0.55 gives a progress of 45.
        seekBar.setProgress((int)(100 - overlayTransparency * 100));
        // A fetch still running is cancelled so only the newest one can replace the animation; a
        // cancelled AsyncTask does not reach onPostExecute.
        if (fetchTask != null) fetchTask.cancel(true);
        fetchTask = new RadarFetchTask();
        fetchTask.execute();
        container.setVisibility(View.VISIBLE);
        pb.setVisibility(View.VISIBLE);
        String text = activity.getString(R.string.loading_weather_radar);
        ((TextView) container.findViewById(R.id.weather_time)).setText(text);
        // The tag records the button's state, "showing" here and "hiding" in hideWeather.
        v.setTag("showing");
        ((ImageView) v).setImageResource(R.drawable.weather_map_icon_red);
    }

    /**
     * Stops the frame loop, removes the layers and hides the panel and progress circle, then
     * resets the button and both imagery icons. A fetch still in flight is cancelled so it cannot
     * start a new animation afterwards.
     */
    public void hideWeather(View v) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        if (fetchTask != null) fetchTask.cancel(true);
        if (weatherOverlay != null) {
            // A null token removes every pending post of the animation, so the 300 ms loop stops
            // before its layers are removed.
            weatherOverlay.handler.removeCallbacks(weatherOverlay, null);
            weatherOverlay.hideOverlays(true);
        }
        v.setTag("hiding");
        ((ImageView) v).setImageResource(R.drawable.weather_map_icon);
        ((ImageView) activity.findViewById(R.id.infra_red_icon)).setImageResource(R.drawable.infra_red_icon);
        ((ImageView) activity.findViewById(R.id.cloud_icon)).setImageResource(R.drawable.cloud_icon);
    }

    /**
     * The fetch most recently started; showWeather replaces it, and both showWeather and
     * hideWeather cancel it.
     */
    public RadarFetchTask fetchTask;

    /**
     * Downloads the list of radar frame timestamps off the UI thread and, back on the UI thread,
     * starts a RadarAnimation for them.
     */
    public class RadarFetchTask extends AsyncTask<Void, Integer, JSONArray> {
        /**
         * Returns the parsed array, or null when the activity is gone, the response code is not
         * 200, or an exception occurs, which is logged.
         */
        public JSONArray doInBackground(Void... arg0) {
            JSONArray arrList = null;
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                // Get timestamps of available radar frames
                Activity activity = activityRef.get();
                if (activity == null) return null;
                // The address comes from the radar_maps_url preference, falling back to the string
                // resource of the same name.
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(activity).getString("radar_maps_url", activity.getString(R.string.radar_maps_url)));
                conn = (HttpURLConnection) url.openConnection();
                // Five-second connect and read limits keep a stalled server from holding the task;
                // a timeout lands in the catch block and gives a null result.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                int response = conn.getResponseCode();
                if (response == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else return null;

                if (is == null) return null;

                // Read the response into a string
                StringBuffer sb = new StringBuffer();
                // Reads one byte at a time until end of stream, appending each byte as one char.
                for (int i = is.read(); i != -1; i = is.read()) {
                    sb.append((char) i);
                }
                String json = sb.toString();
                // The body must be a JSON array; its elements are later read as timestamps in
                // seconds.
                arrList = new JSONArray(json);
            } catch (Exception e) {
                Log.i("conn_err", e.getMessage());
            } finally {
                // The connection and stream are released on every path, including the early
                // returns inside the try block.
                if (conn != null) conn.disconnect();
                if (is != null) {
                    try { is.close(); } catch (IOException e) {}
                }
            }
            return arrList;
        }

        /**
         * A null or empty result leaves any current animation running. Otherwise the old
         * animation's layers are removed with the panel left visible, its pending posts are
         * cleared, and the new animation is posted so its first run adds the layers.
         */
        public void onPostExecute(JSONArray arrList) {
            if (arrList == null || arrList.length() == 0) return;
            if (weatherOverlay != null) {
                weatherOverlay.hideOverlays(false);
                weatherOverlay.handler.removeCallbacks(weatherOverlay, null);
            }
            weatherOverlay = new RadarAnimation(arrList);
            // The handler is null when the constructor found the activity gone, and then nothing
            // is posted.
            if (weatherOverlay != null && weatherOverlay.handler != null) {
                weatherOverlay.handler.post(weatherOverlay);
            }
        }

        /**
         * One loop of radar frames: the first run adds an imagery layer at z-index 1 and one radar
         * layer per timestamp at z-index 2, and each later run shows a single frame, writes its
         * time and reschedules itself.
         */
        public class RadarAnimation implements Runnable {
            /**
             * One layer per timestamp, in array order, so frameIndex indexes both this array and
             * timestamps.
             */
            private com.google.android.gms.maps.model.TileOverlay[] frameOverlays;
            /**
             * One-slot array holding the imagery layer; the switch methods replace slot 0 in
             * place.
             */
            private com.google.android.gms.maps.model.TileOverlay[] latestOverlays;
            public Handler handler;
            private int frameIndex = 0;
            private JSONArray timestamps;
            private DateFormat dateFormat;
            private java.util.Date date;
            /**
             * False until loadFrames has added the layers, so the first run adds them instead of
             * animating.
             */
            private boolean initialized = false;
            private String timeLabel = null;
            private boolean infraRedShown = false;
            /**
             * Set once a time label has been written; the switch methods do nothing until then.
             */
            private boolean frameShown = false;
            private WeakReference<TextView> timeTextRef;
            private WeakReference<ProgressBar> progressRef;

            /**
             * When the activity is gone it returns with the handler and other fields left null,
             * and onPostExecute then posts nothing.
             */
            public RadarAnimation(JSONArray timestamps) {
                Activity activity = activityRef.get();
                if (activity == null) return;
                progressRef = new WeakReference<>((ProgressBar) activity.findViewById(R.id.progress_circle));
                timeTextRef = new WeakReference<>((TextView) activity.findViewById(R.id.weather_time));
                this.timestamps = timestamps;
                // The Handler binds to the calling thread's looper, the UI thread when built from
                // onPostExecute, so every run happens there.
                handler = new Handler();
                frameOverlays = new com.google.android.gms.maps.model.TileOverlay[timestamps.length()];
                latestOverlays = new com.google.android.gms.maps.model.TileOverlay[1];
                dateFormat = DateFormat.getDateTimeInstance();
                date = new java.util.Date();
                if (activityRef.get() != null && timeLabel == null) {
                    timeLabel = activityRef.get().getString(R.string.radar_weather_time);
                }
            }

            /**
             * Each run needs the activity, the time label and the progress circle; if any is gone
             * the loop ends without rescheduling.
             */
            public void run() {
                Activity activity = activityRef.get();
                if (activity == null) return;
                TextView tv = timeTextRef.get();
                if (tv == null) return;
                ProgressBar pb = progressRef.get();
                if (pb == null) return;

                if (!initialized) {
                    loadFrames();
                } else {
                    // All frames are hidden and only the one at frameIndex is shown; with three
                    // timestamps the frames go 0, 1, 2, 0, one every 300 ms.
                    for (com.google.android.gms.maps.model.TileOverlay overlay : frameOverlays) {
                        overlay.setVisible(false);
                    }
                    frameOverlays[frameIndex].setVisible(true);
                    if (!latestOverlays[0].isVisible()) {
                        latestOverlays[0].setVisible(true);
                    }
                    // The infra-red icon is marked selected once, on the first animated run,
                    // matching the dated imagery layer loadFrames adds.
                    if (!infraRedShown) {
                        ((ImageView) activity.findViewById(R.id.infra_red_icon)).setImageResource(R.drawable.infra_red_icon_selected);
                        infraRedShown = true;
                    }
                    try {
                        // The label uses the timestamp of the frame shown, and failures are
                        // ignored. The progress circle is hidden, and frameShown set, only when a
                        // label is written.
                        long currentTime = timestamps.getLong(frameIndex);
                        date.setTime(currentTime * 1000L);
                        String dateStr = dateFormat.format(date);
                        tv.setText(timeLabel + "\n" + dateStr);
                        pb.setVisibility(View.GONE);
                        frameShown = true;
                    } catch (Exception e) { }
                    ++frameIndex;
                    if (frameIndex == frameOverlays.length) frameIndex = 0;
                    handler.postDelayed(this, 300);
                }
            }

            /**
             * Adds the layers once, then schedules the first animated run 400 ms later. The
             * imagery layer is dated by the newest timestamp, and a radar layer is added for each
             * timestamp, with a failure logged and skipped.
             */
            public void loadFrames() {
                Activity activity = activityRef.get();
                if (activity == null) return;
                com.google.android.gms.maps.GoogleMap map = mapRef.get();
                if (map == null) return;
                try {
                    String time = formatTimestamp(timestamps.getLong(timestamps.length() - 1) * 1000L);
                    latestOverlays[0] = map.addTileOverlay(new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(new ImageryTileProvider(256, 256, nowCoastUrl, time, new int[]{11, 23})).transparency(overlayTransparency).zIndex(1).visible(true).fadeIn(false));
                } catch (JSONException e) { }
                for (int i = 0; i < timestamps.length(); ++i) {
                    try {
                        frameOverlays[i] = map.addTileOverlay(new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(new RadarTileProvider(256, 256, rainViewerUrl, timestamps.getLong(i))).visible(true).zIndex(2).fadeIn(false));
                    } catch (Exception e) {
                        Log.i("weather_err", e.getMessage());
                    }
                }
                // If the activity or map was gone the method returned before this point, and the
                // loop stops because nothing was rescheduled.
                initialized = true;
                handler.postDelayed(this, 400);
            }

            /**
             * Removes the radar and imagery layers from the map; with hideLayout true it first
             * makes the panel and progress circle invisible. onPostExecute passes false to clear
             * an old animation while the panel stays up.
             */
            public void hideOverlays(boolean hideLayout) {
                if (activityRef.get() == null) return;
                View v = containerRef.get();
                if (v == null) return;

                if (hideLayout) {
                    v.setVisibility(View.INVISIBLE);
                    View pb = progressRef.get();
                    if (pb == null) return;
                    pb.setVisibility(View.INVISIBLE);
                }
                if (frameOverlays != null && frameOverlays.length != 0) {
                    for (com.google.android.gms.maps.model.TileOverlay overlay : frameOverlays) {
                        if (overlay != null) overlay.remove();
                    }
                }
                if (latestOverlays != null && latestOverlays.length != 0) {
                    for (com.google.android.gms.maps.model.TileOverlay overlay : latestOverlays) {
                        if (overlay != null) overlay.remove();
                    }
                }
            }

            /**
             * Turns epoch milliseconds into a UTC string of the form year-MM-ddTHH:mm:ssZ with
             * two-digit fields, so hour 9 and minute 5 become 09 and 05, then URL-encodes it,
             * which turns each colon into %3A. Any failure is logged and yields an empty string.
             */
            private String formatTimestamp(long ts) {
                String timestamp = "";
                try {
                    GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                    gc.setTime(new java.util.Date(ts));
                    int year = gc.get(Calendar.YEAR);
                    int month = (gc.get(Calendar.MONTH) + 1);
                    int day = gc.get(Calendar.DATE);
                    int hour = gc.get(Calendar.HOUR_OF_DAY);
                    int minute = gc.get(Calendar.MINUTE);
                    int second = gc.get(Calendar.SECOND);
                    timestamp = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + "T" + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second) + "Z";
                    timestamp = URLEncoder.encode(timestamp, "utf-8");
                } catch (Exception e) {
                    Log.i("cal_err", e.getMessage());
                    timestamp = "";
                }
                return timestamp;
            }
        }
    }
}
