/*
 * Moves a map file into a Maps folder under a destination directory while a foreground service
 * shows the progress. onStartCommand hands the two paths from the "paths" extra to a MapCopyTask.
 * The task checks free space, copies the file in the background, deletes the source and publishes
 * a percentage as it goes. Progress and the final result come back on the main thread. There the
 * task reposts the notification built in onCreate through the service's shared builder, rewrites
 * the saved map path if it named the moved file, broadcasts "trailblazer_file_copied" and stops
 * the service for its start id.
 */
package com.torlenex.android.ezgps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlenex.android.ezgps.Activities.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyingService extends Service {
	/**
	 * Built once in onCreate and shared with every MapCopyTask, which only changes its progress
	 * values before reposting it under NOTIFICATION_ID.
	 */
	private NotificationCompat.Builder notificationBuilder;
    private static final String CHANNEL_ID = "map_copying_ch";
    /**
     * One id serves the foreground notification, every progress update and the insufficient-memory
     * notice, so each of them replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 1738;


	/**
	 * Handles one copy request: doInBackground runs on a worker thread, while onProgressUpdate and
	 * onPostExecute run on the main thread. Its result is one of "insufficient memory", "failure"
	 * or "success", which onPostExecute compares by value.
	 */
	private static class MapCopyTask extends AsyncTask<String, Integer, String>{

		private String sourcePath = "";
		private String destDir = "";
		/**
		 * Size of the source in bytes, set before copyFile runs; copyFile divides by it to get the
		 * percentage.
		 */
		private long totalBytes;
		/**
		 * Last percentage shown. Because it starts at 0, a first update of 0 posts nothing.
		 */
		private int lastProgress = 0;
		private FileCopyingService service;
		/**
		 * Id of the start command that created this task, passed to stopSelf in onPostExecute.
		 */
		private int startId;

		public MapCopyTask(FileCopyingService service, int startId){
			this.service = service;
			this.startId = startId;

		}

		@Override
		public String doInBackground(String... strings) {
			// strings[0] is the file to move and strings[1] is the destination directory; an array
			// with fewer than two entries throws here.
			sourcePath = strings[0];
			destDir = strings[1];
			File mapsDir = new File(destDir, "Maps");
			if(!mapsDir.exists()){
				mapsDir.mkdirs();
			}

			long bytesAvail = StorageUtils.getAvailableBytes(destDir);
			File source = new File(sourcePath);
			totalBytes = source.length();
			String fileName = source.getName();
			// The file goes into the Maps subfolder of destDir, created above.
			File dest = new File(destDir, "/Maps/"+fileName);

			// The whole source must fit in the free space of the destination volume; nothing is
			// created there when it does not.
			if (source.exists() && totalBytes >= bytesAvail) {
				return "insufficient memory";
			}
			// The destination is created empty before any copy. A failure to create it is only
			// logged, and the FileOutputStream in copyFile opens or creates the file anyway.
			if (!dest.exists()) {
				try {
					dest.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (source.exists()) {
				try {
					// When source and destination are the same File, both the copy and the delete
					// are skipped. Otherwise opening the output stream would truncate the file
					// before it is read, and the delete would then remove it.
					if (!source.equals(dest)) {
						copyFile(source, dest);
						// The source is deleted only after copyFile returns without throwing; an
						// IOException leaves it in place and the task returns "failure".
						source.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return "failure";
				}
			}
			// A missing source skips the copy and still ends here as success.
			return "success";
		}

		/**
		 * Copies in 1024-byte chunks and publishes the cumulative percentage after each chunk; a
		 * 2048-byte file gives 50 and then 100. An empty file reads -1 at once, so no division
		 * runs. Both streams close when the try block exits, even on an IOException, which then
		 * reaches doInBackground.
		 */
		public void copyFile(File sourceFile, File destFile) throws IOException {
			try (InputStream in = new FileInputStream(sourceFile);
				 OutputStream out = new FileOutputStream(destFile)) {
			byte[] buffer = new byte[1024];
			int length;
			long totalBytesCopied = 0;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
				totalBytesCopied += length;
				// The product is formed in long, divided as double and truncated to int; 300 of
				// 1000 bytes gives 30.
				publishProgress(Integer.valueOf((int)((double) (100 * totalBytesCopied) / (double) totalBytes)));
			}
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			
			int progress = values[0];
			
			// Only a rise posts a notification, so many small chunks at the same percentage cost
			// nothing, and at most about a hundred updates are shown.
			if(progress - lastProgress > 0 ){

				service.notificationBuilder.setProgress(100, progress, false);
				Notification notification = service.notificationBuilder.build();
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
				notificationManager.notify(NOTIFICATION_ID, notification);
				lastProgress = progress;
			}
		}

		@Override
		public void onPostExecute(String result) {
			boolean insufficientMemory = false;
			// The insufficient-memory notice reuses NOTIFICATION_ID, so it replaces the progress
			// notification instead of adding a second one.
			if(result.equals("insufficient memory")){
				insufficientMemory = true;
				
	        	final NotificationCompat.Builder insuffMemBuilder = new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID);
				
				Intent intent=new Intent (service, Main.class);
				PendingIntent contentIntent= PendingIntent.getActivity(service, 0, intent, 0);
	        	insuffMemBuilder.setContentTitle(service.getText(R.string.app_name));
	        	insuffMemBuilder.setContentIntent(contentIntent);
	        	insuffMemBuilder.setAutoCancel(true);
	        	insuffMemBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
	        	insuffMemBuilder.setLargeIcon(((BitmapDrawable) service.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap());
	        	insuffMemBuilder.setSmallIcon(R.drawable.ic_launcher);
	        	
	        	NotificationCompat.BigTextStyle notStyle = new NotificationCompat.BigTextStyle();
	        	notStyle.bigText(service.getString(R.string.insufficient_memory));
	        	insuffMemBuilder.setStyle(notStyle);
	        	insuffMemBuilder.setContentTitle(service.getString(R.string.app_name))
	        	   .setContentText(service.getString(R.string.insufficient_memory))
	        	   .setAutoCancel(true);
	        	// A maximum and value of 0 leave this notice without a progress bar.
	        	insuffMemBuilder.setProgress(0, 0, false);
			   
			   	Notification notification = insuffMemBuilder.build();
			   	NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
			   	notificationManager.notify(NOTIFICATION_ID, notification);
			}
			/*
			 * If the user's preference's "map path" matches this file path,
			 * revise that preference's value to reflect the new location
			 */
			if(!insufficientMemory && result.equals("success")){
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(service);
				int mapCat = sharedPrefs.getInt("map_category", 1);
				
				// The saved path is rewritten only when the map category is 2 (1 if unset) and the
				// path names exactly the file just moved.
				if(mapCat == 2){
					String mapPath = sharedPrefs.getString("map_path", "");
				
					if(mapPath.equals(sourcePath)){
						File srcMapFile = new File(sourcePath);
						String mapFileName = srcMapFile.getName();
						// Example: sourcePath "/sdcard/a.map" with destDir "/ext" becomes
						// "/ext/Maps/a.map". commit writes synchronously on the main thread,
						// before the broadcast below.
						sharedPrefs.edit().putString("map_path", destDir+"/Maps/"+mapFileName).commit();
					}
				}
			}
			// This broadcast is sent whatever the result; the service then stops itself unless a
			// later copy request is still pending.
			Intent fileCopied = new Intent("trailblazer_file_copied");
			LocalBroadcastManager.getInstance(service).sendBroadcast(fileCopied);
			service.stopSelf(startId);
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound, so no binder is offered.
		return null;
	}

	@Override
	public void onCreate() {
				// The channel must exist before the builder posts on Android O and later.
				// startForeground then shows the ongoing notification at once, with no progress
				// bar until the first update.
				createChannel(this);
				notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
		    	notificationBuilder.setContentTitle(getText(R.string.app_name));
		    	notificationBuilder.setContentText(getText(R.string.moving_map));
		    	notificationBuilder.setAutoCancel(true);
		    	notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

		    	notificationBuilder.setSmallIcon(R.drawable.anim_sat3);
		    	notificationBuilder.setOngoing(true);
		    	
			   	Notification notification = notificationBuilder.build();
		    	startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Moves the selected map file into the Maps folder of the destination
		 * directory, using an {@link AsyncTask}.
		 */

		Bundle argsBundle = intent.getExtras();
		
		// A start intent without extras, or without the "paths" array, throws here.
		String paths[] = argsBundle.getStringArray("paths");

		// execute queues the task on AsyncTask's default serial executor, so several requests copy
		// one after another, each stopping the service with its own start id.
		new MapCopyTask(this, startId).execute(paths);


		// If the process dies before stopSelf, the intent is redelivered and the copy starts over.
		return Service.START_REDELIVER_INTENT;
	}

	@SuppressLint("WrongConstant")
	public static void createChannel(Context context) {
		// create android channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence mapCopyChannelName = context.getString(R.string.app_name);
			String mapCopyChannelDescription = context.getString(R.string.moving_map);
			int mapCopyChannelImportance = NotificationManagerCompat.IMPORTANCE_HIGH;

			// Created with high importance and a null sound, so progress updates post without a
			// tone.
			NotificationChannel mapCopyChannel = new NotificationChannel(CHANNEL_ID, mapCopyChannelName, mapCopyChannelImportance);
			mapCopyChannel.setDescription(mapCopyChannelDescription);
			mapCopyChannel.setVibrationPattern(new long[]{0L});
			mapCopyChannel.enableVibration(true);
			mapCopyChannel.setSound(null, null);

			// Register the channel with the system.
			NotificationManagerCompat mapCopyNotificationManager = NotificationManagerCompat.from(context);
			mapCopyNotificationManager.createNotificationChannel(mapCopyChannel);
		}
	}

	@Override
	public void onDestroy() {
	}
	
}
