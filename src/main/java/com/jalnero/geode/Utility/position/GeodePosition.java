package com.jalnero.geode.Utility.position;

import android.util.Log;

import com.jalnero.geode.Utility.FixQualityEnum;
import com.jalnero.geode.Utility.position.component.AltitudeMsl;
import com.jalnero.geode.Utility.position.component.Coordinates;
import com.jalnero.geode.Utility.position.component.DiffAge;
import com.jalnero.geode.Utility.position.component.DiffId;
import com.jalnero.geode.Utility.position.component.Ehe;
import com.jalnero.geode.Utility.position.component.Eve;
import com.jalnero.geode.Utility.position.component.FixQuality;
import com.jalnero.geode.Utility.position.component.Hdop;
import com.jalnero.geode.Utility.position.component.Hrms;
import com.jalnero.geode.Utility.position.component.MagneticHeading;
import com.jalnero.geode.Utility.position.component.NumSatellites;
import com.jalnero.geode.Utility.position.component.Pdop;
import com.jalnero.geode.Utility.position.component.PositionComponent;
import com.jalnero.geode.Utility.position.component.Rms;
import com.jalnero.geode.Utility.position.component.Speed;
import com.jalnero.geode.Utility.position.component.ThreeDimensionalRms;
import com.jalnero.geode.Utility.position.component.TrueHeading;
import com.jalnero.geode.Utility.position.component.UndulationGeoSep;
import com.jalnero.geode.Utility.position.component.UtcTime;
import com.jalnero.geode.Utility.position.component.Vdop;
import com.jalnero.geode.Utility.position.component.Vrms;
import com.jalnero.geode.messages.GgaMessage;
import com.jalnero.geode.messages.GsaMessage;
import com.jalnero.geode.messages.GstMessage;
import com.jalnero.geode.messages.RmcMessage;
import com.jalnero.geode.messages.RreMessage;
import com.jalnero.geode.messages.VtgMessage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class that builds a position by synthesizing together information from various NMEA messages, the {@link GgaMessage},
 * {@link RmcMessage}, {@link GstMessage}, {@link RreMessage}, {@link VtgMessage} and {@link GsaMessage} messages.
 * Thread safety is not a priority for this class. It just accumulates information into an object that may be used by
 * activities to recover coordinates, associated time, and/or orientation, etc.
 *
 * Each component keeps the message source it came from; a component that is still younger than the maximum age can
 * only be replaced by data from a source of equal or higher priority.
 */
public class GeodePosition implements Serializable
{
    /**
     * Calendar.getInstance starts at construction time. After that it holds the system clock time
     * of the last updateFromMessage or getDateString call, never a time read from a message. The
     * date and time strings fall back to it.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Only canReplace reads this value. The has*(long) and get*String(long) overloads check
     * freshness against the age the caller passes, not this one.
     */
    private long mMaxAge;
    private FixQuality mFixQuality;
    private Coordinates mCoordinates;
    private AltitudeMsl mAltitudeMsl;
    private Hdop mHdop;
    private NumSatellites mNumSatellites;
    private Vdop mVdop;
    private Pdop mPdop;
    private UndulationGeoSep mUndulationGeoSep;
    private Ehe mEhe;
    private Eve mEve;
    private ThreeDimensionalRms m3Drms;
    private Hrms mHrms;
    private Vrms mVrms;
    private Rms mRms;
    private TrueHeading mTrueHeading;
    private MagneticHeading mMagneticHeading;
    private Speed mSpeedKnots;
    private DiffId mDiffId;
    private DiffAge mDiffAge;
    private UtcTime mUtcTime;

    /** Constant used to store this position in a bundle */
    public static final String BUNDLE_KEY = "geode_position_key";

    /** Default maximum age for position components, in milliseconds. */
    public static final long DEFAULT_MAX_AGE = 2000L;

    /** Value to return when there is no string to send back */
    public static final String EMPTY_STRING = "";

    /** Simple constructor that assumes the default maximum age of position components. */
    public GeodePosition()
    {
        // The formatters set UTC on themselves. This zone only matters where mCalendar's fields
        // are read directly.
        mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        mMaxAge = DEFAULT_MAX_AGE;
    }

    /**
     * Constructor that sets a maximum age for position components. Once we go past this age, we can start replacing
     * elements in this object. In the meantime, only messages of equal or higher priority can replace them.
     * @param maxAge Age in milliseconds
     */
    public GeodePosition(long maxAge)
    {
        mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        mMaxAge = maxAge;
    }

