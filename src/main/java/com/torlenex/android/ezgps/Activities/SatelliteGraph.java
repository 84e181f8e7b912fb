/*
 * Draws a full-screen live graph of the visible GPS satellites. A background thread repeatedly
 * draws a waiting message and an arrow that circles the screen edge. Once the GPS provider has a
 * last known location, the thread also draws the UTC and local fix times, a colour key and one
 * signal-to-noise bar per satellite. onCreate converts all layout distances from dp to pixels, and
 * GraphView reads those fields and the shared satellite list from its own thread. onResume starts
 * that thread, requests GPS updates through a listener that ignores them, and registers
 * GpsStatusListener, which refills the satellite list on every third satellite-status event;
 * onPause undoes all three.
 */
package com.torlenex.android.ezgps.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the pixel sizes, bitmaps, labels and changing drawing state that the nested GraphView
 * reads directly through its activity reference, so these fields are shared between the UI thread
 * and the render thread.
 */
public class SatelliteGraph extends AppCompatActivity {
    private Context appContext;
    private String waitingText;
    private int leftMargin;
    private int gridSpacing;
    private int cornerRadius;
    /**
     * These are distances measured leftwards from the right edge of the view: first the key title,
     * then the left edges of the 0, 15, 20 and 25 swatches, while the 30 swatch runs from
     * gridSpacing to rowStep in from the edge.
     */
    private int keyTextOffset;
    private int scale0Offset;
    private int scale15Offset;
    private int scale20Offset;
    private int scale25Offset;
    /**
     * Used in three ways: the arrow's movement per frame, the horizontal spacing between satellite
     * bars, and the starting text size of textPaint.
     */
    private int rowStep;
    private int smallGap;
    private int textSizeLarge;
    private int bottomBarOffset;
    private int bottomOffsetMinor;
    private int barTopOffset;
    private int padding;
    private int keyTextSize;
    private int satelliteLabelSize;
    private int labelBottomOffset;
    private int titleTextSize;
    private int snrBarOffset;
    private int barBottomInset;
    private int strokeWidth;
    private int thinStroke;
    private int innerPadding;
    private int bottomInset;
    private int scrollStep;
    private int hairline;
    private int barStrokeWidth;
    private int topBoxBottom;
    private int dateTextY;
    private int localBoxTop;
    private int localBoxBottom;
    private int localLabelY;
    private int localDateY;
    private int plotTop;
    private int gridTop;
    private int keyRowY;
    private int keyBoxTop;
    private int snrLabelY;
    private int keyNumberY;
    /**
     * Counts satellite-status events; GpsStatusListener refreshes the list only while this is a
     * multiple of 3.
     */
    public int statusCounter = 0;
    private GraphView graphView;
    private Bitmap upArrowBitmap;
    private Bitmap downArrowBitmap;
    private Bitmap leftArrowBitmap;
    private Bitmap rightArrowBitmap;
    private LocationListener locationListener;
    private GpsStatusListener statusListener;
    private LocationManager locationManager;
    /**
     * Reused by GpsStatusListener: after the first fetch, the same object is passed back to
     * getGpsStatus to be refilled.
     */
    private GpsStatus gpsStatus = null;
    private int satelliteCount = 0;
    /**
     * Replaced with a new empty list on every onResume, filled by GpsStatusListener, and read by
     * the render thread, which takes the number of bars from its size.
     */
    public ArrayList<GpsSatellite> satellites;
    public Iterator<GpsSatellite> satelliteIterator;
    public GpsSatellite currentSatellite;
    /**
     * Top-left position of the circling arrow; both start at 0, which makes the first frame pick
     * the right arrow before currentArrowBitmap is ever compared.
     */
    private float scrollX = 0;
    private float scrollY = 0;
    /**
     * Null until the first frame; after that it only ever holds one of the four arrow bitmaps, and
     * which one it holds decides the direction the arrow moves.
     */
    private Bitmap currentArrowBitmap;
    private String utcLabel;
    private String localTimeLabel;
    private String keyLabel;
    private String satelliteIdLabel;
    private String snrLabel;
    /**
     * topBox and localBox are rebuilt on every frame; gridBox and plotBox are built once, on the
     * first frame that has a location, and keep that frame's view size.
     */
    private RectF topBox;
    private RectF localBox;
    private RectF gridBox;
    private RectF plotBox;


