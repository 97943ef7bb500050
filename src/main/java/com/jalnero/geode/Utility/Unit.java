package com.jalnero.geode.Utility;

/**
 * Units of measure, each with the factor to the SI unit of its quantity (m or m/s) and a display
 * symbol.
 */
public enum Unit {
    Meter(Quantity.Length, 1.0, "m"),
    Yard(Quantity.Length, 0.9144, "yd"),
    CentimetersPerSecond(Quantity.Speed, 0.01, "cm/s"),
    KilometersPerHour(Quantity.Speed, 1.0 / 3.6, "km/h"),
    MilesPerHour(Quantity.Speed, 0.44704, "mph");

    private enum Quantity { Length, Speed }

    private final Quantity mQuantity;
    private final double mFactor;
    private final String mSymbol;

    Unit(Quantity quantity, double factor, String symbol) {
        mQuantity = quantity;
        mFactor = factor;
        mSymbol = symbol;
    }

    public String getSymbol() {
        return mSymbol;
    }

    /** Converts a value in this unit to the given one; units of different quantities throw. */
    double convert(double value, Unit to) {
        if (mQuantity != to.mQuantity) {
            throw new IllegalArgumentException("Cannot convert " + this + " to " + to);
        }
        return value * mFactor / to.mFactor;
    }
}