    /**
     * On via-message update, if the item is null or too old, or the priority from this update is greater or equal to
     * that already contained in it
     * @param component Position component
     * @param source Message source
     * @return true if the given update source should replace the component.
     */
    private boolean canReplace(PositionComponent component, MessageSource source)
    {
        // A component is replaced in three cases: it was never set, it is older than mMaxAge, or
        // the new source's priority is at least the stored one. Because equal priority passes, a
        // source can refresh its own values on every message. A higher-priority value only locks
        // out weaker sources until it ages past mMaxAge.
        return (component == null || !component.isYounger(mMaxAge) || source.priority() >= component.getPriority());
    }

    /**
     * Set the coordinates (easier than updating from a GGA message)
     * @param coords Coordinates
     */
    public void setCoordinates(Coordinates coords)
    {
        // This skips canReplace, so it ignores priority and age and overwrites even a fresh GGA
        // fix. Passing null clears the coordinates, and hasCoordinates then returns false.
        mCoordinates = coords;
    }

    /**
     * Returns the maximum age components for this position to be retained. Components that have been updated within
     * this time window will be maintained, and will not be replaced by a message of lower priority. If you update
     * from a message of higher-or-equal priority, then it will automatically be updated.
     *
     * @return Maximum age of components in this position.
     */
    public long getMaxAge()
    {
        return mMaxAge;
    }

    /**
     * Sets the maximum age of elements before we can start replacing data. This does not check anything, it just sets
     * the value. It can be set to something less than the current value, in which case elements that were too old
     * may become too new, and may not be replaceable by data from lower-priority sources.
     *
     * @param maxAge Age in milliseconds
     */
    public void setMaxAge(long maxAge)
    {
        // The new age takes effect at the next canReplace call. Components already stored are not
        // re-evaluated.
        mMaxAge = maxAge;
    }

    /** Update the date/time value so store the current time */
    private void updateCalendar()
    {
        // This is the device clock, not GNSS time. It stamps when data arrived, not when the fix
        // was computed.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
    }

    /** Returns true if we have a VDOP value */
    public boolean hasVdop()
    {
        // There is no age check here: a value set long ago and never refreshed still counts.
        return mVdop != null;
    }

    /** Returns true if we have a VDOP value */
    public boolean hasVdop(long maxAge)
    {
        // Every has*(long) overload follows this pattern. A value must be non-null and younger
        // than the caller's maxAge, whatever mMaxAge is.
        return mVdop != null && mVdop.isYounger(maxAge);
    }

    /** Returns true if we have a PDOP value */
    public boolean hasPdop()
    {
        return mPdop != null;
    }

    /** Returns true if we have a PDOP value */
    public boolean hasPdop(long maxAge)
    {
        return mPdop != null && mPdop.isYounger(maxAge);
    }

    /** Returns true if we have a horiz. error value */
    public boolean hasEhe()
    {
        return mEhe != null;
    }

    /** Returns true if we have a horiz. error value */
    public boolean hasEhe(long maxAge)
    {
        return mEhe != null && mEhe.isYounger(maxAge);
    }

    /** Returns true if we have a vert. error value */
    public boolean hasEve()
    {
        return mEve != null;
    }

    /** Returns true if we have a 3d root-mean-squared error value */
    public boolean has3DRms()
    {
        return m3Drms != null;
    }

    /** Returns true if we have a 3d root-mean-squared error value */
    public boolean has3DRms(long maxAge)
    {
        return m3Drms != null && m3Drms.isYounger(maxAge);
    }

    /** Returns true if we have a vert. error value */
    public boolean hasEve(long maxAge)
    {
        return mEve != null && mEve.isYounger(maxAge);
    }

    /** Returns true if we have a magnetic heading value */
    public boolean hasMagneticHeading()
    {
        return mMagneticHeading != null;
    }

    /** Returns true if we have a magnetic heading value */
    public boolean hasMagneticHeading(long maxAge)
    {
        return mMagneticHeading != null && mMagneticHeading.isYounger(maxAge);
    }

    /** Returns true if we have a speed value */
    public boolean hasSpeed()
    {
        return mSpeedKnots != null;
    }

    /** Returns true if we have a speed value */
    public boolean hasSpeed(long maxAge)
    {
        return mSpeedKnots != null && mSpeedKnots.isYounger(maxAge);
    }

