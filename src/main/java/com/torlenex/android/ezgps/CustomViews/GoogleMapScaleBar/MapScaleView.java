package com.torlenex.android.ezgps.CustomViews.GoogleMapScaleBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Map scale bar: a metric bar with its label above, an imperial bar with its label below, both
 * from the left edge. Each is the longest 1, 2 or 5 times a power of ten (metres or kilometres,
 * feet or miles) that fits MAX_LENGTH_DP at the camera's zoom and latitude.
 */
public class MapScaleView extends View {

    // Metres per dp at zoom 0 on the equator: the WGS84 equator over the 256 dp of one
    // Web-Mercator tile. Each zoom step halves it, and it shrinks with cos(latitude).
    private static final double EQUATOR_METRES_PER_DP = 156543.03392;
    private static final float MAX_LENGTH_DP = 100;
    private static final double METRES_PER_FOOT = 0.3048;
    private static final double FEET_PER_MILE = 5280;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;
    private float maxLength;

    // What onDraw draws: each bar's length in pixels and its label; null labels draw nothing.
    float metricLength;
    float imperialLength;
    String metricLabel;
    String imperialLabel;

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        haloPaint.setColor(Color.WHITE);
        haloPaint.setStrokeCap(Paint.Cap.SQUARE);
        textPaint.setColor(Color.DKGRAY);
        textHaloPaint.setColor(Color.WHITE);
        textHaloPaint.setStyle(Paint.Style.STROKE);
        initialize();
    }

    /**
     * Sizes the bars for the screen's density and clears them until the first update.
     */
    public void initialize() {
        density = getResources().getDisplayMetrics().density;
        maxLength = MAX_LENGTH_DP * density;
        linePaint.setStrokeWidth(2 * density);
        haloPaint.setStrokeWidth(4 * density);
        textPaint.setTextSize(12 * density);
        textHaloPaint.setTextSize(12 * density);
        textHaloPaint.setStrokeWidth(3 * density);
        metricLabel = null;
        imperialLabel = null;
        requestLayout();
        invalidate();
    }

    /**
     * Sets both bars for the camera's zoom and the latitude of its target.
     */
    public void update(float zoom, double latitude) {
        // For example, at zoom 10 on the equator with density 1 this is 156543 / 1024 ≈ 152.9 m
        // per pixel.
        double metresPerPixel = EQUATOR_METRES_PER_DP * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom) / density;
        double maxMetres = maxLength * metresPerPixel;

        // For example, 100 px × 152.9 ≈ 15287 m is rounded down to 10000 m, a bar of about 65.4 px
        // labelled "10 km".
        double metres = roundDown(maxMetres);
        metricLength = (float) (metres / metresPerPixel);
        // Every 1, 2 or 5 step at or above 1000 m is a whole number of km, so rounding loses
        // nothing.
        metricLabel = metres >= 1000 ? Math.round(metres / 1000) + " km" : Math.round(metres) + " m";

        double maxFeet = maxMetres / METRES_PER_FOOT;
        // Miles are used once a whole mile fits; for example, 15287 m ≈ 50155 ft ≈ 9.5 mi rounds
        // down to 5 mi, a bar of about 52.6 px.
        if (maxFeet >= FEET_PER_MILE) {
            double miles = roundDown(maxFeet / FEET_PER_MILE);
            imperialLength = (float) (miles * FEET_PER_MILE * METRES_PER_FOOT / metresPerPixel);
            imperialLabel = Math.round(miles) + " mi";
        } else {
            double feet = roundDown(maxFeet);
            imperialLength = (float) (feet * METRES_PER_FOOT / metresPerPixel);
            imperialLabel = Math.round(feet) + " ft";
        }
        invalidate();
    }

    /** The largest 1, 2 or 5 times a power of ten that is not above the value. */
    private static double roundDown(double value) {
        // The value must be positive and finite, or log10 gives a meaningless power; for example,
        // 15287 gives power 10000, leading 1.53 and 10000.
        double power = Math.pow(10, Math.floor(Math.log10(value)));
        double leading = value / power;
        return (leading >= 5 ? 5 : leading >= 2 ? 2 : 1) * power;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width holds the longest bar plus the halo stroke, which sticks out past both ends.
        int width = (int) (maxLength + haloPaint.getStrokeWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * textPaint.getFontSpacing() + 8 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until update has set both labels.
        if (metricLabel == null || imperialLabel == null) {
            return;
        }
        float left = getPaddingLeft() + haloPaint.getStrokeWidth() / 2;
        float metricY = getPaddingTop() + textPaint.getFontSpacing() + 2 * density;
        float imperialY = metricY + 4 * density;
        float tick = 4 * density;

        // The white halo is drawn first and the grey line on top, so the bar stays readable on any
        // map.
        for (Paint paint : new Paint[] {haloPaint, linePaint}) {
            canvas.drawLine(left, metricY - tick, left, imperialY + tick, paint);
            canvas.drawLine(left, metricY, left + metricLength, metricY, paint);
            canvas.drawLine(left + metricLength, metricY, left + metricLength, metricY - tick, paint);
            canvas.drawLine(left, imperialY, left + imperialLength, imperialY, paint);
            canvas.drawLine(left + imperialLength, imperialY, left + imperialLength, imperialY + tick, paint);
        }

        float textLeft = left + tick;
        // The metric label sits above the upper bar and the imperial label below the lower one.
        float metricBaseline = metricY - tick / 2 - textPaint.descent();
        float imperialBaseline = imperialY + tick / 2 - textPaint.ascent();
        for (Paint paint : new Paint[] {textHaloPaint, textPaint}) {
            canvas.drawText(metricLabel, textLeft, metricBaseline, paint);
            canvas.drawText(imperialLabel, textLeft, imperialBaseline, paint);
        }
    }
}
