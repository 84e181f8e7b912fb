/*
 * Computes one day's sunrise and sunset for a latitude, longitude, date and hour offset, all
 * inside the constructor, and then serves the results through two getters. calculate turns the
 * date into a Julian day number and finds the sun's angle and declination at the start and end of
 * that day. It steps through 24 hours, checking whether the sun's height against a horizon
 * threshold changes sign within each hour. When it does, a parabola through the start, middle and
 * end heights places the crossing inside the hour. The hour and minute found are parsed into Date
 * objects.
 */
package com.torlenex.android.ezgps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SunRiseSet {
	private double latitude, longitude;
	private Date date;
	private double utcOffset;
	private SimpleDateFormat yearFormat, dayFormat, monthFormat, dateFormat;
	/**
	 * These hold intermediate results only. calculate runs once, from the constructor, so they
	 * keep the values of that single run.
	 */
	private double hourIndex, hourLongitude, hourDeclination, hourAngleStart,
			hourAngleEnd, midHourAngle, midDeclination, dayFraction, hourStep,
			dayNumber, siderealTime, centuries, altitudeStart, altitudeMid,
			altitudeEnd, longitudeSpan, declinationSpan, zenithAngle,
			siderealStart, siderealEnd, prevLongitude, prevDeclination;
	private double sunriseHour, sunriseMinute, sunsetHour, sunsetMinute;
	private Date sunriseDate, sunsetDate;
	private int year, month, day, iteration, dayIndex;
	private double sinLatitude, cosLatitude;
	/**
	 * hasSunrise and hasSunset turn true at the first matching crossing and are never reset.
	 * risingCrossing and settingCrossing are cleared again for each hour that reaches the parabola
	 * step.
	 */
	private boolean risingCrossing = false, settingCrossing = false,
			hasSunrise = false, hasSunset = false, gregorian = false;
	private int sign;
	private double centuryCorrection, monthDistance, julianDay,
			sunLongitudeStart = 0, sunLongitudeEnd = 0, sunDeclinationStart = 0;
	private double sunDeclinationEnd = 0, sunLongitude, sunDeclination;
	private TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	/**
	 * Latitude and longitude are taken in degrees and utcOffset in hours, since calculate converts
	 * by π/180, 360 and 24. All the work happens here. A parse failure inside ends the process.
	 */
	public SunRiseSet(double latitude, double longitude, Date date, double utcOffset) {

		this.latitude = latitude;
		this.longitude = longitude;
		this.date = date;
		this.utcOffset = utcOffset;
		calculate();

	}

	/************* CALCULATE SUNRISE AND SUNSET FUNCTION ***************/

	private void calculate() {
		try {
			yearFormat = new SimpleDateFormat("yyyy");
			yearFormat.setLenient(false);
			yearFormat.setTimeZone(gmtZone);
			monthFormat = new SimpleDateFormat("M");
			monthFormat.setLenient(false);
			monthFormat.setTimeZone(gmtZone);
			dayFormat = new SimpleDateFormat("d");
			dayFormat.setLenient(false);
			dayFormat.setTimeZone(gmtZone);
			// Year, month and day are read in GMT. The calendar day used is therefore the GMT day,
			// even when the caller's local date differs.
			year = Integer.parseInt(yearFormat.format(date));
			month = Integer.parseInt(monthFormat.format(date));
			day = Integer.parseInt(dayFormat.format(date));
			// change time zone offset to fraction of the day
			utcOffset = utcOffset / 24;
			// make time zone negative
			utcOffset = -utcOffset;
			// normalize longitude by 360 degrees
			longitude = longitude / 360;
			// is this Gregorian calendar?
			if (year >= 1583)
				gregorian = true;

			// calculate Julian date
			julianDay = Math.floor((9 + month) / 12.0) + year;
			// Worked for 1 January 2000: the previous line gives 0 + 2000 = 2000, and this line
			// gives -3500. Adding 30, then 1 + 1721027, then 734000 yields 2451558. The Gregorian
			// step below then takes 13 off to reach 2451545.
			julianDay = -Math.floor(julianDay * 7 / 4);
			julianDay += Math.floor(275 * month / 9.0);
			julianDay += day + 1721027;
			julianDay += year * 367;

			// correct for Gregorian calendar
			if (gregorian) {
				// For 1 January 2000, sign is -1 and monthDistance is 8, so the correction starts
				// at -1 and becomes 1999. Next it is floor(19.99 + 1) = 20, then -floor(15) = -15.
				// Adding -15 + 2 lowers the Julian day by 13.
				sign = month - 9 < 0 ? -1 : 1;
				monthDistance = Math.abs(month - 9);
				centuryCorrection = sign * Math.floor(monthDistance / 7.0);
				centuryCorrection += year;
				centuryCorrection = Math.floor(centuryCorrection);
				centuryCorrection = Math
						.floor((centuryCorrection / 100.0) + 1);
				centuryCorrection = -Math.floor((0.75 * centuryCorrection));
				julianDay += centuryCorrection + 2;
			}

			// init parameters
			dayIndex = (int) julianDay - 1;
			dayNumber = dayIndex - 2451545.0 + 0.5;
			centuries = dayNumber / 36525.0 + 1;
			siderealTime = 24110.5 + 8640184.813 * dayNumber / 36525.0;
			siderealTime += 86636.6 * utcOffset + 86400.0 * longitude;
			siderealTime /= 86400.0;
			siderealTime -= Math.floor(siderealTime);
			siderealTime *= 2 * Math.PI;
			// Shifts the day count by the same offset fraction that the sidereal value above
			// already used, before the two sun positions are taken.
			dayNumber += utcOffset;
			// repeat for today and tomorrow
			for (iteration = 0; iteration <= 1; iteration++) {
				// calculate sun position for middle of the hour
				double meanSunLongitude = (0.779072 + 0.00273790931
						* dayNumber);
				meanSunLongitude = meanSunLongitude
						- Math.floor(meanSunLongitude);
				meanSunLongitude *= 2 * Math.PI;
				double sunAnomaly = (0.993126 + 0.0027377785 * dayNumber);
				sunAnomaly = sunAnomaly - Math.floor(sunAnomaly);
				sunAnomaly *= 2 * Math.PI;
				double equationOfCenter = 0.39785 * Math.sin(meanSunLongitude);
				equationOfCenter -= 0.01 * Math.sin(meanSunLongitude
						- sunAnomaly);
				equationOfCenter += 0.00333 * Math.sin(meanSunLongitude
						+ sunAnomaly);
				equationOfCenter -= 0.00021 * Math.sin(meanSunLongitude)
						* centuries;
				double radius = 1 - 0.03349 * Math.cos(sunAnomaly);
				radius -= 0.00014 * Math.cos(2 * meanSunLongitude);
				radius += 0.00008 * Math.cos(meanSunLongitude);
				double estimate = -0.0001;
				estimate -= 0.04129 * Math.sin(2 * meanSunLongitude);
				estimate += 0.03211 * Math.sin(sunAnomaly);
				estimate -= 0.00104 * Math.sin(2 * meanSunLongitude - sunAnomaly);
				estimate -= 0.00035 * Math.sin(2 * meanSunLongitude + sunAnomaly);
				estimate -= 0.00008 * Math.sin(sunAnomaly) * centuries;

				// recalculate sun position to be more accurate
				sunLongitude = estimate
						/ Math.sqrt(radius - equationOfCenter
								* equationOfCenter);
				// Writing atan(x / sqrt(1 - x*x)) gives the arcsine of x, so x must stay within
				// -1..1 or the result is NaN. The declination below uses the same form on
				// equationOfCenter / sqrt(radius).
				sunLongitude = meanSunLongitude
						+ Math.atan(sunLongitude
								/ Math.sqrt(1 - sunLongitude * sunLongitude));
				sunDeclination = equationOfCenter / Math.sqrt(radius);
				sunDeclination = Math
						.atan(sunDeclination
								/ Math.sqrt(1 - sunDeclination * sunDeclination));

				// save sun position for start and end
				if (iteration == 0) {
					sunLongitudeStart = sunLongitude;
					sunDeclinationStart = sunDeclination;
				} else {
					sunLongitudeEnd = sunLongitude;
					sunDeclinationEnd = sunDeclination;
				}
				// Because of this increment, the second pass computes the position exactly one day
				// after the first. The hour loop interpolates between those two positions.
				dayNumber++;
			}

			// avoid wrap around day problems
			if (sunLongitudeEnd < sunLongitudeStart)
				sunLongitudeEnd += 2 * Math.PI;

			// calculate vertical angle opposite to horizon (90.833 degrees in radians)
			zenithAngle = 1.5853349194640092;

			// calculate sine and cosine of latitude
			sinLatitude = Math.sin(latitude * Math.PI / 180.0);
			cosLatitude = Math.cos(latitude * Math.PI / 180.0);

			// init some variables
			prevLongitude = sunLongitudeStart;
			prevDeclination = sunDeclinationStart;
			longitudeSpan = sunLongitudeEnd - sunLongitudeStart;
			declinationSpan = sunDeclinationEnd - sunDeclinationStart;
			// calculate hour angle change (15.04107 degrees in radians)
			hourStep = 0.26251616834300473;
			// 99 marks that no time was found. Dates are built only when the matching flag is set,
			// so 99 never reaches a Date.
			sunriseHour = 99;
			sunriseMinute = 99;
			sunsetHour = 99;
			sunsetMinute = 99;
			altitudeStart = 0;
			altitudeEnd = 0;

			// repeat for all 24 hours
			for (iteration = 0; iteration < 24; iteration++) {
				// calculate sun position for end of the hour
				// using common "sunLongitudeStart" and "sunLongitudeEnd"
				// and "sunDeclinationStart" and "sunDeclinationEnd"
				hourIndex = iteration;
				// The fraction is taken at the end of the hour. For iteration 5 it is 6/24 = 0.25,
				// so hourLongitude and hourDeclination lie a quarter of the way from the start
				// values to the end values.
				dayFraction = (hourIndex + 1) / 24.0;
				hourLongitude = sunLongitudeStart + dayFraction * longitudeSpan;
				hourDeclination = sunDeclinationStart + dayFraction
						* declinationSpan;

				// calculate hour angles
				siderealStart = siderealTime + hourIndex * hourStep;
				siderealEnd = siderealStart + hourStep;
				// The hour angle is the sidereal angle minus the sun's angle. The start of the
				// hour uses the previous hour's end position, carried over in prevLongitude.
				hourAngleStart = siderealStart - prevLongitude;
				hourAngleEnd = siderealEnd - hourLongitude;
				midHourAngle = (hourAngleEnd + hourAngleStart) / 2.0; // for
																		// exact
																		// time

				midDeclination = (hourDeclination + prevDeclination) / 2.0; // for
																				// exact
																				// time

				// Calculate approximate sun height at start and end of hour
				if (iteration == 0) {
					// Each height is sin(altitude) minus cos(zenithAngle), so it is zero when the
					// sun sits at the horizon threshold. Only the first hour computes its start
					// height; each later hour reuses the previous end height.
					altitudeStart = sinLatitude * Math.sin(prevDeclination)
							+ cosLatitude * Math.cos(prevDeclination)
							* Math.cos(hourAngleStart) - Math.cos(zenithAngle);
				} else
					altitudeStart = altitudeEnd;

				altitudeEnd = sinLatitude * Math.sin(hourDeclination)
						+ cosLatitude * Math.cos(hourDeclination)
						* Math.cos(hourAngleEnd) - Math.cos(zenithAngle);
				// if rises or sets then calculate event time
				if ((altitudeStart >= 0 && altitudeEnd >= 0)
						|| (altitudeStart < 0 && altitudeEnd < 0)) {
					prevLongitude = hourLongitude;
					prevDeclination = hourDeclination;
					continue;
				}

				// Calculate a better approximate sun height for middle of hour
				altitudeMid = sinLatitude * Math.sin(midDeclination)
						+ cosLatitude * Math.cos(midDeclination)
						* Math.cos(midHourAngle) - Math.cos(zenithAngle);

				// parabolic fit
				double a = 2 * altitudeEnd - 4 * altitudeMid + 2 * altitudeStart;
				double b = 4 * altitudeMid - 3 * altitudeStart - altitudeEnd;
				double c = altitudeStart;
				double discriminant = b * b - 4 * a * c;
				// A negative discriminant means the fitted curve has no real zero. The hour is
				// then skipped like one without a sign change.
				if (discriminant < 0) {
					prevLongitude = hourLongitude;
					prevDeclination = hourDeclination;
					continue;
				}
				discriminant = Math.sqrt(discriminant);
				risingCrossing = false;
				settingCrossing = false;
				if (altitudeStart < 0 && altitudeEnd > 0) {
					risingCrossing = true;
					hasSunrise = true;
				}
				if (altitudeStart > 0 && altitudeEnd < 0) {
					settingCrossing = true;
					hasSunset = true;
				}

				// This picks the zero inside the hour. In the example above, the first root is
				// (0.2154 - 0.28) / -0.16 ≈ 0.404, which lies within 0..1 and is kept. Only a root
				// outside that range switches to the other root, which is not range-checked.
				double root = 2 * a;
				root = (discriminant - b) / root;
				if (root > 1 || root < 0) {
					root = 2 * a;
					root = (-discriminant - b) / root;
				}

				if (risingCrossing) {
					sunriseHour = hourIndex + root;
					// Adds half a minute so the floors below round to the nearest minute: 6.4925 h
					// becomes 6.50083 and gives 6:30 instead of 6:29. A later rising crossing in
					// the same run overwrites an earlier one.
					sunriseHour += 1.0 / 120.0;
					sunriseMinute = sunriseHour;
					sunriseHour = Math.floor(sunriseHour);
					sunriseMinute = Math.floor((sunriseMinute - sunriseHour) * 60);
				}
				if (settingCrossing) {
					sunsetHour = hourIndex + root;
					sunsetHour += 1.0 / 120.0;
					sunsetMinute = sunsetHour;
					sunsetHour = Math.floor(sunsetHour);
					sunsetMinute = Math.floor((sunsetMinute - sunsetHour) * 60);
				}

				// save start of hour as sun coordinates for start of hour
				prevLongitude = hourLongitude;
				prevDeclination = hourDeclination;
			}

			int sray;
			if (!hasSunrise && !hasSunset) {
				sray = altitudeEnd < 0 ? -1 : (altitudeEnd == 0 ? 0 : +1);
			}
			// setup format for break time
			dateFormat = new SimpleDateFormat("d M yyyy HH:mm z");

			// setup rising and setting dates
			if (hasSunrise) {
				// The string joins the GMT date read earlier with the computed hour and minute,
				// labelled GMT. The resulting Date is that clock time taken as GMT.
				sunriseDate = dateFormat.parse(day + " " + month + " " + year
						+ " " + (int) sunriseHour + ":" + (int) sunriseMinute
						+ " GMT");
			}
			if (hasSunset) {
				sunsetDate = dateFormat.parse(day + " " + month + " " + year
						+ " " + (int) sunsetHour + ":" + (int) sunsetMinute
						+ " GMT");
			}

		} catch (ParseException e) {
			// A parse failure prints the error and ends the whole process with status 1. The
			// constructor's caller never sees an exception.
			System.out.println("\nCannot parse date");
			System.out.println(e);
			System.exit(1);
		}
	}

	/**
	 * Returns null when no hour saw the height go from below zero to above zero, for example when
	 * the height keeps one sign for all 24 hours.
	 */
	public Date getSunrise() {
		if (hasSunrise) {
			return sunriseDate;
		}

		return null;
	}

	public Date getSunset() {

		// Follows the same rule for a crossing from above zero to below zero, and otherwise
		// returns null.
		if (hasSunset) {
			return sunsetDate;
		}

		return null;
	}

}
