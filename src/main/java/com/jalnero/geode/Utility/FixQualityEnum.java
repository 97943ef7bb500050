package com.jalnero.geode.Utility;

/**
 * GGA fix quality indicator. toString is the constant name, as written to exported files.
 */
public enum FixQualityEnum {
    INVALID(0), GPS(1), DGPS(2), PPS(3), RTK(4), RTK_FLOAT(5), ESTIMATED(6), MANUAL(7), SIMULATION(8);

    private final int mValue;

    FixQualityEnum(int value) {
        mValue = value;
    }

    /** Unknown values give INVALID. */
    public static FixQualityEnum fromInt(int value) {
        for (FixQualityEnum quality : values()) {
            if (quality.mValue == value) {
                return quality;
            }
        }
        return INVALID;
    }
}
