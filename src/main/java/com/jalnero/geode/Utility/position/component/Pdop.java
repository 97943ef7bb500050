package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Pdop extends PositionComponent
{

	private float mPdop;

	public Pdop(MessageSource source, float mPdop) {
		super(source, System.currentTimeMillis());
		this.mPdop = mPdop;
	} // public Pdop(MessageSource source, float mPdop)

	public float getPdop() {
		return mPdop;
	} // public float getPdop()

} // public class Pdop extends PositionComponent
