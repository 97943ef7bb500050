package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Vdop extends PositionComponent
{

	private float mVdop;

	public Vdop(MessageSource source, float mVdop) {
		super(source, System.currentTimeMillis());
		this.mVdop = mVdop;
	} // public Vdop(MessageSource source, float mVdop)

	public float getVdop() {
		return mVdop;
	} // public float getVdop()

} // public class Vdop extends PositionComponent
