/*
 * Draws a GNSS sky plot from the indexed GnssStatus API: a background dial bitmap, a center bitmap
 * turned to the device orientation, and one dot per satellite, colored by constellation and
 * labeled with its svid. The Context, cast to SatellitePositionsHost, supplies the graph size and
 * the latest SatelliteData24, while outside code must assign ringDrawable, backgroundBitmap and
 * centerBitmap before drawing. onDraw sizes dots and fonts from the view width on first use and
 * caches the data reference; reset() clears those sizes so the next draw recomputes them and
 * re-reads the host. Labels and the center image are drawn into new square bitmaps rotated by one
 * shared orientation angle.
 */
package com.torlenex.android.ezgps;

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
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torlenex.android.ezgps.SatelliteData24;

/**
 * GnssStatus first appeared in API level 24, which this annotation declares.
 */
@TargetApi(24)
public class Satellites24 extends View {

	private final int brownColor;
	private final int darkPurpleColor;
	private final int darkLimeColor;
	private final int brownishRedColor;
	private final int turquoiseColor;
	private final int fuchsiaColor;

	/**
	 * Set on the first draw to 4.5% of the view width, for example 27 px on a 600 px view.
	 */
	private int dotRadius;
	/**
	 * Subtracted from every projected radius and used in label offsets; one fifth of the initial
	 * label text size.
	 */
	private int dotGap;
	private Paint gpsPaint;
	private Paint fuchsiaPaint;
	private Paint brownishRedPaint;
	private Paint limePaint;
	private Paint brownPaint;
	private Paint labelPaint;
	private Paint purplePaint;
	private int strokeWidth;
	private Paint textPaint;
	private Paint outlinePaint;
	private Paint whiteStrokePaint;
	/**
	 * Integer half of strokeWidth, so a 1 px stroke yields 0; shifts both dot coordinates.
	 */
	private int halfStroke;
	private Paint bluePaint;
	/**
	 * Zero triggers recomputation of dotRadius, halfStroke and text sizes on the next draw.
	 */
	public int viewWidth;
	/**
	 * Square dial side, from data.dialSize once data exists, otherwise host.graphSize.
	 */
	public int dialWidth, dialHeight;
	/**
	 * Used for both x and y, so the background is centered only across the view width.
	 */
	public int bitmapOffset;
	public Bitmap centerBitmap;
	public Bitmap backgroundBitmap;
	/**
	 * Projected radius of the satellite drawn last in the latest pass.
	 */
	public float radiusPx;
	/**
	 * The Context cast to this interface; any other Context makes the constructor throw
	 * ClassCastException.
	 */
	public SatellitePositionsHost host;
	public Drawable ringDrawable;
	/**
	 * Copied from host.satelliteData24 on the first draw where that field is non-null.
	 */
	private SatelliteData24 data;

	/**
	 * Bitmap plus the x and y that the caller subtracts from its anchor point.
	 */
	private static class Label {
		Bitmap bitmap;
		int x;
		int y;