    /** Returns true if we have a true heading value */
    public boolean hasTrueHeading()
    {
        return mTrueHeading != null;
    }

    /** Returns true if we have a true heading value */
    public boolean hasTrueHeading(long maxAge)
    {
        return mTrueHeading != null && mTrueHeading.isYounger(maxAge);
    }

    /** Returns true if we have a diff age value */
    public boolean hasDiffAge()
    {
        return mDiffAge != null;
    }

    /** Returns true if we have a diff age value */
    public boolean hasDiffAge(long maxAge)
    {
        return mDiffAge != null && mDiffAge.isYounger(maxAge);
    }

    /** Returns true if we have a diff id value */
    public boolean hasDiffId()
    {
        return mDiffId != null;
    }

    /** Returns true if we have a diff id value */
    public boolean hasDiffId(long maxAge)
    {
        return mDiffId != null && mDiffId.isYounger(maxAge);
    }

    /** Returns true if we have a number of satellites value */
    public boolean hasNumSatellites()
    {
        return mNumSatellites != null;
    }

    /** Returns true if we have a number of satellites value */
    public boolean hasNumSatellites(long maxAge)
    {
        return mNumSatellites != null && mNumSatellites.isYounger(maxAge);
    }

    /** Returns true if we have coordinates */
    public boolean hasCoordinates()
    {
        return mCoordinates != null;
    }

    /** Returns true if we have coordinates */
    public boolean hasCoordinates(long maxAge)
    {
        return mCoordinates != null && mCoordinates.isYounger(maxAge);
    }

    /** Returns true if we have an altitude wrt MSL value */
    public boolean hasAltitudeMsl()
    {
        return mAltitudeMsl != null;
    }

    /** Returns true if we have an altitude wrt MSL value */
    public boolean hasAltitudeMsl(long maxAge)
    {
        return mAltitudeMsl != null && mAltitudeMsl.isYounger(maxAge);
    }

    /** Returns true if we have a fix quality value */
    public boolean hasFixQuality()
    {
        return mFixQuality != null;
    }

    /** Returns true if we have a fix quality value */
    public boolean hasFixQuality(long maxAge)
    {
        return mFixQuality != null && mFixQuality.isYounger(maxAge);
    }

    /** Returns true if we have a horiz. dop value */
    public boolean hasHdop()
    {
        return mHdop != null;
    }

    /** Returns true if we have a horiz. dop value */
    public boolean hasHdop(long maxAge)
    {
        return mHdop != null && mHdop.isYounger(maxAge);
    }

    /** Returns true if we have a undulation value */
    public boolean hasUndulation()
    {
        return mUndulationGeoSep != null;
    }

    /** Returns true if we have a undulation value */
    public boolean hasUndulation(long maxAge)
    {
        return mUndulationGeoSep != null && mUndulationGeoSep.isYounger(maxAge);
    }

    /** Returns true if we have a UTC time value */
    public boolean hasUtcTime()
    {
        return mUtcTime != null;
    }

    /** Returns true if we have a UTC time value */
    public boolean hasUtcTime(long maxAge)
    {
        return mUtcTime != null && mUtcTime.isYounger(maxAge);
    }

    /** Returns the horizontal error, or NaN if we don't have any */
    public float getEhe()
    {
        // NaN means no value. Since NaN compares false with everything, test with hasEhe or
        // Float.isNaN rather than ==.
        return (mEhe == null) ? Float.NaN : mEhe.getEhe();
    }

    /** Returns the vertical error, or NaN if we don't have any */
    public float getEve()
    {
        return (mEve == null) ? Float.NaN : mEve.getEve();
    }

    /** Returns the position dilution of precision, or NaN if we don't have any */
    public float getPdop()
    {
        return (mPdop == null) ? Float.NaN: mPdop.getPdop();
    }

    /** Returns the true heading value in degrees, or -1 if we don't have any */
    public float getTrueHeading()
    {
        // -1 means no heading. Check hasTrueHeading rather than comparing against -1.
        return (mTrueHeading == null) ? -1 : mTrueHeading.getTrueHeading();
    }

    /** Returns the magnetic heading value in degrees, or -1 if we don't have any */
    public float getMagneticHeading()
    {
        return (mMagneticHeading == null) ? -1 : mMagneticHeading.getMagneticHeading();
    }

