package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

/** Latitude and longitude in signed decimal degrees. */
public class Coordinates extends PositionComponent
{

	private double mLatitude;
	private double mLongitude;

	public Coordinates(MessageSource source, double mLatitude, double mLongitude) {
		super(source, System.currentTimeMillis());
		this.mLatitude = mLatitude;
		this.mLongitude = mLongitude;
	} // public Coordinates(MessageSource source, double mLatitude, double mLongitude)

	public double getLatitude() {
		return mLatitude;
	} // public double getLatitude()

	public double getLongitude() {
		return mLongitude;
	} // public double getLongitude()

} // public class Coordinates extends PositionComponent
