/*
 * Validates input and hands the grid arithmetic to mil.nga.mgrs, converting degrees to and from
 * the radians its callers use. Each conversion stores its result in fields that are read
 * afterwards through getters. A getter is therefore meaningful only after a successful call of the
 * matching conversion; on an error the previous values stay.
 */
package com.brivorix.worldwind.geom.coords;

import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;

/**
 * Converts between MGRS and geodetic coordinates (radians), keeping the result of the last
 * conversion. The conversions return 0 on success and an error code otherwise; the work is done
 * by mil.nga.mgrs.
 */
public class MGRSCoordConverter {
	public static final long MGRS_NO_ERROR = 0;
	/**
	 * The error codes are bit flags, so several problems can be reported at once.
	 */
	public static final long MGRS_LAT_ERROR = 0x0001;
	public static final long MGRS_LON_ERROR = 0x0002;
	public static final long MGRS_STRING_ERROR = 0x0004;
	public static final long MGRS_PRECISION_ERROR = 0x0008;

	private static final int MAX_PRECISION = 5;

	private double latitude;
	private double longitude;
	private String MGRSString;

	public MGRSCoordConverter() {
	}

	/**
	 * Parses an MGRS string such as "33TWN1234567890" (spaces allowed): zone, band, 100 km square
	 * letters, then 0 to 5 digits each of easting and northing. On success the south-west corner
	 * of the square at that precision is available from getLatitude and getLongitude.
	 */
	public long convertMGRSToGeodetic(String MGRSString) {
		// Whitespace is removed and letters upper-cased, so "33t wn 123 456" is parsed as
		// "33TWN123456".
		String mgrs = MGRSString.replaceAll("\\s", "").toUpperCase(Locale.US);
		// A grid zone alone is not enough: the 100 km square letters are required.
		if (!mgrs.matches("\\d{1,2}[A-Z]{3}\\d*"))
			return MGRS_STRING_ERROR;

		try {
			// Any exception from the library while parsing or converting is reported as
			// MGRS_STRING_ERROR, leaving latitude and longitude untouched.
			Point point = MGRS.parse(mgrs).toPoint();
			latitude = Math.toRadians(point.getLatitude());
			longitude = Math.toRadians(point.getLongitude());
			return MGRS_NO_ERROR;
		} catch (Exception e) {
			return MGRS_STRING_ERROR;
		}
	}

	/**
	 * @return the latitude of the last MGRS conversion, in radians
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude of the last MGRS conversion, in radians
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Builds the MGRS string for a position given in radians. Precision is the number of digits of
	 * easting and northing, 0 (100 km square) to 5 (1 m). The polar areas (UPS) are not covered,
	 * so latitudes outside -80 to 84 degrees are errors.
	 */
	public long convertGeodeticToMGRS(double latitude, double longitude, int precision) {
		double lat = Math.toDegrees(latitude);
		double lon = Math.toDegrees(longitude);

		long error = MGRS_NO_ERROR;
		// All checks run before returning, so latitude 85 degrees with precision 6 returns 0x0009.
		if (lat < -80 || lat > 84)
			error |= MGRS_LAT_ERROR;
		if (lon < -180 || lon > 360)
			error |= MGRS_LON_ERROR;
		if (precision < 0 || precision > MAX_PRECISION)
			error |= MGRS_PRECISION_ERROR;
		if (error != MGRS_NO_ERROR)
			return error;

		// Longitudes from 180 up to 360 are folded into the usual range: 190 becomes -170.
		if (lon >= 180)
			lon -= 360;

		MGRS mgrs = MGRS.from(Point.point(lon, lat));
		// The zone is zero-padded to two digits, so zone 5 gives "05".
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "%02d%c%c%c",
				mgrs.getZone(), mgrs.getBand(), mgrs.getColumn(), mgrs.getRow()));
		// Digits are truncated, not rounded, as MGRS requires.
		if (precision > 0) {
			// Easting 1234 is padded to "01234" first, so precision 3 yields "012" and leading
			// zeros keep their place.
			sb.append(' ').append(String.format(Locale.US, "%05d", mgrs.getEasting()).substring(0, precision));
			sb.append(' ').append(String.format(Locale.US, "%05d", mgrs.getNorthing()).substring(0, precision));
		}
		this.MGRSString = sb.toString();
		return MGRS_NO_ERROR;
	}

	/**
	 * @return the last MGRS string built, e.g. "33TWN 12345 67890"
	 */
	public String getMGRSString() {
		return MGRSString;
	}
}