    /** Returns the 3D-root-mean-squared error, or NaN if we don't have any data. */
    public float get3DRms()
    {
        return (m3Drms == null) ? Float.NaN : m3Drms.get3Drms();
    }

    /** Returns the vertical dilution of precision, or NaN if we don't have any data */
    public float getVdop()
    {
        return (mVdop == null) ? Float.NaN: mVdop.getVdop();
    }

    /** Return speed in knots, or NaN if we don't have any */
    public float getSpeedKnots()
    {
        return (mSpeedKnots == null) ? Float.NaN: mSpeedKnots.getSpeed();
    }

    /** Return the fix quality enum, or INVALID it we don't have any */
    public FixQualityEnum getFixQuality()
    {
        // INVALID is returned both when no fix quality was received and when the receiver reported
        // an invalid fix. Use hasFixQuality to tell them apart.
        return (mFixQuality == null) ? FixQualityEnum.INVALID : mFixQuality.getFixQualityEnum();
    }

    /** Return the number of satellites producing the fix, or -1 it we don't have any */
    public int getNumSatellites()
    {
        // -1 means no satellite count. This keeps it apart from a real count of zero.
        return (mNumSatellites == null) ? -1:mNumSatellites.getNumSatellites();
    }

    /** Return the latitude in degrees or a NaN if none exists */
    public double getLatitude()
    {
        return (mCoordinates == null) ? Double.NaN : mCoordinates.getLatitude();
    }

    /** Return the longitude in degrees or a NaN if none exists */
    public double getLongitude()
    {
        return (mCoordinates == null) ? Double.NaN : mCoordinates.getLongitude();
    }

    /** Return the altitude wrt/ msl in meters, or a NaN if none exists */
    public double getAltitudeMsl()
    {
        return (mAltitudeMsl == null) ? Double.NaN : mAltitudeMsl.getAltitudeMsl();
    }

    /** Return the horizontal dilution of position, or a NaN if none exists */
    public float getHdop()
    {
        return (mHdop == null) ? Float.NaN : mHdop.getHdop();
    }

    /** Return the fix quality as an integer, or -1 if none exists */
    public int getFixQualityInt()
    {
        return (mFixQuality == null) ? -1 : mFixQuality.getFixQualityInt();
    }

    /** Returns the time of position from the GGA message, or NaN if none exists */
    public float getUtcTime()
    {
        return (mUtcTime == null) ? Float.NaN : mUtcTime.getUtcTime();
    }

    /** Returns the geoid-to-WGS84 ellipsoid separation */
    public float getUndulationGeoSep()
    {
        return (mUndulationGeoSep == null) ? Float.NaN : mUndulationGeoSep.getUndulationGeoSep();
    }

    /** Returns the differential reference station id, or an empty string if we don't have one */
    public String getDiffId()
    {
        // This is the same empty string as EMPTY_STRING.
        return (mDiffId == null) ? "" : mDiffId.getDiffId();
    }

    /** Returns the age of differential corrections, or NaN if none exists */
    public double getDiffAge()
    {
        return (mDiffAge == null) ? Double.NaN : mDiffAge.getDiffAge();
    }

    /** Gets speed as the formatted string in knots, returning an empty string if none exists */
    public String getSpeedString()
    {
        // Locale.US makes the decimal separator '.' on every device locale, so the output stays
        // machine-parsable. For example, 3.14159 knots becomes "3.142".
        return hasSpeed() ? String.format(Locale.US, "%.3f", mSpeedKnots.getSpeed()):EMPTY_STRING;
    }

    /** Get speed using a particular timeout */
    public String getSpeedString(long maxAge)
    {
        return hasSpeed(maxAge) ? String.format(Locale.US, "%.3f", mSpeedKnots.getSpeed()):EMPTY_STRING;
    }

    /** Get altitude as a formated string in meters, returning an empty string if none exists */
    public String getAltitudeString()
    {
        return hasAltitudeMsl() ? String.format(Locale.US, "%.3f", mAltitudeMsl.getAltitudeMsl()):EMPTY_STRING;
    }

    /** Get altitude using a particular timeout */
    public String getAltitudeString(long maxAge)
    {
        return hasAltitudeMsl(maxAge) ? String.format(Locale.US, "%.3f", mAltitudeMsl.getAltitudeMsl()):EMPTY_STRING;
    }

