package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.position.MessageSource;

public class UndulationGeoSep extends PositionComponent
{

	private float mUndulationGeoSep;

	public UndulationGeoSep(MessageSource source, float mUndulationGeoSep) {
		super(source, System.currentTimeMillis());
		this.mUndulationGeoSep = mUndulationGeoSep;
	} // public UndulationGeoSep(MessageSource source, float mUndulationGeoSep)

	public float getUndulationGeoSep() {
		return mUndulationGeoSep;
	} // public float getUndulationGeoSep()

} // public class UndulationGeoSep extends PositionComponent
