package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class DiffAge extends PositionComponent
{

	private double mDiffAge;

	public DiffAge(MessageSource source, double mDiffAge) {
		super(source, System.currentTimeMillis());
		this.mDiffAge = mDiffAge;
	} // public DiffAge(MessageSource source, double mDiffAge)

	public double getDiffAge() {
		return mDiffAge;
	} // public double getDiffAge()

} // public class DiffAge extends PositionComponent
