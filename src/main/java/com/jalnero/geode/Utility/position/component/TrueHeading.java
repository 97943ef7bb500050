package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class TrueHeading extends PositionComponent
{

	private float mTrueHeading;

	public TrueHeading(MessageSource source, float mTrueHeading) {
		super(source, System.currentTimeMillis());
		this.mTrueHeading = mTrueHeading;
	} // public TrueHeading(MessageSource source, float mTrueHeading)

	public float getTrueHeading() {
		return mTrueHeading;
	} // public float getTrueHeading()

} // public class TrueHeading extends PositionComponent
