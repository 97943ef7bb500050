package com.jalnero.geode.Utility;

import android.content.Context;

/**
 * Reads the unit system chosen in the app settings.
 */
public class UnitHelper {

    private UnitHelper() { }

    /** "metric" in key_pref_units of the "PREFERENCES" file gives Metric; anything else Imperial. */
    public static UnitSystem getActiveUnitSystem() {
        String units = LocalizationHelper.getContext().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                .getString(GeodeSettings.UNITS, GeodeSettings.getStringDefault(GeodeSettings.UNITS));
        return GeodeSettings.Units.METRIC.equals(units) ? UnitSystem.Metric : UnitSystem.Imperial;
    }
}
