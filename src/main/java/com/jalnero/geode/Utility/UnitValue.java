package com.jalnero.geode.Utility;

/**
 * Immutable value tagged with its unit. The unit may be null for a plain number, which converts
 * only to null.
 */
public final class UnitValue {
    private final double mValue;
    private final Unit mUnit;

    public UnitValue(double value, Unit unit) {
        mValue = value;
        mUnit = unit;
    }

    public UnitValue convertTo(Unit unit) {
        if (unit == mUnit) {
            return this;
        }
        if (unit == null || mUnit == null) {
            throw new IllegalArgumentException("Cannot convert " + mUnit + " to " + unit);
        }
        return new UnitValue(mUnit.convert(mValue, unit), unit);
    }

    public double toDouble() {
        return mValue;
    }
}
