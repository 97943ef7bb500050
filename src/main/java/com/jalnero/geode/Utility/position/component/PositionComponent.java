package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

import java.io.Serializable;

/**
 * One value of a GeodePosition, with the message it came from and when it was received.
 * Serializable because GeodePosition travels in Bundles and fragment arguments.
 */
public abstract class PositionComponent implements Serializable
{

	private final MessageSource mSource;
	private final long mTimestamp;

	protected PositionComponent(MessageSource source, long timestampMillis) {
		mSource = source;
		mTimestamp = timestampMillis;
	} // protected PositionComponent(MessageSource source, long timestampMillis)

	/** True while less than maxAgeMillis have passed since the component was received. */
	public boolean isYounger(long maxAgeMillis) {
		return System.currentTimeMillis() - mTimestamp < maxAgeMillis;
	} // public boolean isYounger(long maxAgeMillis)

	public int getPriority() {
		return mSource.priority();
	} // public int getPriority()

} // public abstract class PositionComponent implements Serializable
