package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class Hrms extends PositionComponent
{

	private float mHrms;

	public Hrms(MessageSource source, double latRms, double lonRms) {
		super(source, System.currentTimeMillis());

		// Root mean square of the two horizontal axis values, as ThreeDimensionalRms does for
		// three: sqrt((lat² + lon²) / 2).
		mHrms = (float)Math.sqrt(((latRms * latRms) + (lonRms * lonRms)) / 2.0);
	} // public Hrms(MessageSource source, double latRms, double lonRms)

} // public class Hrms extends PositionComponent
