/*
 * Holds the latest position, fix quality, satellite count and correction types, and rewrites every
 * field of fragment_location_info from them in showValues. Unit, coordinate format and hemisphere
 * settings are reread from the "PREFERENCES" file on each redraw, so a change made elsewhere shows
 * up at the next setter call, onViewCreated or onResume. Lengths are kept in meters and converted
 * only for display. Any field without a current value ends up as "--" through setText.
 */
package com.jalnero.geode.MainScreens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.FixQualityEnum;
import com.jalnero.geode.Utility.GeodeFormatter;
import com.jalnero.geode.Utility.GeodeSettings;
import com.jalnero.geode.Utility.position.GeodePosition;

import java.util.Locale;

/**
 * A fragment that shows the current position and its quality. The setters only store the values,
 * and the view is redrawn when it exists, so they may be called before the view is created.
 */
public class LocationInfoFragment extends Fragment {

    /**
     * setText shows this for any null or empty text, so blank, cleared and stale fields all look
     * the same.
     */
    private static final String NO_VALUE = "--";
    /**
     * Used only when the units setting is not metric, e.g. an altitude of 10 m becomes 32.808
     * followed by the feet unit string.
     */
    private static final double FEET_PER_METER = 3.28084;

    private GeodePosition mPosition;
    /**
     * Empty means not known and is shown as "--"; clear resets this field and the one below to
     * empty.
     */
    private String mCorrectionType = "";
    private String mRequestedCorrectionType = "";
    private String mFixQuality = "";
    /**
     * Any negative value means no count, and showValues then prints "--".
     */
    private int mSatelliteCount = -1;
    /**
     * True when the count came from GSA (satellites used) and false when it came from GSV (in
     * view); it picks the string resource. The invalid setter and clear leave it alone, which does
     * not matter while the count is negative.
     */
    private boolean mSatellitesUsed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showValues();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the display preferences may have changed in PrefActivity
        showValues();
    }

    public void updateLocationInfo(GeodePosition position) {
        mPosition = position;
        showValues();
    }

    public void setCorrectionType(String correctionType) {
        mCorrectionType = correctionType;
        showValues();
    }

    public void setRequestedCorrectionType(String requestedCorrectionType) {
        mRequestedCorrectionType = requestedCorrectionType;
        showValues();
    }

    public void setFixQuality(FixQualityEnum fixQuality) {
        // name() gives the constant name, e.g. RTK_FLOAT, which is shown as it is.
        mFixQuality = fixQuality.name();
        showValues();
    }

    public void setInvalidFixQuality() {
        mFixQuality = "";
        showValues();
    }

    public void setGsaSatelliteCount(int count) {
        mSatelliteCount = count;
        mSatellitesUsed = true;
        showValues();
    }

    public void setGsvSatelliteCount(int count) {
        mSatelliteCount = count;
        mSatellitesUsed = false;
        showValues();
    }

    public void setInvalidSatelliteCount() {
        // mSatellitesUsed keeps its old value; the next count setter sets it again.
        mSatelliteCount = -1;
        showValues();
    }

    public void clear() {
        mPosition = null;
        mCorrectionType = "";
        mRequestedCorrectionType = "";
        mFixQuality = "";
        mSatelliteCount = -1;
        showValues();
    }

    /**
     * Writes every stored value to the view. Values older than GeodePosition.DEFAULT_MAX_AGE are
     * shown as "--".
     */
    private void showValues() {
        View view = getView();
        Context context = getContext();
        // Setters may run before onCreateView or after the fragment has left its context. In that
        // case only the fields change, and onViewCreated or onResume draws them later.
        if (view == null || context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // Any stored value other than METRIC selects feet.
        boolean metric = GeodeSettings.Units.METRIC.equals(prefs.getString(GeodeSettings.UNITS, GeodeSettings.Units.getDefault()));
        String format = prefs.getString(GeodeSettings.POSITION_FORMAT, GeodeFormatter.DECIMAL);
        boolean hemisphere = prefs.getBoolean(GeodeSettings.SHOW_HEMI, GeodeSettings.getBoolDefault(GeodeSettings.SHOW_HEMI));
        String unit = getString(metric ? R.string.location_info_unit_meters : R.string.location_info_unit_feet);
        double factor = metric ? 1 : FEET_PER_METER;

        // The same reference is used for every field in this pass.
        GeodePosition p = mPosition;
        // Every has... check gets this limit, so a value older than it is treated as absent and
        // shown as "--".
        long age = GeodePosition.DEFAULT_MAX_AGE;
        // Latitude and longitude share one check, so both are shown or both are blank.
        boolean hasPosition = p != null && p.hasCoordinates(age);
        setText(view, R.id.location_info_latitude, hasPosition ? GeodeFormatter.GetLatitudeString(p.getLatitude(), format, hemisphere) : "");
        setText(view, R.id.location_info_longitude, hasPosition ? GeodeFormatter.GetLongitudeString(p.getLongitude(), format, hemisphere) : "");
        setText(view, R.id.location_info_altitude, p != null && p.hasAltitudeMsl(age) ? length(p.getAltitudeMsl() * factor, unit) : "");
        setText(view, R.id.location_info_geoid_separation, p != null && p.hasUndulation(age) ? length(p.getUndulationGeoSep() * factor, unit) : "");
        setText(view, R.id.location_info_ehe, p != null && p.hasEhe(age) ? length(p.getEhe() * factor, unit) : "");
        setText(view, R.id.location_info_eve, p != null && p.hasEve(age) ? length(p.getEve() * factor, unit) : "");
        setText(view, R.id.location_info_3d_rms, p != null && p.has3DRms(age) ? length(p.get3DRms() * factor, unit) : "");
        // The DOP getters apply the age limit themselves; their string is shown as returned, and
        // null or empty becomes "--".
        setText(view, R.id.location_info_hdop, p != null ? p.getHdopString(age) : "");
        setText(view, R.id.location_info_vdop, p != null ? p.getVdopString(age) : "");
        setText(view, R.id.location_info_pdop, p != null ? p.getPdopString(age) : "");
        setText(view, R.id.location_info_speed, p != null && p.hasSpeed(age) ? getString(R.string.location_info_speed_value, p.getSpeedString(age)) : "");
        setText(view, R.id.location_info_heading, p != null && p.hasTrueHeading(age) ? p.getTrueHeadingString(age) + "\u00b0" : "");
        setText(view, R.id.location_info_utc_time, p != null && p.hasUtcTime(age) ? p.getTimeString() : "");
        // One decimal place, then the station id. trim drops the trailing space when the id is
        // empty, e.g. 2.04 with id "" gives "2.0 s".
        setText(view, R.id.location_info_diff_age, p != null && p.hasDiffAge(age)
                ? String.format(Locale.US, "%.1f s %s", p.getDiffAge(), p.getDiffId()).trim() : "");
        setText(view, R.id.location_info_fix, mFixQuality);
        setText(view, R.id.location_info_satellites, mSatelliteCount < 0 ? "" : getString(mSatellitesUsed
                ? R.string.location_info_satellites_used : R.string.location_info_satellites_in_view, mSatelliteCount));
        setText(view, R.id.location_info_correction, mCorrectionType);
        setText(view, R.id.location_info_requested_correction, mRequestedCorrectionType);
    }

    /**
     * Always three decimals with a dot separator, e.g. 12.3456 gives "12.346", then a space and
     * the unit.
     */
    private static String length(double value, String unit) {
        return String.format(Locale.US, "%.3f %s", value, unit);
    }

    /**
     * The cast requires each id passed in to be a TextView in this layout.
     */
    private static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text == null || text.isEmpty() ? NO_VALUE : text);
    }
}
