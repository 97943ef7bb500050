package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Rms extends PositionComponent
{

	private float mRms;

	public Rms(MessageSource source, float mRms) {
		super(source, System.currentTimeMillis());
		this.mRms = mRms;
	} // public Rms(MessageSource source, float mRms)

	public float getRms() {
		return mRms;
	} // public float getRms()

} // public class Rms extends PositionComponent
