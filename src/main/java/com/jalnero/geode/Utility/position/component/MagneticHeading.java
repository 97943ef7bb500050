package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class MagneticHeading extends PositionComponent
{

	private float mMagneticHeading;

	public MagneticHeading(MessageSource source, float mMagneticHeading) {
		super(source, System.currentTimeMillis());
		this.mMagneticHeading = mMagneticHeading;
	} // public MagneticHeading(MessageSource source, float mMagneticHeading)

	public float getMagneticHeading() {
		return mMagneticHeading;
	} // public float getMagneticHeading()

} // public class MagneticHeading extends PositionComponent
