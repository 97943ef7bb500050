package com.jalnero.geode.Utility.position;

import java.io.Serializable;
import java.util.Locale;

/**
 * A relatively more lightweight object for handling geode data
 * iff all you care about is the lat/lng data and the description
 * you made when you put down the pin.
 */
public class PositionSummary implements Serializable
{
	/**
	 * Key for passing an instance through an Android Bundle.
	 */
	public static String BUNDLE_KEY = "position_summary_key";

	private String mDescription;
	private double mLatitude;
	private double mLongitude;

	public PositionSummary(double latitude, double longitude, String description) {
		mLatitude = latitude;
		mLongitude = longitude;
		mDescription = description;
	} // public PositionSummary(double latitude, double longitude, String description)

	public double getLatitude() {
		return mLatitude;
	} // public double getLatitude()

	public double getLongitude() {
		return mLongitude;
	} // public double getLongitude()

	public String getDescription() {
		return mDescription;
	} // public String getDescription()

	/**
	 * Locale.US keeps '.' as the decimal separator on every device. Eight decimals, e.g.
	 * 45.12345678.
	 */
	public String getLatitudeString() {
		return String.format(Locale.US, "%.8f", mLatitude);
	} // public String getLatitudeString()

	public String getLongitudeString() {
		return String.format(Locale.US, "%.8f", mLongitude);
	} // public String getLongitudeString()

} // public class PositionSummary implements Serializable