    /** Get longitude as a formatted string in degrees, returning an empty string if none exists */
    public String getLongitudeString()
    {
        // Eight decimals keeps sub-millimetre resolution in degrees. For example, -122.4194155
        // becomes "-122.41941550".
        return hasCoordinates() ? String.format(Locale.US, "%.8f", mCoordinates.getLongitude()):EMPTY_STRING;
    }

    /** Get longitude using a particular timeout */
    public String getLongitudeString(long maxAge)
    {
        return hasCoordinates(maxAge) ? String.format(Locale.US, "%.8f", mCoordinates.getLongitude()):EMPTY_STRING;
    }

    /** Get latitude as a formatted string in degrees, returning an empty string if none exists */
    public String getLatitudeString()
    {
        return hasCoordinates() ? String.format(Locale.US, "%.8f", mCoordinates.getLatitude()):EMPTY_STRING;
    }

    /** Get latitude using a particular timeout */
    public String getLatitudeString(long maxAge)
    {
        return hasCoordinates(maxAge) ? String.format(Locale.US, "%.8f", mCoordinates.getLatitude()):EMPTY_STRING;
    }

    /** Get magnetic heading as a formatted string in degrees east of magnetic north, returning an empty string if none
     * exists */
    public String getMagneticHeadingString()
    {
        return hasMagneticHeading() ? String.format(Locale.US, "%.3f", mMagneticHeading.getMagneticHeading()):EMPTY_STRING;
    }

    /** Get magnetic heading using a particular timeout */
    public String getMagneticHeadingString(long maxAge)
    {
        return hasMagneticHeading(maxAge) ? String.format(Locale.US, "%.3f", mMagneticHeading.getMagneticHeading()):EMPTY_STRING;
    }

    /** Get true heading as a formatted string in degrees east of true north, returning an empty string if none exists */
    public String getTrueHeadingString()
    {
        return hasTrueHeading() ? String.format(Locale.US, "%.3f", mTrueHeading.getTrueHeading()):EMPTY_STRING;
    }

    /** Get true heading using a particular timeout */
    public String getTrueHeadingString(long maxAge)
    {
        return hasTrueHeading(maxAge) ? String.format(Locale.US, "%.3f", mTrueHeading.getTrueHeading()):EMPTY_STRING;
    }

    /** Get the 3D root-mean-squared error as a formatted string, returning an empty string if none exists */
    public String get3DRmsString()
    {
        return has3DRms() ? String.format(Locale.US, "%.3f", m3Drms.get3Drms()):EMPTY_STRING;
    }

    /** Get the 3D root-mean-squared error using a particular timeout */
    public String get3DRmsString(long maxAge)
    {
        return has3DRms(maxAge) ? String.format(Locale.US, "%.3f", m3Drms.get3Drms()): EMPTY_STRING;
    }

    /** Gets the vertical dilution in position, returning an empty string if none is available */
    public String getVdopString()
    {
        return hasVdop() ? String.format(Locale.US, "%.3f", mVdop.getVdop()):EMPTY_STRING;
    }

    /** Gets the vertical dilution in position using a specific timeout */
    public String getVdopString(long maxAge)
    {
        return hasVdop(maxAge) ? String.format(Locale.US, "%.3f", mVdop.getVdop()):EMPTY_STRING;
    }

    /** Gets the positional dilution in position, returning an empty string if none is available */
    public String getPdopString()
    {
        return hasPdop() ? String.format(Locale.US, "%.3f", mPdop.getPdop()): EMPTY_STRING;
    }

    /** Gets the positional dilution in position with a specific timeout */
    public String getPdopString(long maxAge)
    {
        return hasPdop(maxAge) ? String.format(Locale.US, "%.3f", mPdop.getPdop()): EMPTY_STRING;
    }

    /** Gets the horizontal error estimate, returning an empty string if none exists */
    public String getEheString()
    {
        return hasEhe() ? String.format(Locale.US,"%.3f", mEhe.getEhe()):EMPTY_STRING;
    }

    /** Gets the horizontal error estimate with a specific timeout */
    public String getEheString(long maxAge)
    {
        return hasEhe(maxAge) ? String.format(Locale.US, "%.3f", mEhe.getEhe()):EMPTY_STRING;
    }

    /** Gets the horizontal dilution of position, returning an empty string if none exists */
    public String getHdopString()
    {
        return hasHdop() ? String.format(Locale.US, "%.3f", mHdop.getHdop()): EMPTY_STRING;
    }

