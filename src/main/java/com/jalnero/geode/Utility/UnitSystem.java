package com.jalnero.geode.Utility;

/**
 * Unit system chosen in the app settings (see UnitHelper).
 */
public enum UnitSystem {
    Imperial, Metric
}
