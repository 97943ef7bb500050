package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Eve extends PositionComponent
{

	private float mEve;

	public Eve(MessageSource source, float mEve) {
		super(source, System.currentTimeMillis());
		this.mEve = mEve;
	} // public Eve(MessageSource source, float mEve)

	public float getEve() {
		return mEve;
	} // public float getEve()

} // public class Eve extends PositionComponent
