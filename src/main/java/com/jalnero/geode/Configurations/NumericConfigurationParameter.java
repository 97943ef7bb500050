package com.jalnero.geode.Configurations;

import com.jalnero.geode.Utility.Unit;
import com.jalnero.geode.Utility.UnitHelper;
import com.jalnero.geode.Utility.UnitSystem;
import com.jalnero.geode.Utility.UnitValue;

/**
 * Integer parameter, optionally with a unit per unit system. The value is held together with the
 * unit it was set in, so a change of unit system between refresh and save cannot mis-scale it.
 * Without units the plain number is held and getUnitText returns "". The bounds only guide the
 * up/down buttons; values are not clamped.
 */
public class NumericConfigurationParameter extends ConfigurationParameter {
    private final int mDefaultValue;
    private volatile UnitValue mValue;
    private int mMinValue = Integer.MIN_VALUE;
    private int mMaxValue = Integer.MAX_VALUE;
    private Unit mImperialUnit;
    private Unit mMetricUnit;

    public NumericConfigurationParameter(ReceiverConfiguration owner, int defaultValue, String displayName, String description) {
        super(owner, displayName, description);
        mDefaultValue = defaultValue;
    }

    public int getMinValue() {
        return mMinValue;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public void setImperialUnit(Unit unit) {
        mImperialUnit = unit;
    }

    public void setMetricUnit(Unit unit) {
        mMetricUnit = unit;
    }

    /** The value in the active unit system's unit, rounded. */
    public int getValue() {
        Unit unit = getActiveUnit();
        UnitValue value = getUnitValue();
        return (int)Math.round(unit == null ? value.toDouble() : value.convertTo(unit).toDouble());
    }

    /** Sets a value given in the active unit system's unit. */
    public void setValue(int value) {
        mValue = new UnitValue(value, getActiveUnit());
    }

    public void setValue(UnitValue value) {
        mValue = value;
    }

    /** Never null: before any set it is the default value in the active unit. */
    public UnitValue getUnitValue() {
        UnitValue value = mValue;
        return value != null ? value : new UnitValue(mDefaultValue, getActiveUnit());
    }

    public String getUnitText(UnitSystem system) {
        Unit unit = getUnit(system);
        return unit == null ? "" : unit.getSymbol();
    }

    private Unit getUnit(UnitSystem system) {
        return system == UnitSystem.Metric ? mMetricUnit : mImperialUnit;
    }

    /** Null without units, in which case the unit system is not even looked up. */
    private Unit getActiveUnit() {
        if (mImperialUnit == null && mMetricUnit == null) {
            return null;
        }
        return getUnit(UnitHelper.getActiveUnitSystem());
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.NumericEntry;
    }
}
