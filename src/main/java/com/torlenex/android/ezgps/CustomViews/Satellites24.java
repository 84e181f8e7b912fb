/*
 * Draws a circular sky plot of every satellite a GnssStatus reports, from any constellation, on a
 * square view. It draws a dial bitmap, then a center bitmap rotated by the fragment's bearing,
 * then one filled, outlined and numbered dot per satellite. Each dot is positioned from azimuth
 * and elevation and coloured by constellation. Sizes are derived lazily on the first onDraw and
 * cached until reset() zeroes them. The satellite status, bearings and sensor state come from the
 * host's modern fragment. dialDrawable, dialBitmap and centerBitmap must be assigned before
 * drawing. Each label and the center image are rendered into a new rotated bitmap on every pass.
 */
package com.torlenex.android.ezgps.CustomViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.Activities.SatelliteGraph;
import com.torlenex.android.ezgps.Activities.SatellitePositionsHost;
import com.torlenex.android.ezgps.GeoUnits;
import com.torlenex.android.ezgps.R;
import com.torlenex.android.ezgps.satellite.SatelliteFragment2;

@TargetApi(Build.VERSION_CODES.N)
public class Satellites24 extends View {

	/**
	 * Zero means not yet computed; onDraw fills viewWidth, graphSize and drawSize on demand and
	 * reset() clears them again.
	 */
	public int viewWidth;
	public int graphSize;
	public int drawSize;
	public int dialOffset;
	/**
	 * Derived from viewWidth and strokeWidth on the first draw after a reset, so both stay zero
	 * until then.
	 */
	private int dotRadius, halfStroke;
	public Bitmap dialBitmap;
	public Drawable dialDrawable;
	public float satelliteRadius;
	public Bitmap centerBitmap;
	public SatellitePositionsHost host;
	/**
	 * Taken from host.modernFragment when sizes are recomputed; provides gnssStatus, bearings and
	 * the rotation-vector flags.
	 */
	private SatelliteFragment2 snapshot;
	private int brownColor, darkPurpleColor, darkLimeColor, brownishRedColor,
	turquoiseColor, fuchsiaColor;


	private Paint labelPaint;
	private Paint darkPurplePaint;
	private int labelMargin;

	private Paint turquoisePaint, fuchsiaPaint, brownishRedPaint, darkLimePaint,
	brownPaint;

	private int strokeWidth;
	private Paint whiteStrokePaint, outlinePaint, bluePaint, smallLabelPaint;