    /**
     * Prepares sizes, bitmaps, labels and the view; the LocationManager is only obtained in
     * onResume, so nothing here may use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        waitingText = getResources().getString(R.string.waiting_for_satellite);


// The following are used to create dynamic graphics for satellite graph page on various devices
        leftMargin = GeoUnits.dpToPixels(10.5F, appContext);
        gridSpacing = GeoUnits.dpToPixels(53.3F, appContext);
        cornerRadius = GeoUnits.dpToPixels(13.3F, appContext);
        keyTextOffset = GeoUnits.dpToPixels(186.7F, appContext);
        scale0Offset = GeoUnits.dpToPixels(160F, appContext);
        scale15Offset = GeoUnits.dpToPixels(133.3F, appContext);
        scale20Offset = GeoUnits.dpToPixels(106.7F, appContext);
        scale25Offset = GeoUnits.dpToPixels(80F, appContext);
        rowStep = GeoUnits.dpToPixels(26.7F, appContext);
        smallGap = GeoUnits.dpToPixels(3.3F, appContext);
        textSizeLarge = GeoUnits.dpToPixels(18.7F, appContext);
        bottomBarOffset = GeoUnits.dpToPixels(33.3F, appContext);
        bottomOffsetMinor = GeoUnits.dpToPixels(20F, appContext);
        barTopOffset = GeoUnits.dpToPixels(52F, appContext);
        padding = GeoUnits.dpToPixels(10F, appContext);
        keyTextSize = GeoUnits.dpToPixels(14.7F, appContext);
        satelliteLabelSize = GeoUnits.dpToPixels(23.3F, appContext);
        labelBottomOffset = GeoUnits.dpToPixels(36.7F, appContext);
        titleTextSize = GeoUnits.dpToPixels(17.3F, appContext);
        snrBarOffset = GeoUnits.dpToPixels(54F, appContext);
        barBottomInset = GeoUnits.dpToPixels(55.3F, appContext);
        strokeWidth = GeoUnits.dpToPixels(2F, appContext);
        thinStroke = GeoUnits.dpToPixels(2.7F, appContext);
        innerPadding = GeoUnits.dpToPixels(6.7F, appContext);
        bottomInset = GeoUnits.dpToPixels(7.3F, appContext);
        // How far beyond the screen edge the arrow restarts when it turns to move down or up, so
        // that it slides in from off-screen.
        scrollStep = GeoUnits.dpToPixels(114.7F, appContext);
        hairline = GeoUnits.dpToPixels(1.3F, appContext);
        barStrokeWidth = GeoUnits.dpToPixels(5.3F, appContext);
        topBoxBottom = GeoUnits.dpToPixels(60, appContext);
        dateTextY = GeoUnits.dpToPixels(50.7F, appContext);
        localBoxTop = GeoUnits.dpToPixels(66.7F, appContext);
        localBoxBottom = GeoUnits.dpToPixels(120, appContext);
        localLabelY = GeoUnits.dpToPixels(86.7F, appContext);
        localDateY = GeoUnits.dpToPixels(110, appContext);
        plotTop = GeoUnits.dpToPixels(126.7F, appContext);
        gridTop = GeoUnits.dpToPixels(130.7F, appContext);
        keyRowY = GeoUnits.dpToPixels(183.3F, appContext);
        keyBoxTop = GeoUnits.dpToPixels(166.7F, appContext);
        snrLabelY = GeoUnits.dpToPixels(152F, appContext);
        keyNumberY = GeoUnits.dpToPixels(196.7F, appContext);


        // These objects are used for creating transitioning arrows on ALL DEVICES
        upArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_up_bar);
        downArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_down_bar);
        leftArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_left_bar);
        rightArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_right_bar);

        // Initialize the graph_view here
        graphView = new GraphView(this);
        graphView.getWidth();
        graphView.getHeight();


        // These are all of the strings used in this activity
        utcLabel = getResources().getString(R.string.utc_gmt);
        localTimeLabel = getResources().getString(R.string.local_time);
        keyLabel = getResources().getString(R.string.key);
        satelliteIdLabel = getResources().getString(R.string.satellite_id);
        snrLabel = getResources().getString(R.string.signal_to_noise_ratio);


        // Listener that ignores location updates; it only keeps the GPS active
        locationListener = new EmptyLocationListener();
        setContentView(graphView);
// Keep the screen on while the graph is shown
        graphView.setKeepScreenOn(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Unregisters both GPS listeners, then blocks until the render thread finishes its current
     * frame; locationManager is the one assigned in onResume, which the lifecycle always runs
     * before onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(statusListener);
        graphView.stopThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        graphView.startThread();
        // Fetched on every resume; GraphView and GpsStatusListener both reach the system service
        // through this field.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A fresh list drops the satellites from before the pause; the status listener fills it
        // again.
        satellites = new ArrayList<>();
        try {
            // GPS updates every 500 ms with no minimum distance keep the provider producing fixes
            // and status events; any exception here, such as a missing location permission, is
            // ignored, leaving only whatever last known location the system already holds.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
        } catch (Exception ignore) {}
        // The following method gets info from the GPS about the visibile satellites.
        statusListener = new GpsStatusListener(this);
        try {
            locationManager.addGpsStatusListener(statusListener);
        } catch (SecurityException ignore) {
        }
    }


    /**
     * Removes location updates again; onPause has normally already done this for the same
     * listener.
     */
    @Override
    protected void onStop() {
        super.onStop();
        locationManager.removeUpdates(locationListener);
    }

