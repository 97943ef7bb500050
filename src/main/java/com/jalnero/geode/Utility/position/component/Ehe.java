package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Ehe extends PositionComponent
{

	private float mEhe;

	public Ehe(MessageSource source, float mEhe) {
		super(source, System.currentTimeMillis());
		this.mEhe = mEhe;
	} // public Ehe(MessageSource source, float mEhe)

	public float getEhe() {
		return mEhe;
	} // public float getEhe()

} // public class Ehe extends PositionComponent
