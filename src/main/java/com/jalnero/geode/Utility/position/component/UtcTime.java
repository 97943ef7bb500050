package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

/** UTC time of the fix as the number hhmmss.ss from the message. */
public class UtcTime extends PositionComponent
{

	private float mUtcTime;

	public UtcTime(MessageSource source, float mUtcTime) {
		super(source, System.currentTimeMillis());
		this.mUtcTime = mUtcTime;
	} // public UtcTime(MessageSource source, float mUtcTime)

	public float getUtcTime() {
		return mUtcTime;
	} // public float getUtcTime()

} // public class UtcTime extends PositionComponent