    /**
     * SurfaceView drawn by its own thread: startThread and stopThread control the loop in run, and
     * the surface callbacks set surfaceReady so frames are only drawn on a live surface.
     */
    public static class GraphView extends SurfaceView implements Runnable {


        private SatelliteGraph activity;
        private int blackColor;
        private int brownColor;
        private int darkPurpleColor;
        private int darkLimeColor;
        private int brownishRedColor;
        private int turquoiseColor;
        private int blueColor;
        private Bitmap satelliteBitmap;
        private Paint textPaint;
        private Paint alphaPaint;
        private Paint circlePaint;
        private StaticLayout textLayout;
        private TextPaint titlePaint;
        private Paint keyPaint;
        private Rect scratchRect; // Used for drawing small rectangles (for the key)
        private RectF scratchRectF; // Used for drawing the rectangles of the bottom panel
        private Paint iconPaint;
        private RectF bar;
        private Paint labelPaint;
        private Paint barPaint;
        private int opaqueBlackColor;
        private int whiteColor;
        private Thread thread = null;
        private SurfaceHolder holder = getHolder();
        /**
         * Both flags are volatile because they are written on the UI thread (surface callbacks,
         * start and stop) and read by the render loop.
         */
        private volatile boolean surfaceReady = false;
        private volatile boolean running = false;


        /**
         * Each call creates a new thread, and only the latest one is kept in the field, so every
         * call must be paired with stopThread before the next.
         */
        public void startThread() {
            running = true;
            thread = new Thread(this);
            thread.start();


        }

        /**
         * Needs a prior startThread, since it joins the stored thread. Clearing running lets the
         * loop finish its current pass and exit, and join waits for that, so no frame is drawn
         * once this returns.
         */
        public void stopThread() {
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }

