package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class ThreeDimensionalRms extends PositionComponent
{

	private float m3Drms;

	public ThreeDimensionalRms(MessageSource source, float m3Drms) {
		super(source, System.currentTimeMillis());
		this.m3Drms = m3Drms;
	} // public ThreeDimensionalRms(MessageSource source, float m3Drms)

	public ThreeDimensionalRms(MessageSource source, double latRms, double lonRms, float altRms) {
		super(source, System.currentTimeMillis());

		// Root mean square of the three axis values: sqrt((lat² + lon² + alt²) / 3). For 1, 2, 2
		// this is sqrt(9 / 3) ≈ 1.732. altRms is squared in float before widening.
		double rawTdrms = (latRms * latRms) + (lonRms * lonRms) + (double)(altRms * altRms);
		rawTdrms *= 1.0f / 3.0f;

		m3Drms = (float)Math.sqrt(rawTdrms);
	} // public ThreeDimensionalRms(MessageSource source, double latRms, double lonRms, float altRms)

	public float get3Drms() {
		return m3Drms;
	} // public float get3Drms()

} // public class ThreeDimensionalRms extends PositionComponent