    /** Gets the horizontal dilution of position with a particular timeout */
    public String getHdopString(long maxAge)
    {
        return hasHdop(maxAge) ? String.format(Locale.US, "%.3f", mHdop.getHdop()): EMPTY_STRING;
    }

    /** Gets the fix quality integer value, returning an empty string if none exists */
    public String getFixQualityIntString()
    {
        // %d prints the raw integer from the message. It is not mapped through FixQualityEnum.
        return hasFixQuality() ? String.format(Locale.US, "%d", mFixQuality.getFixQualityInt()):EMPTY_STRING;
    }

    /** Gets the fix quality integer value, with a particular timeout */
    public String getFixQualityIntString(long maxAge)
    {
        return hasFixQuality(maxAge) ? String.format(Locale.US, "%d", mFixQuality.getFixQualityInt()): EMPTY_STRING;
    }

    /** Gets a string version of the fix quality enum, or an empty string if none exists. */
    public String getFixQualityString()
    {
        // An INVALID fix yields an empty string, exactly as if no fix quality were stored.
        return (hasFixQuality() && mFixQuality.getFixQualityEnum() != FixQualityEnum.INVALID)
                ? mFixQuality.getFixQualityEnum().toString() : EMPTY_STRING;
    }

    /** Gets a string version of the fix quality enums, with a particular time out. */
    public String getFixQualityString(long maxAge)
    {
        return (hasFixQuality(maxAge) && mFixQuality.getFixQualityEnum() != FixQualityEnum.INVALID)
                ? mFixQuality.getFixQualityEnum().toString() : EMPTY_STRING;
    }

    /** Gets a string version of the number of satellites used to calculate position, or an empty string if none exists. */
    public String getNumSatellitesString()
    {
        return hasNumSatellites() ? String.format(Locale.US, "%d", mNumSatellites.getNumSatellites()): EMPTY_STRING;
    }

    /** Gets a string version of the number of satellites used to calculate position, using a specific time out. */
    public String getNumSatellitesString(long maxAge)
    {
        return hasNumSatellites(maxAge) ? String.format(Locale.US, "%d", mNumSatellites.getNumSatellites()): EMPTY_STRING;
    }

    /** Gets the geoid-to-ellipsoid separation, returning an empty string if none exists */
    public String getUndulationGeoSepString()
    {
        return hasUndulation() ? String.format(Locale.US,"%.3f", mUndulationGeoSep.getUndulationGeoSep()): EMPTY_STRING;
    }

    /** Gets the geoid-to-ellipsoid separation with a particular timeout */
    public String getUndulationGeoSepString(long maxAge)
    {
        return hasUndulation(maxAge) ? String.format(Locale.US, "%.3f", mUndulationGeoSep.getUndulationGeoSep()): EMPTY_STRING;
    }

    /** Returns a string representation of the current UTC date */
    public String getDateString()
    {
        if (mCalendar == null)
        {
            return EMPTY_STRING;
        }

        mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This overwrites mCalendar with the current system time. The result is therefore always
        // today's UTC date, never a date from a message. It also moves the fallback time that
        // getTimeString later uses.
        updateCalendar();
        return formatter.format(mCalendar.getTime());
    }

    /** Returns a string representation of the time, from the UTC time if we have one, otherwise from the calendar */
    public String getTimeString()
    {
        // msgFormat reads the hhmmss.ss form stored in UtcTime. SS takes the two hundredths digits
        // as a count that formatter's SS prints back unchanged, so the result is H:mm:ss.ss.
        SimpleDateFormat msgFormat = new SimpleDateFormat("HHmmss.SS", Locale.US);
        msgFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss.SS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With no UTC time stored, this falls back to the calendar. That is the time of the last
        // update, the last getDateString call, or construction, not a fix time.
        if (!hasUtcTime())
        {
            return formatter.format(mCalendar.getTime());
        }
        else
        {
            String timeString;
            try
            {
                // The float's own decimal form, zero-padded to hhmmss.ss first. For example,
                // 123519.0f gives "123519.00", 141523.4f gives "141523.40" and 93015.5f gives
                // "093015.50", which prints "9:30:15.50".
                Date parsedTime = msgFormat.parse(String.format(Locale.US, "%09.2f", new BigDecimal(Float.toString(getUtcTime()))));
                // getTime() yields epoch milliseconds here. DateFormat.format accepts a Number as
                // milliseconds, so the example above prints "12:35:19.00".
                timeString = formatter.format(parsedTime.getTime());
            }
            catch (ParseException ex)
            {
                Log.e(GeodePosition.class.toString(), "UTC time parse exception, Parse Pattern: " + msgFormat.toPattern());
                // On a parse failure the method still returns a time, from the calendar. Callers
                // cannot tell from the string that it is not the message time.
                timeString = formatter.format(mCalendar.getTime());
            }
            return timeString;
        }
    }

