package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class DiffId extends PositionComponent
{

	private String mDiffId;

	public DiffId(MessageSource source, String mDiffId) {
		super(source, System.currentTimeMillis());
		this.mDiffId = mDiffId;
	} // public DiffId(MessageSource source, String mDiffId)

	public String getDiffId() {
		return mDiffId;
	} // public String getDiffId()

} // public class DiffId extends PositionComponent
