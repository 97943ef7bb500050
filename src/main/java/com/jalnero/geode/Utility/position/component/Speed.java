package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

/** Speed over ground in knots. */
public class Speed extends PositionComponent
{

	private float mSpeed;

	public Speed(MessageSource source, float mSpeed) {
		super(source, System.currentTimeMillis());
		this.mSpeed = mSpeed;
	} // public Speed(MessageSource source, float mSpeed)

	public float getSpeed() {
		return mSpeed;
	} // public float getSpeed()

} // public class Speed extends PositionComponent
