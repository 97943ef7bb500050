package com.jalnero.geode.Utility.position.component;

import com.jalnero.geode.Utility.FixQualityEnum;
import com.jalnero.geode.Utility.position.MessageSource;

/** Fix quality, both mapped to the enum and as the raw number from the message. */
public class FixQuality extends PositionComponent
{

	private FixQualityEnum mFixQualityEnum;
	private int mFixQualityInt;

	public FixQuality(MessageSource source, FixQualityEnum mFixQualityEnum, int mFixQualityInt) {
		super(source, System.currentTimeMillis());
		this.mFixQualityEnum = mFixQualityEnum;
		this.mFixQualityInt = mFixQualityInt;
	} // public FixQuality(MessageSource source, FixQualityEnum mFixQualityEnum, int mFixQualityInt)

	public FixQualityEnum getFixQualityEnum() {
		return mFixQualityEnum;
	} // public FixQualityEnum getFixQualityEnum()

	public int getFixQualityInt() {
		return mFixQualityInt;
	} // public int getFixQualityInt()

} // public class FixQuality extends PositionComponent
