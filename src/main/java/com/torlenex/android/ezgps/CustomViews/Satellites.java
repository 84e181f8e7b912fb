/*
 * Draws a circular sky plot of GPS satellites on a square view. The plot is a dial bitmap, a
 * center bitmap rotated by the fragment's bearing, and one outlined, numbered dot per satellite
 * placed by azimuth and elevation. Widths and sizes are worked out lazily on the first onDraw and
 * cached in fields that reset() zeroes to force a recompute. The satellite list, bearings and
 * sensor state come from the host's legacy fragment. Callers must assign dialDrawable, dialBitmap
 * and centerBitmap before drawing. createLabel and rotateBitmap build fresh rotated bitmaps on
 * every draw using the same angle rule.
 */
package com.torlenex.android.ezgps.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.Activities.SatelliteGraph;
import com.torlenex.android.ezgps.Activities.SatellitePositionsHost;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.satellite.SatelliteFragment;

public class Satellites extends View {

	/**
	 * Zero in viewWidth, graphSize or drawSize means not yet measured; onDraw fills them on its
	 * next pass and reset() sets them back to zero.
	 */
	public int viewWidth, graphSize, drawSize, dialOffset;
	public Bitmap dialBitmap;
	public Drawable dialDrawable;
	public float satelliteRadius;
	private int dotRadius, halfStroke;
	public Bitmap centerBitmap;
	/**
	 * Picked up from host.legacyFragment when sizes are recomputed; source of the satellite list,
	 * bearings and rotation-sensor state.
	 */
	private SatelliteFragment snapshot;
	public SatellitePositionsHost host;
	private int brownColor, darkPurpleColor, darkLimeColor, brownishRedColor,
	turquoiseColor, fuchsiaColor;
	private Paint labelPaint, darkPurplePaint;
	private int labelMargin;
	private Paint turquoisePaint, fuchsiaPaint, brownishRedPaint, darkLimePaint, brownPaint;
	private int strokeWidth;
	private Paint whiteStrokePaint, outlinePaint, bluePaint, smallLabelPaint;


	public Satellites(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The hosting Context must implement SatellitePositionsHost, or this cast throws
		// ClassCastException on inflation.
		host = (SatellitePositionsHost) context;

		ContextCompat.getColor(getContext(), R.color.cream);
		brownColor = ContextCompat.getColor(getContext(), R.color.brown);
		darkPurpleColor = ContextCompat.getColor(getContext(), R.color.dark_purple);
		darkLimeColor = ContextCompat.getColor(getContext(), R.color.dark_lime);
		brownishRedColor = ContextCompat.getColor(getContext(), R.color.brownish_red);
		turquoiseColor = ContextCompat.getColor(getContext(), R.color.turquoise);
		fuchsiaColor = ContextCompat.getColor(getContext(), R.color.fuchsia);


		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		int labelSizeInPixels = SatelliteGraph.dpToPx(20, host);
		labelPaint.setTextSize(labelSizeInPixels);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

		darkPurplePaint = new Paint();
		darkPurplePaint.setColor(darkPurpleColor);
		darkPurplePaint.setAntiAlias(true);
		darkPurplePaint.setAlpha(200);

		// A fifth of the label size, e.g. 60 px text gives 12 px; it pulls every dot inward and
		// lowers the label offset.
		labelMargin = labelSizeInPixels / 5;


		turquoisePaint = new Paint();
		turquoisePaint.setColor(turquoiseColor);
		turquoisePaint.setAntiAlias(true);
		turquoisePaint.setAlpha(200);

		fuchsiaPaint = new Paint();
		fuchsiaPaint.setColor(fuchsiaColor);
		fuchsiaPaint.setAntiAlias(true);
		fuchsiaPaint.setAlpha(200);

		brownishRedPaint = new Paint();
		brownishRedPaint.setColor(brownishRedColor);
		brownishRedPaint.setAntiAlias(true);
		brownishRedPaint.setAlpha(200);
		brownishRedPaint.setStrokeWidth(2f);

		darkLimePaint = new Paint();
		darkLimePaint.setColor(darkLimeColor);
		darkLimePaint.setAntiAlias(true);
		darkLimePaint.setAlpha(200);

		brownPaint = new Paint();
		brownPaint.setColor(brownColor);
		brownPaint.setAntiAlias(true);
		brownPaint.setAlpha(200);


		strokeWidth = GeoUnits.dpToPixels(0.8f, context);
		whiteStrokePaint = new Paint();
		whiteStrokePaint.setStrokeWidth(strokeWidth);
		whiteStrokePaint.setColor(Color.WHITE);
		whiteStrokePaint.setAntiAlias(true);
		whiteStrokePaint.setStyle(Paint.Style.STROKE);


		strokeWidth = GeoUnits.dpToPixels(0.8f, context);
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(strokeWidth);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);