        /**
         * Each pass paints one full frame: black background, waiting text, the moving arrow and,
         * when a last known GPS location exists, the time panels, key and satellite bars drawn
         * over them. The canvas is posted at the end of the pass.
         */
        @Override
        public void run() {
            while (running) {
                if (surfaceReady && holder.getSurface().isValid()) {
                    Canvas canvas = holder.lockCanvas();
                    // lockCanvas can return null when the surface cannot be locked; the pass is
                    // skipped and tried again.
                    if (canvas == null) continue;
                    canvas.drawARGB(255, 0, 0, 0);
                    // Shifts the origin down by half the view width so the centred waiting text
                    // sits that far from the top, then shifts it back so later drawing uses view
                    // coordinates.
                    canvas.translate(0, getWidth() / 2);
                    // Built once, wrapping the text to the view width seen on the first frame, and
                    // reused afterwards.
                    if (textLayout == null)
                        textLayout = new StaticLayout(activity.waitingText, titlePaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                    textLayout.draw(canvas);
                    canvas.translate(0, -(getWidth() / 2));

                    // Switches direction at each corner, so the arrow travels right along the top,
                    // down the right edge, left along the bottom and up the left edge. Three of
                    // the tests use exact equality on the coordinate that stays fixed during the
                    // previous leg (x on the down and up legs, y on the left leg), so the values
                    // assigned in each branch must match those tests exactly.
                    if (activity.scrollX == 0 && activity.scrollY <= 0) {
                        activity.currentArrowBitmap = activity.rightArrowBitmap;
                        activity.scrollY = 0;
                    } else if (activity.scrollX >= getWidth() - activity.strokeWidth && activity.scrollY <= 0) {
                        activity.currentArrowBitmap = activity.downArrowBitmap;
                        // The down leg starts scrollStep above the top edge at x = width −
                        // thinStroke. This branch does not fire again while y is still at or below
                        // 0 as long as thinStroke is more pixels than strokeWidth.
                        activity.scrollY -= activity.scrollStep;
                        activity.scrollX = getWidth()-activity.thinStroke;
                    } else if (activity.scrollX == getWidth() - activity.thinStroke && activity.scrollY >= getHeight()) {
                        // Change to the left directional arrow
                        activity.currentArrowBitmap = activity.leftArrowBitmap;
                        // The left leg starts at the right edge with y fixed at height −
                        // thinStroke, the exact value the next branch tests for.
                        activity.scrollX = getWidth();
                        activity.scrollY = getHeight() -activity.thinStroke;
                    } else if (activity.scrollX <= 0 && activity.scrollY == getHeight() -activity.thinStroke) {
                        // The up leg starts scrollStep below the bottom edge at x = 0; the first
                        // branch matches again once y reaches 0 or less, and it resets y to 0.
                        activity.currentArrowBitmap = activity.upArrowBitmap;
                        activity.scrollY = getHeight() + activity.scrollStep;
                        activity.scrollX = 0;
                    }

// The following moves the scroll along.
                    if (activity.currentArrowBitmap.equals(activity.rightArrowBitmap)) {

                        // Each frame moves the arrow rowStep pixels. For example, with rowStep 80,
                        // a 1080-pixel-wide view and strokeWidth 6, x reaches 1120 after 14 moves,
                        // which passes 1074 and starts the down leg.
                        activity.scrollX += activity.rowStep;
                    } else if (activity.currentArrowBitmap.equals(activity.downArrowBitmap)) {

                        activity.scrollY += activity.rowStep;
                    } else if (activity.currentArrowBitmap.equals(activity.leftArrowBitmap)) {

                        activity.scrollX -= activity.rowStep;
                    } else {
                        // Any other arrow, which here can only be the up arrow, moves upward.
                        activity.scrollY -= activity.rowStep;
                    }
// The following draws the arrow
                    canvas.drawBitmap(activity.currentArrowBitmap, activity.scrollX, activity.scrollY, null);

                    Long lastFixTime;

                    // getLastKnownLocation may throw SecurityException without permission; the
                    // location then stays null and only the waiting text and arrow are drawn.
                    Location location = null;
                    try {
                        location = activity.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } catch (SecurityException ignore) {}


                    // Everything below is drawn only when a last known GPS fix exists, and it
                    // paints over whatever parts of the waiting text and arrow it overlaps.
                    if (location != null) {

                        // The following is for displaying time/date data

                        lastFixTime = location.getTime();
                        Date date = new Date(lastFixTime);
                        // This returns the gmt time
                        DateFormat long_format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                        long_format.setTimeZone(TimeZone.getTimeZone("GMT")); // This creates Greenwich time
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        textPaint.setTextSize(activity.textSizeLarge);
                        activity.topBox = new RectF(activity.innerPadding, activity.innerPadding, getWidth() - activity.innerPadding, activity.topBoxBottom);
                        // A new Paint is made each frame and starts with fill style; the plot
                        // border switches it to stroke, and the bottom panel switches it back.
                        Paint boxPaint = new Paint();
                        boxPaint.setColor(blueColor);
                        boxPaint.setStrokeWidth(activity.strokeWidth);
                        canvas.drawRoundRect(activity.topBox, activity.cornerRadius, activity.cornerRadius, boxPaint);
                        canvas.drawText(activity.utcLabel, getWidth() / 2, activity.rowStep, textPaint);
                        canvas.drawText(long_format.format(date), getWidth() / 2, activity.dateTextY, textPaint);
                        // Show local time
                        long_format.setTimeZone(TimeZone.getDefault());
                        activity.localBox = new RectF(activity.innerPadding, activity.localBoxTop, getWidth() - activity.innerPadding, activity.localBoxBottom);
                        canvas.drawRoundRect(activity.localBox, activity.cornerRadius, activity.cornerRadius, boxPaint);
                        canvas.drawText(activity.localTimeLabel, getWidth() / 2, activity.localLabelY, textPaint);
                        canvas.drawText(long_format.format(lastFixTime), getWidth() / 2, activity.localDateY, textPaint);
                        boxPaint.setStrokeWidth(0);

                        // Draw the graph background and its grid lines
                        boxPaint.setColor(blackColor);
                        // Spans the width minus leftMargin on each side, from gridTop down to
                        // bottomInset above the bottom edge, and is cached after the first frame.
                        if (activity.gridBox == null)
                            activity.gridBox = new RectF(activity.leftMargin, activity.gridTop, getWidth() - activity.leftMargin, getHeight() - activity.bottomInset);
                        canvas.drawRoundRect(activity.gridBox, activity.cornerRadius, activity.cornerRadius, boxPaint);

                        textPaint.setColor(whiteColor);
                        textPaint.setAlpha(75);
                        // Horizontal guide lines every gridSpacing pixels upward from the bottom
                        // edge, stopping above gridTop. For example, height 2000, spacing 160 and
                        // gridTop 392 give 11 lines, at 2000, 1840 and so on down to 400.
                        for (int height = getHeight(); height > activity.gridTop; height -= activity.gridSpacing) {
                            canvas.drawLine(activity.cornerRadius, height, getWidth() - activity.cornerRadius, height, textPaint);
                        }

                        // Draw the plotting background
                        boxPaint.setColor(blueColor);
                        boxPaint.setStyle(Paint.Style.STROKE);
                        boxPaint.setStrokeWidth(activity.barStrokeWidth);
                        // Only an outline; the barStrokeWidth stroke is centred on this
                        // rectangle's edges.
                        if (activity.plotBox == null)
                            activity.plotBox = new RectF(activity.thinStroke * 3, activity.plotTop, getWidth() - activity.innerPadding - activity.hairline, getHeight() - activity.smallGap);
                        canvas.drawRoundRect(activity.plotBox, activity.cornerRadius, activity.cornerRadius, boxPaint);

                        // Draw the bottom panel
                        scratchRectF.set(activity.padding, getHeight() - activity.barTopOffset, getWidth() - activity.padding,
                                         getHeight() - activity.thinStroke);
                        // The bottom panel is a blue rounded strip from barTopOffset down to
                        // thinStroke above the bottom edge. A black rectangle then covers its
                        // upper part, leaving a blue band at the bottom for the satellite-ID
                        // label.
                        boxPaint.setColor(blueColor);
                        boxPaint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(scratchRectF, activity.cornerRadius, activity.cornerRadius, boxPaint);

                        // Inset by a hairline on the left and half a hairline on the right so the
                        // blue edges stay visible at the sides.
                        scratchRectF.set(activity.padding + activity.hairline, getHeight() - activity.barTopOffset,
                                         getWidth() - activity.padding - activity.hairline / 2F, getHeight() - activity.bottomBarOffset + activity.smallGap);
                        boxPaint.setColor(opaqueBlackColor);
                        canvas.drawRect(scratchRectF, boxPaint);

// Draw the key text
                        keyPaint.setColor(turquoiseColor);
                        // Alpha goes back to full after the faint grid lines. textPaint keeps its
                        // settings from one section to the next and from frame to frame, so each
                        // section sets what it needs.
                        textPaint.setAlpha(255);
                        textPaint.setTextSize(activity.keyTextSize);
                        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        canvas.drawText(activity.keyLabel, getWidth() - activity.keyTextOffset, activity.keyRowY, textPaint);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        // The five swatches sit edge to edge at right-edge offsets of 160, 133.3,
                        // 106.7, 80, 53.3 and 26.7 dp, and each number starts at its swatch's left
                        // edge. Their thresholds match the bar colours chosen below.
                        scratchRect.set(getWidth() - activity.scale0Offset, activity.keyBoxTop, getWidth() - activity.scale15Offset, activity.keyRowY);
                        canvas.drawRect(scratchRect, keyPaint);
                        canvas.drawText("0", getWidth() - activity.scale0Offset, activity.keyNumberY, textPaint);
                        keyPaint.setColor(brownishRedColor);
                        scratchRect.set(getWidth() - activity.scale15Offset, activity.keyBoxTop, getWidth() - activity.scale20Offset, activity.keyRowY);
                        canvas.drawRect(scratchRect, keyPaint);
                        canvas.drawText("15", getWidth() - activity.scale15Offset, activity.keyNumberY, textPaint);
                        keyPaint.setColor(darkLimeColor);
                        scratchRect.set(getWidth() - activity.scale20Offset, activity.keyBoxTop, getWidth() - activity.scale25Offset, activity.keyRowY);
                        canvas.drawRect(scratchRect, keyPaint);
                        canvas.drawText("20", getWidth() - activity.scale20Offset, activity.keyNumberY, textPaint);
                        keyPaint.setColor(darkPurpleColor);
                        scratchRect.set(getWidth() - activity.scale25Offset, activity.keyBoxTop, getWidth() - activity.gridSpacing, activity.keyRowY);
                        canvas.drawRect(scratchRect, keyPaint);
                        canvas.drawText("25", getWidth() - activity.scale25Offset, activity.keyNumberY, textPaint);
                        keyPaint.setColor(brownColor);
                        scratchRect.set(getWidth() - activity.gridSpacing, activity.keyBoxTop, getWidth() - activity.rowStep, activity.keyRowY);
                        canvas.drawRect(scratchRect, keyPaint);
                        canvas.drawText("30", getWidth() - activity.gridSpacing, activity.keyNumberY, textPaint);

                        // Draw axis label
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        textPaint.setTextSize(activity.textSizeLarge);
                        textPaint.setStrokeWidth(activity.thinStroke);
                        textPaint.setColor(opaqueBlackColor);
                        // Black separator gridSpacing above the bottom edge, drawn with a stroke
                        // of thinStroke.
                        canvas.drawLine(activity.cornerRadius, getHeight() - activity.gridSpacing, getWidth() - activity.cornerRadius, getHeight() - activity.gridSpacing, textPaint);
                        textPaint.setColor(whiteColor);
                        canvas.drawText(activity.snrLabel, getWidth() / 2, activity.snrLabelY, textPaint);

                        scratchRectF.set(activity.cornerRadius, getHeight() - activity.barTopOffset, getWidth() - activity.cornerRadius,
                                         getHeight() - activity.bottomOffsetMinor);
                        textPaint.setTextSize(activity.titleTextSize);
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTypeface(Typeface.DEFAULT);

                        canvas.drawText(activity.satelliteIdLabel, getWidth() / 2, getHeight() -
                                                                                             activity.padding, textPaint);
                        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        iconPaint.setAlpha(255);
                        // The satellite icon's top-left corner is placed at x = titleTextSize, y =
                        // keyBoxTop, and the count and circles below are positioned from its size.
                        canvas.drawBitmap(satelliteBitmap, activity.titleTextSize,
                                activity.keyBoxTop, iconPaint);

                        // Draw values
                        // Set up the paint for the satellite count
                        labelPaint.setColor(whiteColor);
                        labelPaint.setTextSize(activity.satelliteLabelSize);
                        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        labelPaint.setShadowLayer(activity.hairline, activity.hairline, activity.hairline, opaqueBlackColor);
                        int xLabel = activity.satelliteLabelSize;

                        int yLabel = getHeight() - activity.labelBottomOffset;

                        int loopCounter = 0;
                        // The most bars that fit: the view width less one rowStep, divided by
                        // rowStep and rounded. For example, width 1080 and rowStep 80 give 1000 /
                        // 80 = 12.5, rounded to 13; the loop stops at this count or at the list
                        // size, whichever comes first.
                        int boundary = (int) Math.round(((double) getWidth() - (double) activity.rowStep) / activity.rowStep);

                        // A null entry is skipped with continue, which still counts toward
                        // boundary but does not advance xLabel, so the next satellite's bar takes
                        // its place.
                        for (; loopCounter < activity.satellites.size() && loopCounter != boundary; loopCounter++) {

                            // Any exception while drawing a bar, for example when
                            // GpsStatusListener clears and refills the list while this loop reads
                            // it, is logged and the loop moves on.
                            try {
                                activity.currentSatellite = activity.satellites.get(loopCounter);
                                if (activity.currentSatellite == null) continue;
                                int SATELLITE = activity.currentSatellite.getPrn();
                                // The SNR is rounded to whole units, so 14.6 becomes 15. The int
                                // copy sets the label and the colour, and the float copy is capped
                                // to give the bar height.
                                float snrHeight = Math.round(activity.currentSatellite.getSnr());
                                int SNR = (int) snrHeight;

                                // The following bit sets the maximum height for the satellite signal-to-noise-ratio vertical bar)
                                float bareMax = (getHeight() - activity.labelBottomOffset - activity.keyRowY - activity.gridSpacing) / activity.barStrokeWidth;
                                int bottomOffset = activity.snrBarOffset;
                                if (snrHeight >= bareMax) snrHeight = bareMax;

                                textPaint.setColor(Color.WHITE); // Set color

                                canvas.drawText(SATELLITE + "", xLabel, yLabel, textPaint);
                                textPaint.setColor(Color.WHITE);
                                // The number sits just above the bar top: snrBarOffset plus the
                                // bar height plus strokeWidth above the bottom edge.
                                canvas.drawText(SNR + "", xLabel, getHeight() - bottomOffset - (activity.barStrokeWidth * snrHeight) - activity.strokeWidth, textPaint);
                                textPaint.setColor(whiteColor);
                                // The same bands as the key: below 15, 15–19, 20–24, 25–29, and 30
                                // or more. A negative SNR matches none of them, so the bar keeps
                                // the previous bar's colour, or the Paint's initial colour for the
                                // first bar.
                                if (SNR >= 0 && SNR < 15) {
                                    barPaint.setColor(turquoiseColor);
                                } else if (SNR >= 15 && SNR < 20) {
                                    barPaint.setColor(brownishRedColor);
                                } else if (SNR >= 20 && SNR < 25) {
                                    barPaint.setColor(darkLimeColor);
                                } else if (SNR >= 25 && SNR < 30) {
                                    barPaint.setColor(darkPurpleColor);
                                } else if (SNR >= 30) barPaint.setColor(brownColor);
                                // Each bar is 2 × padding wide, centred on xLabel. Its top rises
                                // barStrokeWidth pixels per SNR unit above barTopOffset from the
                                // bottom, and its bottom is fixed barBottomInset above the bottom
                                // edge.
                                bar.set(xLabel - activity.padding, getHeight() - activity.barTopOffset - (snrHeight * activity.barStrokeWidth),
                                        xLabel + activity.padding, getHeight() - activity.barBottomInset);
                                canvas.drawRect(bar, barPaint);

                                // Draw pulse
                                keyPaint.setColor(Color.RED);
                                keyPaint.setAlpha(8);
                                // Both circles use circlePaint, whose colour, style and alpha
                                // carry over between passes. The first circle of a pass uses what
                                // the previous pass left (blue fill, alpha 10), except the very
                                // first time, when the constructor's red fill applies. This runs
                                // once per drawn satellite, so the faint circles stack and grow
                                // more opaque as more satellites are drawn.
                                canvas.drawCircle(satelliteBitmap.getWidth() + activity.cornerRadius,
                                        satelliteBitmap.getHeight() + activity.scale0Offset - activity.bottomOffsetMinor + activity.hairline,
                                        activity.satelliteLabelSize, circlePaint);
                                circlePaint.setColor(whiteColor);
                                circlePaint.setStyle(Paint.Style.STROKE);
                                circlePaint.setAlpha(10);
                                canvas.drawCircle(satelliteBitmap.getWidth() + activity.cornerRadius,
                                        satelliteBitmap.getHeight() + activity.scale0Offset - activity.bottomOffsetMinor + activity.hairline,
                                        activity.satelliteLabelSize, circlePaint);
                                circlePaint.setColor(blueColor);
                                circlePaint.setStyle(Paint.Style.FILL);
                                circlePaint.setAlpha(10);

                                xLabel += activity.rowStep;
                                // The count beside the icon is the whole list size, not the number
                                // of bars drawn, and it is redrawn at the same spot once per bar.
                                int counter = activity.satellites.size();

                                int counterWidth = satelliteBitmap.getWidth() - activity.hairline;
                                // Single-digit counts are moved right by five hairlines from the
                                // two-digit position.
                                if (counter < 10) {
                                    counterWidth += (activity.hairline * 5);
                                }


                                canvas.drawText(String.valueOf(counter), counterWidth, satelliteBitmap.getHeight()
                                                + activity.scale0Offset - (activity.padding),
                                                labelPaint);
                            } catch (Exception ignore) {
                                Log.i("ArrayList Error", "index out of bounds");
                            }

                        }
                    }
                    // Posting inside the surface check pairs every successful lockCanvas with
                    // exactly one unlockCanvasAndPost.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }


        /**
         * The context must be a SatelliteGraph, because the view reads the activity's fields
         * directly. The holder field has already been set from getHolder before this body runs.
         */
        private GraphView(Context context) {
            super(context);
            activity = (SatelliteGraph) context;
            blackColor = ContextCompat.getColor(activity, R.color.black);
            brownColor = ContextCompat.getColor(activity, R.color.brown);
            darkPurpleColor = ContextCompat.getColor(activity, R.color.dark_purple);
            darkLimeColor = ContextCompat.getColor(activity, R.color.dark_lime);
            brownishRedColor = ContextCompat.getColor(activity, R.color.brownish_red);
            turquoiseColor = ContextCompat.getColor(activity, R.color.turquoise);
            blueColor = ContextCompat.getColor(activity, R.color.ezBlue);

            opaqueBlackColor = Color.rgb(0, 0, 0);
            whiteColor = Color.rgb(255, 255, 255);

            // Satellite icon, scaled to 90dp wide with a fixed aspect ratio
            Bitmap unscaledSatelliteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_for_graph);
            // The height keeps the 259:287 width-to-height ratio: a width of 270 px gives 270 ×
            // 287 / 259 ≈ 299.2, which is truncated to 299.
            int newW = GeoUnits.dpToPixels(90, activity);
            int newH = (int) ((double) (newW * 287) / 259.0);
            satelliteBitmap = Bitmap.createScaledBitmap(unscaledSatelliteBitmap, newW, newH, false);
            textPaint = new Paint();
            textPaint.setColor(whiteColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(activity.rowStep);
            alphaPaint = new Paint();
            alphaPaint.setAlpha(75);
            circlePaint = new Paint();
            circlePaint.setColor(Color.RED);
            circlePaint.setStrokeWidth(GeoUnits.dpToPixels(1.5F, activity));
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setAlpha(10);
            keyPaint = new Paint();
            titlePaint = new TextPaint();
            // Copies textPaint's state as it is now (white, bold, text size rowStep); later
            // changes to textPaint do not affect the waiting text.
            titlePaint.set(textPaint);
            scratchRect = new Rect();
            scratchRectF = new RectF();
            iconPaint = new Paint();
            bar = new RectF();
            labelPaint = new Paint();
            barPaint = new Paint();

            // Track whether the surface can be drawn on
            holder.addCallback(new SurfaceHolder.Callback() {


                @Override

                public void surfaceCreated(SurfaceHolder holder) {

                    // Opens the gate that the render loop checks before locking the canvas.
                    surfaceReady = true;


                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                    // Cleared when the surface is destroyed so the loop stops locking it.
                    surfaceReady = false;

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                           int height) {
                }

            });
        }


    }


    /**
     * The height parameter comes before the width. The scale is worked out per axis, so a 100 × 50
     * bitmap asked for width 200 and height 25 is stretched 2× across and squeezed to 0.5× down;
     * false turns off filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {

        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
        Matrix matrix = new Matrix();
        // SCALE THE WIDTH AND HEIGHT SEPARATELY
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);
    }


    /**
     * Converts dp to pixels using density relative to 160 dpi. For example, 10dp at 320 dpi gives
     * 10 × 2 = 20.
     */
    public static int dpToPx(float dp, Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Math.round rounds to the nearest pixel: 10.5 dp at 240 dpi is 10.5 × 1.5 = 15.75, which
        // gives 16.
        return Math.round(dp * (displayMetrics.densityDpi / 160f));
    }


    /**
     * Receives location updates and does nothing with them; requesting updates through it keeps
     * the GPS provider active, so that status events and a last known location become available.
     */
    public static class EmptyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
// START THE GPS STATUS
/////////////////////////////////////////////////////////////////////////////////////////////////


    public static class GpsStatusListener implements GpsStatus.Listener {

        /**
         * The hosting activity, whose list, counter, cached status and LocationManager this
         * listener reads and updates.
         */
        private SatelliteGraph SG;

        /**
         * The context must be the SatelliteGraph activity, since it is cast directly.
         */
        private GpsStatusListener(Context context) {
            SG = ((SatelliteGraph) context);

        }

        @Override
        public void onGpsStatusChanged(int event) {

            //noinspection SwitchStatementWithoutDefaultBranch
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    try {
                        // The counter limits the list refresh to every third status event

                        if (SG.statusCounter % 3 == 0) {

                            // The first call passes null to get a new GpsStatus; later calls pass
                            // the existing object so it is refilled.
                            if (SG.gpsStatus == null) {
                                SG.gpsStatus = SG.locationManager.getGpsStatus(null);
                            } else {
                                SG.gpsStatus = SG.locationManager.getGpsStatus(SG.gpsStatus);
                            }
                            Iterable<GpsSatellite> allSatellites = SG.gpsStatus.getSatellites();
                            SG.satelliteIterator = allSatellites.iterator();
                            // The list shared with the render thread is emptied and rebuilt from
                            // the current report, so satellites no longer reported drop out.
                            SG.satellites.clear();

                            while (SG.satelliteIterator.hasNext()) {
                                SG.currentSatellite = SG.satelliteIterator.next();
                                SG.satellites.add(SG.currentSatellite);
                                SG.satelliteCount++;
                            }
                            SG.satelliteCount = 0;
                        }
                        // Incremented on every satellite-status event, whether or not a refresh
                        // happened, so events 0, 3, 6 and so on refresh the list.
                        SG.statusCounter++;


                    } catch (SecurityException ignore) {}
            }
        }
    }
}
