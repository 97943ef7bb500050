package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Vrms extends PositionComponent
{

	private float mVrms;

	public Vrms(MessageSource source, float mVrms) {
		super(source, System.currentTimeMillis());
		this.mVrms = mVrms;
	} // public Vrms(MessageSource source, float mVrms)

} // public class Vrms extends PositionComponent