		bluePaint = new Paint();
		bluePaint.setStyle(Paint.Style.FILL);
		bluePaint.setColor(Color.BLUE);
		bluePaint.setAntiAlias(true);

		smallLabelPaint = new Paint();
		smallLabelPaint.setColor(Color.WHITE);
		smallLabelPaint.setTextSize(SatelliteGraph.dpToPx(12, host));
		smallLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);


		GeoUnits.dpToPixels(4f, context);
		new RectF();
	}

	public void reset() {
		graphSize = 0;
		drawSize = 0;
		viewWidth = 0;
	}


	@Override
	public void onDraw(Canvas canvas) {

		if (dialDrawable == null || host == null) return;

		// dotRadius is 4.5% of the width: a 1000 px view gives 45 px dots, 51.75 px label text and
		// 38.25 px small text, replacing the dp sizes set in the constructor.
		if(viewWidth == 0) {
			viewWidth = getWidth();
			dotRadius = (int) (viewWidth * .045);
			halfStroke = strokeWidth / 2;
			labelPaint.setTextSize(1.15f * dotRadius);
			smallLabelPaint.setTextSize(.85f * dotRadius);
		}

		// dialOffset centres the dial on both axes: a 1000 px view with a 900 px dial gives 50 px.
		if (graphSize == 0 || drawSize == 0) {
			if (host.legacyFragment != null) {
				snapshot = host.legacyFragment;
				graphSize = snapshot.screenSize;
				drawSize = graphSize;
			} else {
				graphSize = host.minScreenSize;
				drawSize = host.minScreenSize;
			}

			dialOffset = (viewWidth - dialBitmap.getWidth()) / 2;
		}

		int x = graphSize / 2;
		float scaledX, scaledY;

		canvas.drawBitmap(dialBitmap, dialOffset, dialOffset, null);
		// The center image is re-rotated on every draw and centred on (viewWidth / 2, drawSize /
		// 2).
		Bitmap finalCenterBitmap = rotateBitmap(centerBitmap);
		canvas.drawBitmap(finalCenterBitmap, (viewWidth / 2) - (finalCenterBitmap.getWidth() / 2),
				(drawSize / 2) - (finalCenterBitmap.getHeight() / 2), null);


		// Without a status listener only the dial and center image appear.
		if (snapshot.gpsStatusListener == null) return;

		if (snapshot.gpsStatusListener.satelliteList != null &&
				snapshot.gpsStatusListener.satelliteList.size() > 0) {
			for (GpsSatellite sat : snapshot.gpsStatusListener.satelliteList) {

				int prn = sat.getPrn();
				float elevation = sat.getElevation();
				float azimuth = sat.getAzimuth();

				// Radius falls linearly from half the dial width at the horizon to zero overhead:
				// a 600 px dial at 45° gives 300 * 45 / 90 = 150, minus a 12 px margin is 138.
				satelliteRadius = (dialBitmap.getWidth() * 0.5f) * (90 - elevation) / 90;
				satelliteRadius -= labelMargin;


			/*
			 * 	Since x, y coordinates begin at the left edge, that is y = 0 at the top, we need
			 * 	to convert polar coordinates to cartesian coordinates.
			 * 	The y values increase downward, so the y values are inverted.
			 */
				scaledX = (float) (satelliteRadius * Math.sin(azimuth * Math.PI / 180)) + x - halfStroke;  // convert to x,y from polar, and center
				// Azimuth 0 lands straight above centre (sin 0 = 0, -cos 0 = -1) and azimuth 90
				// straight right, so bearings run clockwise from the top.
				scaledY = (float) (satelliteRadius * Math.cos(azimuth * Math.PI / 180)) * -1 + drawSize * .5f - halfStroke;

				// PRNs 0 to 32 get turquoise, every other PRN brownish red.
				Paint drawingPaint = (prn >= 0 &&		prn <= 32) ? turquoisePaint : brownishRedPaint;

				canvas.drawCircle(scaledX, scaledY, dotRadius, drawingPaint);
				// Drawing the same circle again with the stroke paint adds the outline whose
				// colour setOutlineColors picks.
				canvas.drawCircle(scaledX, scaledY, dotRadius, outlinePaint);

				float labelOffsetX, labelOffsetY;

				// With a 45 px dot, one digit shifts the anchor about 14 px left, two digits 30
				// px, three or more 32 px with a 15.5 px instead of 20.5 px drop; negative PRNs
				// take this first branch.
				if (prn < 10) {
					labelOffsetY = (float) (scaledY + (dotRadius / 2.2));
					labelOffsetX = scaledX - (dotRadius / 3.2f);
				} else if (prn >= 10 && prn < 100) {
					labelOffsetY = (float) (scaledY + (dotRadius / 2.2));
					labelOffsetX = scaledX - (dotRadius / 1.5f);

				} else {
					labelOffsetY = (float) (scaledY + (dotRadius / 2.9));
					labelOffsetX = scaledX - (dotRadius / 1.4f);

				}

				if (prn < 100) {
					LabelBitmap labelBitmap = createLabel(prn + "", labelPaint, 0);
					// Subtracting the label's own offsets puts the text start, not the bitmap
					// corner, at the anchor.
					canvas.drawBitmap(labelBitmap.bitmap, labelOffsetX - labelBitmap.offsetX,
							labelOffsetY - labelBitmap.offsetY, null);
				} else {
					LabelBitmap labelBitmap = createLabel(prn + "", smallLabelPaint, 0);
					canvas.drawBitmap(labelBitmap.bitmap, labelOffsetX - labelBitmap.offsetX,
							labelOffsetY - labelBitmap.offsetY, null);
				}
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The measure specs are ignored: the view is always a square of the host's minScreenSize.
		int size = host.minScreenSize;
		setMeasuredDimension(size, size);
	}


	/**
	 * 0 selects white outlines; any other value selects black.
	 */
	public void setOutlineColors(int circleType) {
		if (circleType == 0) {
			outlinePaint.setColor(Color.WHITE);
		} else {
			outlinePaint.setColor(Color.BLACK);
		}
	}


	public LabelBitmap createLabel(String text, Paint textStyle, int position) {

		float textWidths[] = new float[text.length()];

		textStyle.getTextWidths(text, textWidths);
		int msgWidth = 0;
		for (int i = 0; i < textWidths.length; i++) {
			// Compound += into an int truncates after each glyph, so the total can fall below the
			// float sum.
			msgWidth += textWidths[i];
		}

		int textHeight = (int) textStyle.getTextSize();

		// The side is the diagonal of a square on the larger of width and height, so the text fits
		// at any rotation: 58 px wide and 51 px high gives 82.
		int dim = (int) (Math.hypot(Math.max(textHeight, msgWidth), Math.max(textHeight, msgWidth)) + 0.5);
		Bitmap canvasBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

		Canvas tempCanvas = new Canvas(canvasBitmap);
		// Without an active rotation-vector sensor bearings[1] is converted from radians to
		// degrees; otherwise it goes to rotate() unchanged.
		if (snapshot.rotationVectorSensor == null || !snapshot.rotationRegistered) {
			float rotationAngle = (float) (180 * snapshot.bearings[1] / Math.PI);

			tempCanvas.rotate(rotationAngle, dim / 2, dim / 2);
		} else {
			tempCanvas.rotate(snapshot.bearings[1], dim / 2, dim / 2);
		}
		int x = (dim - msgWidth) / 2;          // center the graphic horizontally..
		// With dim 82 and a 51 px text size, x is 12 and the baseline sits at 82 - 25 = 57.
		int y = dim - (textHeight / 2);        // align the text with the containing box
		tempCanvas.drawText(text, x, y, textStyle);  // base the y coordinate from the bottom so we can ignore the descenders
		tempCanvas.save();

		tempCanvas.restore();
		tempCanvas.save();

		int offsetX = x;                     //  the offset from top left corner to where the text will be drawn
		int offsetY = -1;
		if (position == 0) {
			// For position 0 with dim 82, height 51 and margin 12: 133 / 2 - 6 = 60; other
			// positions subtract 15 instead.
			offsetY = ((dim + textHeight) / 2) - labelMargin / 2;
		} else {
			offsetY = ((dim + textHeight) / 2) - (int) (labelMargin * 1.25);
		}

		return new LabelBitmap(canvasBitmap, offsetX, offsetY);
	}


	private static class LabelBitmap {
		public int offsetX, offsetY;
		public Bitmap bitmap;

		public LabelBitmap(Bitmap b, int offsetX, int offsetY) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			bitmap = b;
		}
	}


	private Bitmap rotateBitmap(Bitmap input) {
		int width = input.getWidth();
		// The side is the width times √2, so a square input still fits once rotated: 100 px gives
		// 141 px.
		int dim = (int) (Math.hypot(width, width) + 0.5);

		Bitmap canvasBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

		Canvas tempCanvas = new Canvas(canvasBitmap);
		if (snapshot.rotationVectorSensor == null || !snapshot.rotationRegistered) {
			float rotationAngle = (float) (180 * snapshot.bearings[1] / Math.PI);

			tempCanvas.rotate(rotationAngle, dim / 2, dim / 2);
		} else {
			tempCanvas.rotate(snapshot.bearings[1], dim / 2, dim / 2);
		}


		// Centring the input makes the rotation about (dim / 2, dim / 2) turn it about its own
		// centre.
		int x = (dim - width) / 2;              // center the graphic horizontally..
		int y = (dim - input.getHeight()) / 2;      // center vertically

		tempCanvas.drawBitmap(input, x, y, null);

		tempCanvas.save();


		tempCanvas.restore();
		tempCanvas.save();

		return canvasBitmap;
	}
}
