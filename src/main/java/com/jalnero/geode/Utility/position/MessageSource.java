package com.jalnero.geode.Utility.position;

/**
 * NMEA message a position component came from. A fresh component is only replaced by a source of
 * equal or higher priority: GGA wins HDOP over GSA, and the dedicated course/speed sentence VTG
 * wins speed and true heading over RMC. No other component is written by two sources.
 */
public enum MessageSource
{
	GGA(2), GST(1), RRE(1), VTG(2), RMC(1), GSA(1);

	private final int mPriority;

	MessageSource(int priority) {
		mPriority = priority;
	}

	public int priority() {
		return mPriority;
	}
}
