package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Hdop extends PositionComponent
{

	private float mHdop;

	public Hdop(MessageSource source, float mHdop) {
		super(source, System.currentTimeMillis());
		this.mHdop = mHdop;
	} // public Hdop(MessageSource source, float mHdop)

	public float getHdop() {
		return mHdop;
	} // public float getHdop()

} // public class Hdop extends PositionComponent
