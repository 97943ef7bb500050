package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class NumSatellites extends PositionComponent
{

	private int mNumSatellites;

	public NumSatellites(MessageSource source, int mNumSatellites) {
		super(source, System.currentTimeMillis());
		this.mNumSatellites = mNumSatellites;
	} // public NumSatellites(MessageSource source, int mNumSatellites)

	public int getNumSatellites() {
		return mNumSatellites;
	} // public int getNumSatellites()

} // public class NumSatellites extends PositionComponent
