/*
 * Runs as a foreground service that downloads one map archive, unpacks it into the app's Maps
 * folder and reports progress through local broadcasts and an ongoing notification. Each start
 * kicks off a chain of AsyncTasks: MapInfoTask reads the server's JSON catalog to find the map's
 * size and file name, SizeCheckTask confirms that size with a HEAD request, DownloadTask fetches
 * the zip with resumable retries, and UnzipTask extracts it. The tasks reach back into the
 * service's fields for shared state such as byte counts, the retry counter, the open streams and
 * the notification builder. When the service stops, onDestroy cancels whatever is still running
 * and removes partial files.
 */
package com.torlenex.android.ezgps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.ezgps.Activities.PermissionsActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadingAndUnzippingServiceII extends Service {
  /**
   * Holds the name of the zip entry being extracted; UnzipTask sets it per entry and onDestroy
   * puts the placeholder back, so other code can read it while an unzip is under way.
   */
  public static String lastEntryName = "INVALID_MAP_NAME";
  /**
   * zipFile and downloadTarget point to the same Maps/<tappedItem>.zip once a download starts;
   * currentEntryFile is the file UnzipTask is writing, which onDestroy deletes on a cancelled or
   * failed run.
   */
  private File zipFile, downloadTarget, currentEntryFile;
  /**
   * Shared size value that changes meaning by phase: first the catalog's "Size", then the server's
   * Content-Length if that differs, then during unzip the uncompressed size of the current entry.
   */
  private long entrySize = 0;
  /**
   * Used as the buffer size of both buffered streams and as the chunk length of every read in
   * UnzipTask.
   */
  private int bufferSize = 9999;
  private String tappedItem = "";
  private String tappedCategory = "", downloadDir;
  /**
   * Kept as fields rather than locals so onDestroy can flush and close them if the service stops
   * while UnzipTask is writing.
   */
  private ZipInputStream zipInput;
  private BufferedOutputStream fileOutput;
  private DownloadTask downloadTask;
  private UnzipTask unzipTask;
  private MapInfoTask infoTask;
  private LocalBroadcastManager broadcastManager;
  private SharedPreferences prefs;
  /**
   * Running count of zip bytes on disk across attempts; a retry uses it as the Range start and as
   * the reason to append rather than overwrite.
   */
  public long bytesDownloaded = 0;
  /**
   * Counts DownloadTask attempts; both failure paths give up once it reaches 40, and a retry is
   * only scheduled while it is below 40.
   */
  public int retryCount = 0;
  public DownloadTask.RetryRunnable retryTask;
  public NotificationManagerCompat notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private HashMap<Integer, String> mapNames;
  /**
   * Created with the service on the main thread, so RetryRunnable runs there and can start a new
   * AsyncTask.
   */
  public Handler handler = new Handler();
  /**
   * cancelled is set only by the notification's cancel action; stopping blocks progress callbacks
   * from re-posting the notification after onDestroy has removed it.
   */
  private boolean cancelled = false, stopping = false;
  private CancelReceiver cancelReceiver;
  public DownloadingAndUnzippingServiceII() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    stopping = false;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    retryCount = 0;
    mapNames = MapFileTable.getMapFileNames();
    notificationManager = NotificationManagerCompat.from(getApplicationContext());
    // The channel id must match the one createChannel registers, or the notification has no
    // channel on API 26+.
    notificationBuilder = new NotificationCompat.Builder(this, "trlblzr_dl_unzip");
    // Registers the channel before the first notify, since showForegroundNotification posts on it
    // right away.
    createChannel(this);
    showForegroundNotification();
    cancelReceiver = new CancelReceiver();
    // Default location; onStartCommand overwrites it with the caller's "downloadDirectory" extra.
    downloadDir = getExternalFilesDir(null).getAbsolutePath();
    // Listens for the broadcast fired by the notification's Cancel action; onDestroy unregisters
    // it.
    registerReceiver(cancelReceiver, new IntentFilter("trlblz_canceldl"));
  }

  @Override
  public void onDestroy() {
    // Set first so any progress update still queued on the main thread skips re-posting
    // notification 7909 after it is cancelled below.
    stopping = true;
    // commit() writes synchronously, so the cleared flag is stored before the service finishes
    // tearing down.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("download_in_progress", false);
    editor.commit();
    // Cancelling with interrupt lets each task notice isCancelled() in its loop and stop reading.
    if (downloadTask != null) {
      downloadTask.cancel(true);
    }
    if (unzipTask != null) {
      unzipTask.cancel(true);
    }
    if (infoTask != null) {
      infoTask.cancel(true);
    }
    // Closing here ends an UnzipTask stuck on the stream; any IOException is ignored because the
    // files may be deleted anyway.
    if (fileOutput != null) {
      try {
        fileOutput.flush();
        fileOutput.close();
      } catch (IOException io) {
        //do nothing
      }
    }

    if (zipInput != null) {
      try {
        zipInput.close();
      } catch (IOException io) {
        //do nothing
      }
    }
    // Drops a retry still waiting out its 3-second delay, so no new DownloadTask starts after the
    // service is gone.
    if (handler != null && retryTask != null) {
      handler.removeCallbacks(retryTask);
    }
    if (mapNames != null) {
      mapNames.clear();
    }
    if (notificationManager == null) {
      notificationManager = NotificationManagerCompat.from(getApplicationContext());
    }
    // Removes the progress notification; it shares id 7909 with the foreground notification.
    notificationManager.cancel(7909);
    unregisterReceiver(cancelReceiver);
    // A zip still there means the map was not unzipped: the dialog's cancel stops the service
    // without the notification's cancel flag, and its partial files go too.
    if (cancelled || (downloadTarget != null && downloadTarget.exists())) {
      if (downloadTarget != null && downloadTarget.exists()) {
        downloadTarget.delete();
      }
      if (currentEntryFile != null && currentEntryFile.exists()) {
        currentEntryFile.delete();
      }
    }

    // Resets the shared static so a stale entry name does not outlive this run.
    DownloadingAndUnzippingServiceII.lastEntryName = "INVALID_MAP_NAME";
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    stopping = false;
    // Each new request gets a full set of 40 attempts.
    retryCount = 0;
    if (intent != null) {
      Bundle b = intent.getExtras();
      if (b != null) {
        tappedItem = b.getString("tappedItem");
        tappedCategory = b.getString("tappedCategory");
        downloadDir = b.getString("downloadDirectory");
        // Starts the chain; MapInfoTask's onPostExecute launches SizeCheckTask, whose success
        // launches DownloadTask, whose success launches UnzipTask.
        MapInfoTask task = new MapInfoTask(this);
        // The catalog URL is the server base from the "map_server_url" preference, falling back to
        // the string resource, plus a fixed catalog path.
        task.execute(prefs.getString("map_server_url", getString(R.string.map_server_url)) + "m2019/mic.sau");
        infoTask = task;
      }
    }
    // If the system kills the service, it restarts it with the same intent, so the extras are read
    // again and the chain starts over.
    return START_REDELIVER_INTENT;
  }


  private void showForegroundNotification() {
    // The PendingIntent to launch our activity if the user selects this notification
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, PermissionsActivity.class), 0);

    notificationBuilder.setContentTitle(getText(R.string.downloading));
    notificationBuilder.setContentText("0%");
    notificationBuilder.setContentIntent(contentIntent);
    // The timestamp and autoCancel are set once; the progress tasks only change title, text and
    // the progress bar on this same builder.
    notificationBuilder.setWhen(System.currentTimeMillis());
    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

    Drawable drawable1 = this.getResources().getDrawable(R.drawable.ic_launcher);
    Bitmap bitmap = ((BitmapDrawable) drawable1).getBitmap();
    notificationBuilder.setLargeIcon(bitmap);
    notificationBuilder.setSmallIcon(R.drawable.download_arrow_green);

    // The action string matches CancelReceiver's filter, so tapping Cancel in the notification
    // stops the service with cancelled set.
    Intent cancelIntent = new Intent("trlblz_canceldl");
    PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);

    NotificationCompat.Action action =
            new NotificationCompat.Action(R.drawable.ic_launcher, getString(R.string.cancel), pIntent);
    notificationBuilder.addAction(action);


    // The same notification and id 7909 are both posted and used for startForeground; later notify
    // calls with that id update it in place.
    Notification notification = notificationBuilder.build();