	public Satellites24(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The Context must implement SatellitePositionsHost, otherwise construction fails with
		// ClassCastException.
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

		// One fifth of the label size, e.g. 50 px text gives 10 px; used to pull dots inward and
		// to lower each label.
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

	/**
	 * Forces the next onDraw to re-read getWidth() and the host or fragment size and to recompute
	 * dialOffset.
	 */
	public void reset() {
		graphSize = 0;
		drawSize = 0;
		viewWidth = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// dialBitmap is what gets painted, but drawing only starts once dialDrawable is set too.
		if (dialDrawable == null || host == null) return;

		// A view 800 px wide gives 36 px dots, 41.4 px label text and 30.6 px small text,
		// replacing the dp sizes chosen in the constructor.
		if(viewWidth == 0) {
			viewWidth = getWidth();
			dotRadius = (int) (viewWidth * .045);
			halfStroke = strokeWidth / 2;
			labelPaint.setTextSize(1.15f * dotRadius);
			smallLabelPaint.setTextSize(.85f * dotRadius);
		}

		// With a modern fragment both axes use its satelliteViewSize; otherwise the host's
		// minScreenSize, which is also the measured size. An 800 px view with a 720 px dial gives
		// a 40 px offset.
		if (graphSize == 0 || drawSize == 0) {
			if (host.modernFragment != null) {
				snapshot = host.modernFragment;
				graphSize = snapshot.satelliteViewSize;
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
		// The center image is re-rotated each time and centred horizontally on the view width and
		// vertically on drawSize.
		Bitmap finalCenterBitmap = rotateBitmap(centerBitmap);
		canvas.drawBitmap(finalCenterBitmap, (viewWidth / 2) - (finalCenterBitmap.getWidth() / 2),
				(drawSize / 2) - (finalCenterBitmap.getHeight() / 2), null);



		final GnssStatus gnssStatus = snapshot.gnssStatus;
		// With no status yet, only the dial and center image are shown.
		if (gnssStatus == null) return;

		final int length = gnssStatus.getSatelliteCount();
		for (int i = 0; i < length; i++) {

			float elevation = gnssStatus.getElevationDegrees(i);
			float azimuth = gnssStatus.getAzimuthDegrees(i);
			int constellation = gnssStatus.getConstellationType(i);
			int prn = gnssStatus.getSvid(i);

			// Elevation 30 on a 700 px dial gives 350 * 60 / 90 ≈ 233 px, minus a 10 px margin ≈
			// 223 px from centre.
			satelliteRadius = (dialBitmap.getWidth() * 0.5f) * (90 - elevation) / 90;
			satelliteRadius -= labelMargin;


			// Azimuth 180 gives sin = 0 and -cos = +1, so the dot sits straight below centre;
			// angles run clockwise from the top.
			scaledX = (float) (satelliteRadius * Math.sin(azimuth * Math.PI / 180)) + x - halfStroke;  // convert to x,y from polar, and center
			scaledY = (float) (satelliteRadius * Math.cos(azimuth * Math.PI / 180)) * -1 + drawSize * .5f - halfStroke;

			// BeiDou, SBAS and any constellation not listed keep this dark purple default.
			Paint drawingPaint = darkPurplePaint;
			switch (constellation) {
				case GnssStatus.CONSTELLATION_GPS:
					drawingPaint = turquoisePaint;
					break;
				case GnssStatus.CONSTELLATION_GLONASS:
					drawingPaint = brownishRedPaint;
					break;
				case GnssStatus.CONSTELLATION_QZSS:
					drawingPaint = brownPaint;
					break;
				case GnssStatus.CONSTELLATION_BEIDOU:
					break;
				case GnssStatus.CONSTELLATION_GALILEO:
					drawingPaint = darkLimePaint;
					break;
				case GnssStatus.CONSTELLATION_SBAS:
					break;
				case GnssStatus.CONSTELLATION_IRNSS:
					drawingPaint = fuchsiaPaint;
					break;
			}

			canvas.drawCircle(scaledX, scaledY, dotRadius, drawingPaint);
			// The second circle uses the stroke paint to outline the dot in the colour
			// setOutlineColors chose.
			canvas.drawCircle(scaledX, scaledY, dotRadius, outlinePaint);

			float labelOffsetX, labelOffsetY;

			// For a 36 px dot the anchor moves about 11 px left for one digit, 24 px for two and
			// 26 px for three or more. The baseline drop is 16.4 px, or 12.4 px for three digits.
			// Negative ids take the first branch.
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

			// Ids of 100 or more switch to the smaller text paint.
			if (prn < 100) {
				LabelBitmap labelBitmap = createLabel(prn + "", labelPaint, 0);
				canvas.drawBitmap(labelBitmap.bitmap, labelOffsetX - labelBitmap.offsetX,
						labelOffsetY - labelBitmap.offsetY, null);
			} else {
				LabelBitmap labelBitmap = createLabel(prn + "", smallLabelPaint, 0);
				canvas.drawBitmap(labelBitmap.bitmap, labelOffsetX - labelBitmap.offsetX,
						labelOffsetY - labelBitmap.offsetY, null);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Measure specs are ignored; the view always measures as a square of the host's
		// minScreenSize.
		int size = host.minScreenSize;
		setMeasuredDimension(size, size);
	}


	/**
	 * 0 gives white outlines; every other value gives black.
	 */
	public void setOutlineColors(int circleType) {
		if (circleType == 0) {
			outlinePaint.setColor(Color.WHITE);
		} else {
			outlinePaint.setColor(Color.BLACK);
		}
	}


	/**
	 * Returns a square transparent bitmap holding the text rotated like the center image, plus
	 * where the text starts inside it; position 0 gets a smaller vertical offset than other
	 * values.
	 */
	public LabelBitmap createLabel(String text, Paint textStyle, int position) {

		float textWidths[] = new float[text.length()];

		textStyle.getTextWidths(text, textWidths);
		int msgWidth = 0;
		for (int i = 0; i < textWidths.length; i++) {
			// Adding a float into an int with += truncates at each glyph, so the width may fall
			// slightly below the real sum.
			msgWidth += textWidths[i];
		}

		int textHeight = (int) textStyle.getTextSize();

		// Taking the diagonal of a square on the larger dimension keeps the text inside at any
		// angle: "123" at 20 px per glyph and 30 px size gives 85.
		int dim = (int) (Math.hypot(Math.max(textHeight, msgWidth), Math.max(textHeight, msgWidth)) + 0.5);
		Bitmap canvasBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

		Canvas tempCanvas = new Canvas(canvasBitmap);
		// When no rotation-vector sensor is in use, bearings[1] is treated as radians and
		// converted to degrees; otherwise it is used directly.
		if (snapshot.rotationVectorSensor == null || !snapshot.usingRotationVector) {
			float rotationAngle = (float) (180 * snapshot.bearings[1] / Math.PI);

			tempCanvas.rotate(rotationAngle, dim / 2, dim / 2);
		} else {
			tempCanvas.rotate(snapshot.bearings[1], dim / 2, dim / 2);
		}
		// With dim 85, width 60 and size 30, x is 12 and the baseline is at 85 - 15 = 70.
		int x = (dim - msgWidth) / 2;          // center the graphic horizontally..
		int y = dim - (textHeight / 2);        // align the text with the containing box
		tempCanvas.drawText(text, x, y, textStyle);  // base the y coordinate from the bottom so we can ignore the descenders
		tempCanvas.save();

		tempCanvas.restore();
		tempCanvas.save();

		int offsetX = x;                     //  the offset from top left corner to where the text will be drawn
		int offsetY = -1;
		// With dim 85, size 30 and margin 10, position 0 gives 115 / 2 - 5 = 52; other positions
		// subtract 12 instead.
		if (position == 0) {
			offsetY = ((dim + textHeight) / 2) - labelMargin / 2;
		} else {
			offsetY = ((dim + textHeight) / 2) - (int) (labelMargin * 1.25);
		}

		return new LabelBitmap(canvasBitmap, offsetX, offsetY);
	}

	/**
	 * Bundles a label bitmap with its text offsets so the caller can line the text up with an
	 * anchor point.
	 */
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
		// Width times √2 leaves room for a square input at any angle: 64 px gives 91 px.
		int dim = (int) (Math.hypot(width, width) + 0.5);

		Bitmap canvasBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

		Canvas tempCanvas = new Canvas(canvasBitmap);
		if (snapshot.rotationVectorSensor == null || !snapshot.usingRotationVector) {
			float rotationAngle = (float) (180 * snapshot.bearings[1] / Math.PI);

			tempCanvas.rotate(rotationAngle, dim / 2, dim / 2);
		} else {
			tempCanvas.rotate(snapshot.bearings[1], dim / 2, dim / 2);
		}


		// The input is centred so the rotation about the bitmap centre turns it in place.
		int x = (dim - width) / 2;              // center the graphic horizontally..
		int y = (dim - input.getHeight()) / 2;      // center vertically

		tempCanvas.drawBitmap(input, x, y, null);

		tempCanvas.save();


		tempCanvas.restore();
		tempCanvas.save();

		return canvasBitmap;
	}
}
