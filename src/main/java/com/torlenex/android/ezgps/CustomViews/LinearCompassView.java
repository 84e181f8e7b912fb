/*
 * Draws a horizontal compass tape whose visible span is always 120 degrees across the view's
 * width, centred on heading. setBearing stores a new heading and redraws. onDraw normalises the
 * heading and walks each 5-degree step across the visible span, drawing ticks and labels. It then
 * draws the red centre mark over them.
 */
package com.torlenex.android.ezgps.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal tape compass: a strip of degree ticks, with N, E, S, W and every other 30 degrees
 * labelled, that slides under a fixed red mark in the middle so the mark reads the heading.
 */
public class LinearCompassView extends View {

    /**
     * The full width always spans this many degrees, so a 240-pixel view draws 2 pixels per
     * degree.
     */
    private static final float VISIBLE_DEGREES = 120;
    /**
     * Indexed by bearing / 90: 0 gives N, 90 gives E, 180 gives S, 270 gives W.
     */
    private static final String CARDINALS = "NESW";

    /** Degrees clockwise from north at the centre mark; any value, taken modulo 360. */
    public float heading;

    private final float density;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardinalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mark = new Path();

    public LinearCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        tickPaint.setStrokeWidth(1.5f * density);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        cardinalPaint.setTextSize(15 * density);
        cardinalPaint.setTextAlign(Paint.Align.CENTER);
        cardinalPaint.setTypeface(Typeface.DEFAULT_BOLD);
        markPaint.setColor(Color.RED);
        markPaint.setStrokeWidth(2 * density);
        setColor(Color.BLACK);
    }

    public void setBearing(float bearing) {
        heading = bearing;
        invalidate();
    }

    /** Colour of the ticks and labels; the centre mark stays red. */
    public void setColor(int color) {
        tickPaint.setColor(color);
        textPaint.setColor(color);
        cardinalPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 240 dp wide by default. The height fits the 22 dp of mark, ticks and gap, plus one line
        // of cardinal text, whose ascent is negative.
        setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec),
                resolveSize((int) (22 * density - cardinalPaint.ascent() + cardinalPaint.descent()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float centreX = width / 2;
        float pixelsPerDegree = width / VISIBLE_DEGREES;
        float markHeight = 6 * density;
        // The ascent is negative, so subtracting it moves the baseline down by the text height,
        // below the 12 dp long ticks.
        float baseline = markHeight + 16 * density - cardinalPaint.ascent();
        // Brings any float into 0 to 360; for example, -30 gives -30 % 360 = -30, then +360 = 330,
        // then % 360 = 330.
        float centre = (heading % 360 + 360) % 360;

        // The first 5-degree step at or left of the left edge. For example, centre 7 gives
        // floor(-53 / 5) = -11, so ticks run from -55 to 65.
        int first = (int) Math.floor((centre - VISIBLE_DEGREES / 2) / 5) * 5;
        for (int degrees = first; degrees <= centre + VISIBLE_DEGREES / 2; degrees += 5) {
            float x = centreX + (degrees - centre) * pixelsPerDegree;
            // Steps below 0 or from 360 up wrap to a real bearing for the labels; for example, -55
            // becomes 305.
            int bearing = (degrees % 360 + 360) % 360;
            // Each 15-degree tick, every third one, is twice as long.
            float tickLength = (bearing % 15 == 0 ? 12 : 6) * density;
            canvas.drawLine(x, markHeight, x, markHeight + tickLength, tickPaint);
            if (bearing % 90 == 0) {
                canvas.drawText(String.valueOf(CARDINALS.charAt(bearing / 90)), x, baseline, cardinalPaint);
            } else if (bearing % 30 == 0) {
                canvas.drawText(String.valueOf(bearing), x, baseline, textPaint);
            }
        }

        mark.reset();
        // A downward triangle 2 × markHeight wide at the top edge, then a line through the ticks.
        // Both are drawn after the tape so they sit on top of it.
        mark.moveTo(centreX - markHeight, 0);
        mark.lineTo(centreX + markHeight, 0);
        mark.lineTo(centreX, markHeight);
        mark.close();
        canvas.drawPath(mark, markPaint);
        canvas.drawLine(centreX, markHeight, centreX, markHeight + 14 * density, markPaint);
    }
}