// Send the notification.
    notificationManager.notify(7909, notification);
    // Move the service to the foreground using the notification

    startForeground(7909, notification);
  }

  /**
   * Downloads the JSON catalog on a worker thread and, on the main thread, picks out the tapped
   * map's size and file name before handing off to SizeCheckTask.
   */
  private static class MapInfoTask extends AsyncTask<String, Void, JSONObject> {
    private HttpURLConnection connection = null;
    private DownloadingAndUnzippingServiceII service;

    /**
     * The context must be this service; the cast gives access to its private fields.
     */
    public MapInfoTask(Context context) {
      service = (DownloadingAndUnzippingServiceII) context;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
      return fetchMapList(urls[0]);

    }


    @Override
    protected void onPostExecute(JSONObject countries) {
      // A null result means fetchMapList failed; a failure is reported only when the task was not
      // cancelled, because a cancel comes from the service stopping.
      if (countries == null || isCancelled()) {
        if (!isCancelled()) {
          service.reportFailure();
        }
        return;
      }
      try {
        // Expected shape: "Country" holds one array per category, and each element has a "State"
        // name and a "Size" string in bytes.
        JSONObject countryObject = countries.getJSONObject("Country");
        JSONArray states = countryObject.getJSONArray(service.tappedCategory);
        JSONObject state = null;
        for (int i = 0; i < states.length(); i++) {
          JSONObject jobj = states.getJSONObject(i);
          String stateName = jobj.getString("State");
          if (stateName.equals(service.tappedItem)) {
            state = states.getJSONObject(i);
            break;
          }

        }
        // No entry named like the tapped item means the map is not in the catalog.
        if (state == null) {
          service.reportFailure();
          return;
        }
        final String size = state.getString("Size");
        try {
          // The total is broadcast now so listeners can show the expected size before any bytes
          // arrive.
          service.entrySize = Long.parseLong(size);
          Intent intent1 = new Intent();
          intent1.setAction("com.torlenex.android.ezgps.progressinfo");
          Bundle b1 = new Bundle();
          b1.putLong("total_bytes", service.entrySize);
          intent1.putExtras(b1);
          service.broadcastManager.sendBroadcast(intent1);

        } catch (NumberFormatException n) {
          Log.i("Error", "Failed to parse file size from String to Integer");
          service.reportFailure();
          return;
        }
        RegionCatalog catalog = new RegionCatalog();
        TreeMap<String, Integer> allCountries = catalog.getAllCountries();
        // The tapped name maps to a region code, and that code to a ".map" file name; the archive
        // on the server has the same name with ".zip".
        Integer regionCode = allCountries.get(service.tappedItem);
        String mapFileName = service.mapNames.get(regionCode).replace(".map", ".zip");
        String urlString = service.prefs.getString("map_server_url", service.getString(R.string.map_server_url)) + "Anatomic_Systems/maps_december_2019/" + mapFileName;

        // The size is passed on as text; SizeCheckTask parses it again and may replace it with the
        // server's value.
        new SizeCheckTask(service).execute(urlString, size);

        SharedPreferences.Editor editor = service.prefs.edit();
        // Raised only once the download URL is known; reportFailure and onDestroy clear it again.
        editor.putBoolean("download_in_progress", true);
        editor.commit();

      } catch (JSONException e) {
        Log.i("JSON_Error", "JSON Cast Exception");
        service.reportFailure();
      }
    }

    /**
     * Returns the parsed catalog or null; failures inside call reportFailure directly, which stops
     * the service.
     */
    protected JSONObject fetchMapList(String urlString) {
      URL url;
      try {
        url = new URL(urlString);
      } catch (MalformedURLException u) {
        return null;
      }
      JSONObject mapList = null;
      InputStream stream = null;
      try {
        connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        stream = connection.getInputStream();
        if (stream != null) {
          StringBuffer sbuffer = new StringBuffer();
          InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
          int i;
          // Reads one character at a time so a cancel is noticed after each character; on cancel
          // the service is stopped and null returned.
          while ((i = reader.read()) != -1) {
            sbuffer.append((char) i);
            if (isCancelled()) {
              stream.close();
              service.stopSelf();
              return null;
            }
          }
          stream.close();
          // Text that is not valid JSON leaves mapList null, and onPostExecute treats null as a
          // failure too.
          try {
            mapList = new JSONObject(sbuffer.toString());
          } catch (JSONException j) {
            service.reportFailure();
          }
        }
      } catch (IOException e2) {
        service.reportFailure();
      } catch (Exception e3) {
        service.reportFailure();
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception e2) {
            // Do nothing
          }
        }
      }
      return mapList;
    }

    @Override
    protected void onCancelled(JSONObject countries) {
    }
  }


  /**
   * Sends a HEAD request for the archive to learn its real length before downloading, then starts
   * DownloadTask with the URL and size text.
   */
  private static class SizeCheckTask extends AsyncTask<String, Long, Boolean> {
    private DownloadingAndUnzippingServiceII service;
    private long expectedSize = 0;
    private String url = "";
    private String sizeText = "0";

    public SizeCheckTask(Context context) {
      service = (DownloadingAndUnzippingServiceII) context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
      Boolean sizeChecked = false;
      if (!isCancelled()) {
        expectedSize = 0;
        url = params[0];
        sizeText = params[1];
        try {
          // The size text comes from the catalog; text that is not a number ends the run with a
          // failure.
          expectedSize = Long.valueOf(sizeText);
        } catch (NumberFormatException e) {
          e.printStackTrace();
          service.reportFailure();
          Log.i("Format_err", "value: " + sizeText);
          return sizeChecked;
        }


        HttpURLConnection c = null;
        try {
          c = (HttpURLConnection) new URL(url).openConnection();
          // HEAD returns only headers, so the length can be read without fetching the file; both
          // timeouts are 60 seconds.
          c.setRequestMethod("HEAD");
          c.setConnectTimeout(60000);
          c.setReadTimeout(60000);
          byte[] encodedBytes = null;
          try {
            // Builds a Basic Authorization header from a user:password string, UTF-8 encoded by
            // encodeUtf8 and then Base64 without line breaks.
            String userPass = "USERNAME" + ":" + "PASSWORD";
            encodedBytes = DownloadingAndUnzippingServiceII.encodeUtf8(userPass.toCharArray());

          } catch (Exception e) {
            Log.i("Enc_err", "encoding failed");
            service.reportFailure();
            return sizeChecked;
          }


          c.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(encodedBytes, Base64.NO_WRAP)));


          // Reading the length sends the request, so every request property has to be set above
          // this line.
          long size = c.getContentLength();
          // For example, if the catalog says 120000000 and the server reports 120000512, entrySize
          // and sizeText both become 120000512 and the new total is broadcast.
          if (size != expectedSize) {
            //the server reports a different size: use it and broadcast it
            expectedSize = size;
            service.entrySize = expectedSize;
            sizeText = String.valueOf(service.entrySize);
            Intent intent = new Intent();
            intent.setAction("com.torlenex.android.ezgps.progressinfo");
            Bundle b = new Bundle();
            b.putLong("total_bytes", service.entrySize);
            intent.putExtras(b);
            service.broadcastManager.sendBroadcast(intent);
          }
          sizeChecked = true;
        } catch (Exception e) {
          e.printStackTrace();
          //report failure only if nothing was downloaded yet or the retries are used up
          if (service.bytesDownloaded == 0 || service.retryCount >= 40) {
            service.reportFailure();
            Log.i("dl_failed", "Failed to download on " + service.retryCount + " attempts");
          }
        } finally {
          if (c != null) c.disconnect();
        }
      }
      return sizeChecked;
    }

    @Override
    protected void onPostExecute(Boolean sizeChecked) {
      // Only a completed HEAD check moves on to the download; anything else stops the service with
      // a failure broadcast.
      if (sizeChecked) {
        DownloadTask task = new DownloadTask(service);
        task.execute(url, sizeText);
        service.downloadTask = task;
      } else {
        service.reportFailure();
        service.stopSelf();
        Log.i("dl_failed", "Failed Download");
      }
    }

    @Override
    public void onCancelled(Boolean sizeChecked) {
    }
  }


  /**
   * Downloads the archive to Maps/<tappedItem>.zip, resuming from bytesDownloaded after an earlier
   * attempt, and on success starts UnzipTask.
   */
  private static class DownloadTask extends AsyncTask<String, Long, Boolean> {
    private long contentLength = 0;
    private long ticks = 0;
    private DownloadingAndUnzippingServiceII service;
    private String url = "", sizeText = "0";

    public DownloadTask(Context context) {
      service = (DownloadingAndUnzippingServiceII) context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
      Boolean finished = false;
      if (!isCancelled()) {
        contentLength = 0;
        // Counted before anything can fail, so every attempt, including a failed one, uses up one
        // of the 40.
        service.retryCount++;
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;

        url = params[0];
        sizeText = params[1];
        try {
          contentLength = Long.valueOf(sizeText);
        } catch (NumberFormatException e) {
          e.printStackTrace();
          service.reportFailure();
          Log.i("Format_err", "value: " + sizeText);
          return finished;
        }

        //ensure that the target directory exists:
        File map_directory = new File(service.downloadDir + "/Maps");
        // mkdirs has no effect if the folder already exists; it returns false then, and the result
        // is not checked.
        map_directory.mkdirs();

        service.zipFile = new File(service.downloadDir + "/Maps", service.tappedItem + ".zip");
        service.downloadTarget = service.zipFile;
        try {
          URL u = new URL(url);
          connection = (HttpURLConnection) u.openConnection();
          // Requests the file starting at the bytes already on disk; on the first attempt that is
          // 0.
          connection.setRequestProperty("Range", "bytes=" + service.bytesDownloaded + "-" + contentLength);
          connection.setConnectTimeout(60000);
          connection.setReadTimeout(60000);

          byte[] encodedBytes = null;
          try {
            String userPass = "USERNAME" + ":" + "PASSWORD";
            encodedBytes = DownloadingAndUnzippingServiceII.encodeUtf8(userPass.toCharArray());

          } catch (Exception e) {
            Log.i("Enc_err", "encoding failed");
            service.reportFailure();
            return finished;
          }


          connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(encodedBytes, Base64.NO_WRAP)));
          connection.connect();

          int responseCode = connection.getResponseCode();

          // Any status other than 200 or 206 returns false without a failure report, leaving
          // onPostExecute to choose between retry and failure.
          if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            Log.i("Connection_Response", "" + responseCode);
            if (connection != null) {
              connection.disconnect();
            }
            return finished;
          }
          input = connection.getInputStream();
          // Appends only when the server honoured the range. For example, after 3000000 bytes from
          // a broken attempt, a 206 reply adds to the file; a 200 reply resets the count and
          // rewrites from byte 0.
          if (service.bytesDownloaded > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
            // append to the partial file left by an earlier attempt
            output = new FileOutputStream(service.zipFile.getPath(), true);
          } else {
            // the whole file is sent: it replaces any partial or stale one
            service.bytesDownloaded = 0;
            output = new FileOutputStream(service.zipFile.getPath());
          }
          byte data[] = new byte[4096];
          int count;
          while ((count = input.read(data)) != -1) {
            service.bytesDownloaded += count;
            if (contentLength > 0) {
              // Skipped when the size is 0, which would make the percentage a division by zero.
              publishProgress(contentLength, (service.bytesDownloaded));
            }
            output.write(data, 0, count);
            // Checked after each write so a cancel stops the read within one 4096-byte chunk.
            if (isCancelled()) {
              input.close();
              output.close();
              return finished;
            }
          }
          finished = true;
        } catch (Exception e) {
          e.printStackTrace();
          //report failure only if nothing was downloaded yet or the retries are used up
          if (service.bytesDownloaded == 0 || service.retryCount >= 40) {
            service.reportFailure();
            Log.i("dl_failed", "Failed to download on " + service.retryCount + " attempts");
          }
          return finished;
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
          try {
            if (input != null) {
              input.close();
            }
          } catch (IOException ignored) {
          }
          try {
            if (output != null) {
              output.close();
            }
          } catch (IOException ignored) {
          }
        }
      }
      return finished;
    }

    @Override
    protected void onPostExecute(Boolean finished) {


      Intent intent0;

      if (finished) {
        //broadcast the final size and completion, then start unzipping
        intent0 = new Intent("com.torlenex.android.ezgps.progressinfo");
        Bundle b0 = new Bundle();
        b0.putLong("bytes_downloaded", contentLength);
        b0.putLong("total_bytes", contentLength);
        b0.putBoolean("downloadComplete", true);
        intent0.putExtras(b0);
        service.broadcastManager.sendBroadcast(intent0);

        UnzipTask task = new UnzipTask(service);
        task.execute(service.downloadDir + "/Maps/" + service.tappedItem + ".zip", service.downloadDir + "/Maps");
        service.unzipTask = task;
      } else {
        // Gives up when nothing was downloaded or after 40 attempts; otherwise the partial file is
        // kept for a retry.
        if (!isCancelled() && (service.retryCount >= 40 || service.bytesDownloaded == 0)) {
          service.reportFailure();
          service.stopSelf();
          Log.i("dl_failed", "Failed Download");
        }
        // Retries after 3 seconds, resuming from the bytes already saved; the runnable is kept in
        // the service so onDestroy can remove it.
        if (service.bytesDownloaded > 0 && service.retryCount < 40 && !isCancelled()) {
          service.retryTask = new RetryRunnable(service, this);
          service.handler.postDelayed(service.retryTask, 3000);
        }
        // If the download task was cancelled, we need to delete the file (it is an incomplete download and no longer useful).
        if (isCancelled() && service.zipFile != null && service.zipFile.exists()) {
          service.zipFile.delete();
        }
      }
    }


    @Override
    protected void onProgressUpdate(Long... values) {
      ticks++;
      if (ticks % 100 == 0) {
        long totalBytes = values[0];
        long bytesDownloaded = values[1];
        Intent intent = new Intent("com.torlenex.android.ezgps.progressinfo");
        Bundle b = new Bundle();
        b.putLong("bytes_downloaded", bytesDownloaded);
        b.putLong("total_bytes", totalBytes);
        intent.putExtras(b);
        service.broadcastManager.sendBroadcast(intent);
        // For example, 2500000 of 10000000 bytes gives 25.0; Math.round yields a long that is
        // stored back into a double, so the text shows "25.0%".
        double percent = ((double) bytesDownloaded * 100.0) / (double) totalBytes;
        percent = Math.round(percent);
        service.notificationBuilder.setContentText(percent + "%");
        service.notificationBuilder.setProgress(100, (int) percent, false);

        // stopping keeps a late update from re-posting the notification after onDestroy cancelled
        // it.
        if (!isCancelled() && !service.stopping) {
          service.notificationManager.notify(7909, service.notificationBuilder.build());
        }
      }
    }

    @Override
    public void onCancelled(Boolean finished) {
      // If the AsyncTask gets cancelled and there is an incomplete file, delete it.
      if (service.zipFile != null && service.zipFile.exists()) {
        service.zipFile.delete();
      }
    }

    /**
     * Starts a fresh DownloadTask with the URL and size text of the failed one; a task instance
     * cannot run twice.
     */
    private static class RetryRunnable implements Runnable {
      private Context context;
      private DownloadTask task;

      public RetryRunnable(Context c, DownloadTask task) {
        context = c;
        this.task = task;
      }

      @Override
      public void run() {
        // kept in the service, so that onDestroy cancels the retry too
        task.service.downloadTask = new DownloadTask(context);
        // The new task reads bytesDownloaded from the service, so it resumes where the last
        // attempt stopped.
        task.service.downloadTask.execute(task.url, task.sizeText);
      }
    }

  }

  /**
   * Extracts every entry of the downloaded zip into the Maps folder, reporting each entry's
   * progress, then on success records the map and deletes the archive.
   */
  private static class UnzipTask extends AsyncTask<String, Integer, Void> {

    private int progressCount = 0;
    private DownloadingAndUnzippingServiceII service;

    public UnzipTask(Context context) {
      service = (DownloadingAndUnzippingServiceII) context;
    }


    @Override
    public Void doInBackground(String... params) {
      String zipFile = params[0];
      String location = params[1];
      // Both the read buffer and the buffered streams use the service's bufferSize.
      byte[] buffer = new byte[service.bufferSize];
      try {
        // The trailing slash makes the entry name join cleanly onto the folder path, and the
        // prefix check below require a full folder name.
        if (!location.endsWith("/")) {
          location += "/";
        }
        File f = new File(location);
        if (!f.isDirectory()) {
          f.mkdirs();
        }

        service.zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), service.bufferSize));
        try {
          // Entries are read in archive order; each iteration opens a new output file and closes
          // it in the finally below.
          for (ZipEntry ze; (ze = service.zipInput.getNextEntry()) != null; ) {
            lastEntryName = ze.getName();
            String path;
            path = location + ze.getName();
            File unzipFile = new File(path);

            // An entry whose resolved path falls outside the target folder throws here; the outer
            // catch reports a failure and cancels the task.
            String canonicalPath = unzipFile.getCanonicalPath();
            if (!canonicalPath.startsWith(location)) {
              throw new SecurityException("File traversal attack was detected");
            }
            service.currentEntryFile = unzipFile;
            // getSize() can be -1 for entries that do not record it, which is why progress is only
            // published when the size is above 0.
            service.entrySize = ze.getSize();
            // If it is a directory
            if (ze.isDirectory()) {
              // If directory does not exists
              if (!unzipFile.isDirectory()) {
                unzipFile.mkdirs();
              }
            } else {

              File p = unzipFile.getParentFile();
              if (p != null && !p.isDirectory()) {
                p.mkdirs();
              }

              // Read contents
              FileOutputStream fout = new FileOutputStream(unzipFile, false);
              // Kept on the service so onDestroy can close it if the service stops in mid-entry.
              service.fileOutput = new BufferedOutputStream(fout, service.bufferSize);

              double totalRead = 0;

              try {
                for (int read; (read = service.zipInput.read(buffer, 0, service.bufferSize)) != -1; ) {
                  totalRead += read;
                  service.fileOutput.write(buffer, 0, read);
                  // Publishes on every 500th read, counted across all entries. For example,
                  // 4999950 of 9999900 bytes read gives 50.
                  if (progressCount % 500 == 0 && service.entrySize > 0) {
                    double percentage = totalRead / (double) service.entrySize * 100.0;
                    if (!isCancelled()) {
                      publishProgress((int) percentage);
                    }
                  }
                  progressCount++;
                  // On cancel, the current file is closed and the service stopped; onDestroy
                  // removes the zip and this entry.
                  if (isCancelled()) {
                    service.zipInput.closeEntry();
                    service.fileOutput.flush();
                    service.fileOutput.close();
                    service.stopSelf();
                    return null;
                  }
                }
                service.zipInput.closeEntry();

              } catch (Exception e) {
                // an entry that fails to extract fails the unzip
                throw e;
              } finally {
                service.fileOutput.flush();
                service.fileOutput.close();
              }
            }
          }
        } finally {
          service.zipInput.close();
        }
      } catch (Exception e) {
        // Any failure here, the path check included, ends the unzip with a failure broadcast.
        Log.e("Unzip_Error", "Unzip exception", e);
        service.reportFailure();
        // cancelled, so onPostExecute does not report the map as installed; onDestroy then
        // deletes the zip and the partial entry
        cancel(false);

      }
      return null;
    }

    @Override
    public void onPostExecute(Void returnValue) {
      // Runs only when the task was not cancelled, so only a full extraction is counted as an
      // installed map.
      Intent intent = new Intent("com.torlenex.android.ezgps.progressinfo");
      Bundle b = new Bundle();
      b.putInt("unzipProgress", 100);
      b.putBoolean("unzipComplete", true);
      intent.putExtras(b);
      service.broadcastManager.sendBroadcast(intent);
      // Keeps a running count of installed maps in preferences; commit writes it synchronously.
      int mapCount = service.prefs.getInt("map_count", 0);
      mapCount++;
      service.prefs.edit().putInt("map_count", mapCount).commit();

      File zippedMap = new File(service.downloadDir + "/Maps/" + service.tappedItem + ".zip");
      // Deleting the archive first means onDestroy finds no zip and keeps the extracted files.
      zippedMap.delete();
      SharedPreferences.Editor editor = service.prefs.edit();
      editor.putBoolean("download_in_progress", false);
      editor.commit();
      service.bytesDownloaded = 0;
      service.retryCount = 0;
      Intent fileDownloadFinished = new Intent("trailblazer_file_copied");
      LocalBroadcastManager.getInstance(service).sendBroadcast(fileDownloadFinished);
      service.stopSelf();
    }

    @Override
    public void onProgressUpdate(Integer... value) {
      // The percentage is for the current entry only, so it restarts from 0 for each entry of the
      // zip.
      Intent intent = new Intent("com.torlenex.android.ezgps.progressinfo");
      Bundle b = new Bundle();
      b.putInt("unzipProgress", value[0]);
      intent.putExtras(b);
      service.broadcastManager.sendBroadcast(intent);

      service.notificationBuilder.setContentTitle(service.getString(R.string.unzipping));
      service.notificationBuilder.setContentText(value[0] + "%");
      service.notificationBuilder.setProgress(100, value[0], false);
      service.notificationBuilder.setAutoCancel(true);
      if (!isCancelled() && !service.stopping) {
        service.notificationManager.notify(7909, service.notificationBuilder.build());
      }

    }

    @Override
    protected void onCancelled(Void unused) {
    }
  }


  /**
   * Tells listeners the map cannot be installed, clears the in-progress flag and stops the
   * service; onDestroy then removes partial files.
   */
  public void reportFailure() {
    Intent intent = new Intent();
    intent.setAction("com.torlenex.android.ezgps.progressinfo");
    Bundle b = new Bundle();
    b.putBoolean("mapNotAvailable", true);
    intent.putExtras(b);
    broadcastManager.sendBroadcast(intent);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("download_in_progress", false);
    editor.commit();
    stopSelf();
  }

  /**
   * Encodes the characters as UTF-8 and returns exactly the bytes produced, or null if they cannot
   * be encoded.
   */
  public static byte[] encodeUtf8(char[] input) {
    byte[] byteArray = null;
    try {
      CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
      ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(input));
      // The encoded buffer's limit is the byte count; copying only up to it leaves out any spare
      // capacity of the buffer.
      byteArray = new byte[bbuf.limit()];
      bbuf.get(byteArray);
    } catch (CharacterCodingException e) {
      // returns null when the characters cannot be encoded
    }
    return byteArray;
  }

  /**
   * Receives the Cancel action from the notification; it is an inner class so it can set the
   * service's cancelled flag.
   */
  private class CancelReceiver extends BroadcastReceiver {

    public CancelReceiver() {
      super();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
      // Setting the flag before stopSelf makes onDestroy delete the zip and the partial entry.
      cancelled = true;
      stopSelf();
    }
  }

  /**
   * Registers the "trlblzr_dl_unzip" channel the notification builder posts on; the call has no
   * effect below API 26, where channels do not exist.
   */
  @SuppressLint("WrongConstant")
  public static void createChannel(Context context) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      String CHANNEL_ID = "trlblzr_dl_unzip";
      CharSequence name = "Trailblazer GPS";
      String description = "Trailblazer GPS Map Download";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // A single zero-length step with vibration enabled and no sound keeps this channel's
      // notifications quiet.
      channel.setVibrationPattern(new long[]{0});
      channel.enableVibration(true);
      channel.setSound(null, null);

      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }


  }


}