		public Label(Bitmap bitmap, int x, int y) {
			this.x = x;
			this.y = y;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Creates every paint up front; text sizes assigned here are overwritten on the first draw.
	 */
	public Satellites24(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		int textSize = SatelliteGraph.toPixels(20.0F,host);
		labelPaint.setTextSize(textSize);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

		purplePaint = new Paint();
		purplePaint.setColor(darkPurpleColor);
		purplePaint.setAntiAlias(true);
		purplePaint.setAlpha(200);

		// If toPixels returns 40, dotGap is 8 px.
		dotGap = textSize / 5;
		gpsPaint = new Paint();
		gpsPaint.setColor(turquoiseColor);
		gpsPaint.setAntiAlias(true);
		gpsPaint.setAlpha(200);

		fuchsiaPaint = new Paint();
		fuchsiaPaint.setColor(fuchsiaColor);
		fuchsiaPaint.setAntiAlias(true);
		fuchsiaPaint.setAlpha(200);

		brownishRedPaint = new Paint();
		brownishRedPaint.setColor(brownishRedColor);
		brownishRedPaint.setAntiAlias(true);
		brownishRedPaint.setAlpha(200);		
		brownishRedPaint.setStrokeWidth(2.0F);

		limePaint = new Paint();
		limePaint.setColor(darkLimeColor);
		limePaint.setAntiAlias(true);
		limePaint.setAlpha(200);

		brownPaint = new Paint();
		brownPaint.setColor(brownColor);
		brownPaint.setAntiAlias(true);
		brownPaint.setAlpha(200);		

		strokeWidth = DpUtils.dpToPx(0.8f,context);
		whiteStrokePaint = new Paint();
		whiteStrokePaint.setStrokeWidth(strokeWidth);
		whiteStrokePaint.setColor(Color.WHITE);
		whiteStrokePaint.setAntiAlias(true);
		whiteStrokePaint.setStyle(Paint.Style.STROKE);

		strokeWidth = DpUtils.dpToPx(0.8f,context);
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(strokeWidth);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);

		bluePaint = new Paint();
		bluePaint.setStyle(Paint.Style.FILL);
		bluePaint.setColor(Color.BLUE);
		bluePaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		int minFontSize = SatelliteGraph.toPixels(12.0F,host);
		textPaint.setTextSize(minFontSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		DpUtils.dpToPx(4.0f, context);
		new RectF();
		
	}

	/**
	 * Forces the next draw to recompute sizes and reload data from the host.
	 */
	public void reset() {
		dialWidth = dialHeight = viewWidth = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// No drawing happens before ringDrawable is assigned.
		if(ringDrawable == null || host == null){
			return;
		}
		if (viewWidth == 0) {
			viewWidth = getWidth();
			dotRadius = (int) (viewWidth * 0.045);
			halfStroke = strokeWidth / 2;
			labelPaint.setTextSize(dotRadius * 1.15f);
			textPaint.setTextSize(dotRadius * 0.85f);
		}

		// Draw dial background.

		if (dialWidth == 0 || dialHeight == 0 || data == null) {
			// data is set only on this branch; while satelliteData24 is null this runs again on
			// each draw, and only the dial is drawn.
			if (host.satelliteData24 != null) {
				data = host.satelliteData24;
				dialWidth =  dialHeight = data.dialSize;
				
			} else {
				dialWidth = dialHeight =  host.graphSize;
			}
			 // backgroundBitmap must be non-null here; a 500 px view with a 400 px background
			 // yields 50.
			 bitmapOffset = (viewWidth - backgroundBitmap.getWidth()) / 2;
		}

		// Draw background
		int centerXCoord = dialWidth / 2;

		canvas.drawBitmap(backgroundBitmap, bitmapOffset, bitmapOffset, null);

		
		
		if (data == null)
			return;
		// Builds a new rotated copy every frame, centered on (viewWidth/2, dialHeight/2).
		Bitmap rotatedCenterBitmap = rotateBitmap(centerBitmap);
		int offset =  rotatedCenterBitmap.getWidth()/2 ;
		canvas.drawBitmap(rotatedCenterBitmap, (viewWidth/2)-offset, (dialHeight/2)-offset, null);

		if (data.gnssStatus == null)
			return;
		// A status with zero satellites leaves only the dial and center image drawn.
		int satCount = data.gnssStatus.getSatelliteCount();

			for (int i = 0; i < satCount; i++) {
				float azimuth = data.gnssStatus.getAzimuthDegrees(i);
	            float elevation =  data.gnssStatus.getElevationDegrees(i);
	            int svid =  data.gnssStatus.getSvid(i);
	            int costType =  data.gnssStatus.getConstellationType(i);
				float radius;
				float cY;
				float cX;

				// Project elevation and azimuth onto the dial
				radius = (0.5f * ((backgroundBitmap.getWidth()) * (90.0F - elevation) / 90.0F)) - dotGap;
				// At elevation 0 with a 400 px background the radius is 200 minus dotGap, placing
				// the dot near the dial's edge.
				radiusPx = radius;
				// Azimuth 0 points up and 90 points right, giving a north-up, clockwise dial;
				// cosine is subtracted since screen y increases downward.
				cY = (.5F * (dialHeight) + -1.0F * (halfStroke + (float) (radius * Math.cos(azimuth * 3.1415926535897931D / 180D))));
				cX = (centerXCoord - halfStroke + (float) (radius * Math.sin(azimuth * 3.1415926535897931D / 180D)));
				// Purple stays as the fallback for BeiDou, SBAS, unknown and any unlisted
				// constellation type.
				Paint tPaint = purplePaint;
				switch (costType) {
	            case GnssStatus.CONSTELLATION_GPS:
	                tPaint = gpsPaint;
	                break;
	            case GnssStatus.CONSTELLATION_GLONASS:
	                tPaint = brownishRedPaint;
	                break;
	            case GnssStatus.CONSTELLATION_QZSS:
	                tPaint = brownPaint;
	                break;
	            case GnssStatus.CONSTELLATION_GALILEO:
	                tPaint = limePaint;
	                break;
	            case GnssStatus.CONSTELLATION_IRNSS:
	                tPaint = fuchsiaPaint;
	                break;
	            case GnssStatus.CONSTELLATION_BEIDOU:
	            case GnssStatus.CONSTELLATION_SBAS:
	            case GnssStatus.CONSTELLATION_UNKNOWN:
	            default:
	                break;
	        }
				canvas.drawCircle(cX, cY, dotRadius, tPaint);
				// Same radius as the fill, drawn on top; color set by setOutlineColors.
				canvas.drawCircle(cX, cY, dotRadius, outlinePaint);

				//default
				float fY = cY + (float)(dotRadius / 2.9);
				// Only svids of 100 or more keep this anchor; the checks below handle every
				// smaller value, including negatives.
				float fX = cX - dotRadius / 1.4f;
				if (svid < 10){
					fY = cY + (float)(dotRadius / 2.2);
					fX = cX - dotRadius / 3.2f;
				}

				if (svid >= 10 && svid < 100) {
					fY = cY + (float)(dotRadius / 2.2);
					fX = cX - dotRadius / 1.5f;
				}
				// Three-digit ids use the smaller text paint
				if(svid < 100){
					// Offsets 0 picks the half-dotGap vertical correction.
					Label label = renderLabel("" + svid, labelPaint, 0);
				canvas.drawBitmap(label.bitmap, fX - label.x, fY - label.y, null);
				}
				else{
					Label label = renderLabel("" + svid, textPaint, 0);
					canvas.drawBitmap(label.bitmap, fX - label.x, fY - label.y, null);

				}
			}
		

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always a graphSize square, whatever the parent's specs.
		setMeasuredDimension(host.graphSize, host.graphSize);
	}

	/**
	 * Theme 0 selects white outlines, anything else black.
	 */
	public void setOutlineColors(int theme) {
		if (theme == 0)
			outlinePaint.setColor(Color.WHITE);
		else
			outlinePaint.setColor(Color.BLACK);
	}

	/**
	 * Draws the text into a square bitmap sized to the diagonal of its larger dimension, rotated
	 * around the center to match the dial's orientation.
	 */
	public Label renderLabel(String string, Paint labelPaint, int offsets) {

		float[] widths = new float[string.length()];
		labelPaint.getTextWidths(string, widths);

		int textWidth = 0;
		for (int n = 0; n < widths.length; n++) {
			// Each addition is truncated to int by the compound assignment.
			textWidth += widths[n];
		}

		int textHeight = (int) labelPaint.getTextSize();

		/** Find hypotenuse given the width & height of the label */
		int imageWidth = (int) (Math.hypot((double) Math.max(textHeight, textWidth), Math.max(textHeight, textWidth)) + 0.5);

		// Make into a square
		final int imageLength = imageWidth;
		// A 36 px wide, 31 px tall label gives a 51 px square.
		Bitmap b = Bitmap.createBitmap(imageLength, imageLength,
				Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(b);

		/*
		 * Rotate by the orientation angle: degrees when the sensor is in use,
		 * otherwise radians
		 */
		if(data.orientationSensor != null && data.orientationSensorActive){
			// Relies on data being non-null, which onDraw checks before calling.
			cv.rotate( data.orientation[1], imageLength / 2, imageLength / 2);
		}
		else{
			// Example: orientation[1] = 0.5 gives about 28.6 degrees.
			float newAngle = data.orientation[1] * 180;
			float angle = (float) (newAngle / Math.PI);
			cv.rotate(angle, imageLength / 2, imageLength / 2); 
		}

		// In a 51 px square with 36 px text, xOffset is 7 and the baseline y is 36.
		int xOffset = (imageLength - textWidth) / 2;
		cv.drawText(string, xOffset, (imageLength - (textHeight / 2)),
				labelPaint);

		cv.save();
		cv.restore();

		cv.save();

		if (offsets == 0) {
			// Nonzero offsets would raise the label by 1.25 dotGap rather than half.
			return new Label(b, xOffset, (imageLength + textHeight) / 2 - dotGap / 2);
		} else
			return new Label(b, xOffset, (imageLength + textHeight) / 2 - (int) (1.25 * dotGap));
	}

	/**
	 * Makes a square copy with side width × √2, rotated about its center; 100 px wide becomes 141
	 * px.
	 */
	private Bitmap rotateBitmap(Bitmap cb) {
		/* Use the diagonal as the side length to avoid clipping when rotated */
		int imageWidth = (int) (Math.hypot((double) cb.getWidth(), (double) cb.getWidth()) + 0.5);

		// Make it a square
		final int imageLength = imageWidth;
		Bitmap b = Bitmap.createBitmap(imageLength, imageLength,
				Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(b);

		/*
		 * Rotate by the orientation angle: degrees when the sensor is in use,
		 * otherwise radians
		 */
		if(data.orientationSensor != null && data.orientationSensorActive){
			cv.rotate( data.orientation[1], imageLength / 2, imageLength / 2);
		}
		else{
			float newAngle = data.orientation[1] * 180;
			float angle = (float) (newAngle / Math.PI);
			cv.rotate(angle, imageLength / 2, imageLength / 2); 
		}

		// Centering the source keeps the rotation pivot at its middle.
		int xOffset = (imageLength - cb.getWidth()) / 2;
		int yOffset =  (imageLength - cb.getHeight()) / 2;
		cv.drawBitmap(cb, xOffset, yOffset, null);
		cv.save();
		cv.restore();

		cv.save();
		return b;
	}

}