    //
    // Update Functions
    //

    /**
     * Update from a GGA message. This will update the following quantities:
     * - latitude / longitude
     * - altitude MSL
     * - Fix quality
     * - satellites used in fix
     * - hdop
     * - age of differential corrections
     * - differential reference station id
     * - undulation between the geoid and the WGS84 ellipsoid
     * - utc time
     * @param msg GGA message
     */
    public void updateFromMessage(GgaMessage msg)
    {
        // Each field is checked on its own. A GGA message missing a field leaves the older value
        // in place, so one position can mix values from different messages and times. The calendar
        // is stamped at the end even if nothing was replaced.
        MessageSource source = MessageSource.GGA;

        // Update coordinates
        if (canReplace(mCoordinates, source) && msg.hasLatitude() && msg.hasLongitude())
        {
            mCoordinates = new Coordinates(source, msg.getLatitude(), msg.getLongitude());
        }

        // Update altitude
        if (canReplace(mAltitudeMsl, source) && msg.hasAltitude())
        {
            mAltitudeMsl = new AltitudeMsl(source, msg.getAltitude());
        }

        // Update Hdop
        if (canReplace(mHdop, source) && msg.hasHdop())
        {
            // GSA also writes mHdop. Which value wins depends on the priorities of the two sources
            // and the age of the stored value.
            mHdop = new Hdop(source, msg.getHdop());
        }

        // Update number of satellites
        if (canReplace(mNumSatellites, source) && msg.hasNumSatellites())
        {
            mNumSatellites = new NumSatellites(source, msg.getNumSatellites());
        }

        // Update Undulation (WGS84 height - height relative MSL)
        if (canReplace(mUndulationGeoSep, source) && msg.hasGeoSep())
        {
            mUndulationGeoSep = new UndulationGeoSep(source, msg.getGeoSep());
        }

        // Update our fix quality
        if (canReplace(mFixQuality, source) && msg.hasFixQuality())
        {
            // Both the enum and the raw integer are stored together. That way getFixQuality and
            // getFixQualityInt always describe the same message.
            mFixQuality = new FixQuality(source, msg.getFixQuality(), msg.getFixQualityInt());
        }

        // Update age of differential corrections
        if (canReplace(mDiffAge, source) && msg.hasDiffAge())
        {
            mDiffAge = new DiffAge(source, msg.getDiffAge());
        }

        // Update id of reference station
        if (canReplace(mDiffId, source) && msg.hasDiffId())
        {
            mDiffId = new DiffId(source, msg.getDiffId());
        }

        // Update UTC time
        if (canReplace(mUtcTime, source) && msg.hasUtcTime())
        {
            mUtcTime = new UtcTime(source, msg.getUtcTime());
        }

        // Update the calendar
        updateCalendar();
    }

    /**
     * Update the position from a GST message. A GST message breaks down the standard Android location accuracy error
     * metric, by estimating error in meters in latitude and longitude (stored by this position as hrms), and RMS error.
     * It also calculates other error statistics that are included for information's sake only, but which otherwise don't
     * fit as well with the Android location paradigm.
     *
     * The values updated here are:
     *  - hrms
     *  - vrms
     *  - 3D rms
     *  - rms
     *
     * @param msg GST message
     */
    public void updateFromMessage(GstMessage msg)
    {
        // The calendar is stamped at the end regardless of whether any component was replaced.
        MessageSource source = MessageSource.GST;

        // Update RMS
        if (canReplace(mRms, source) && msg.hasRms())
        {
            mRms = new Rms(source, msg.getRms());
        }

        // Update VRMS
        if (canReplace(mVrms, source) && msg.hasAltError())
        {
            // VRMS is taken directly from the altitude error field.
            mVrms = new Vrms(source, msg.getAltError());
        }

        // If we have 3 dimensional HPE, then update 3D rms
        if (canReplace(m3Drms, source) && msg.hasLatError() && msg.hasLngError() && msg.hasAltError())
        {
            // 3D RMS needs all three error axes. A message missing any one of them leaves the
            // previous value unchanged.
            m3Drms = new ThreeDimensionalRms(source, msg.getLatError(), msg.getLngError(), msg.getAltError());
        }

        // If we have horizontal position error, then update hrms
        if (canReplace(mHrms, source) && msg.hasLatError() && msg.hasLngError())
        {
            // HRMS needs both horizontal axes. It can update even when the altitude error is
            // missing and 3D RMS above did not.
            mHrms = new Hrms(source, msg.getLatError(), msg.getLngError());
        }

        // Update the calendar
        updateCalendar();
    }

