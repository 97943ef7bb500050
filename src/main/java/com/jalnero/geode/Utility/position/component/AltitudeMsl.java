package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class AltitudeMsl extends PositionComponent
{

	private double mAltitudeMsl;

	public AltitudeMsl(MessageSource source, double mAltitudeMsl) {
		super(source, System.currentTimeMillis());
		this.mAltitudeMsl = mAltitudeMsl;
	} // public AltitudeMsl(MessageSource source, double mAltitudeMsl)

	public double getAltitudeMsl() {
		return mAltitudeMsl;
	} // public double getAltitudeMsl()

} // public class AltitudeMsl extends PositionComponent