    /**
     * The RRE message is our source of horizontal and vertical error estimates.
     * @param msg RRE message
     */
    public void updateFromMessage(RreMessage msg)
    {
        // Only horizontal and vertical error are taken from RRE. Any other content of the message
        // is ignored here.
        MessageSource source = MessageSource.RRE;

        // actual position error
        if (canReplace(mEhe, source) && msg.hasHorizError())
        {
            // The double is narrowed to float to match the component. Precision beyond about seven
            // significant digits is lost.
            mEhe = new Ehe(source, (float)msg.getHorizontalError());
        }

        // vertical position error
        if (canReplace(mEve, source) && msg.hasVertError())
        {
            mEve = new Eve(source, (float)msg.getVertError());
        }

        // Update the calendar
        updateCalendar();
    }

    /**
     * The VTG message provides true heading, magnetic heading and speed.
     * @param msg VTG message
     */
    public void updateFromMessage(VtgMessage msg)
    {
        MessageSource source = MessageSource.VTG;

        // true heading
        if (canReplace(mTrueHeading, source ) && msg.hasHeading())
        {
            // RMC also writes mTrueHeading and mSpeedKnots. The two messages compete through
            // canReplace on priority and age.
            mTrueHeading = new TrueHeading(source, msg.getHeading());
        }

        // magnetic heading
        if (canReplace(mMagneticHeading, source) && msg.hasMagneticHeading())
        {
            mMagneticHeading = new MagneticHeading(source, msg.getMagneticHeading());
        }

        // magnitude of speed
        if (canReplace(mSpeedKnots, source) && msg.hasSpeed())
        {
            // Speed is stored in knots as provided. It is not converted to other units.
            mSpeedKnots = new Speed(source, (float)msg.getSpeed());
        }

        // Update the calendar
        updateCalendar();
    }

    /**
     * The recommended minimum navigation message. We may get speed and true heading from this one.
     * @param msg RMC message
     */
    public void updateFromMessage(RmcMessage msg)
    {
        MessageSource source = MessageSource.RMC;

        // Update magnitude of velocity using the knot value
        if (canReplace(mSpeedKnots, source) && msg.hasSpeed())
        {
            // This is the same Speed slot that VTG fills. A fresh VTG value blocks this one only
            // if VTG has the higher priority.
            mSpeedKnots = new Speed(source, (float)msg.getSpeed());
        }

        // true heading
        if (canReplace(mTrueHeading, source) && msg.hasHeading())
        {
            mTrueHeading = new TrueHeading(source, (float)msg.getHeading());
        }

        // Update the calendar
        updateCalendar();
    }

    /**
     * GSA Message lists satellite used for calculating GPS; we take the dilutions of precision from it.
     * @param msg GSA message
     */
    public void updateFromMessage(GsaMessage msg)
    {
        MessageSource source = MessageSource.GSA;

        // This shares mHdop with GGA. A GSA value is only accepted over a fresh GGA value if GSA's
        // priority is at least as high.
        if (canReplace(mHdop, source) && msg.hasHdop())
        {
            mHdop = new Hdop(source, msg.getHdop());
        }

        // PDOP and VDOP come only from GSA, so hasPdop and hasVdop stay false until a GSA message
        // with those fields arrives.
        if (canReplace(mPdop, source) && msg.hasPdop())
        {
            mPdop = new Pdop(source, msg.getPdop());
        }

        if (canReplace(mVdop, source) && msg.hasVdop())
        {
            mVdop = new Vdop(source, msg.getVdop());
        }

        // Update the calendar
        updateCalendar();
    }
}
