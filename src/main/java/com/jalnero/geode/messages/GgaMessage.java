/*
 * Turns the split fields of a GGA sentence into typed values once, in the constructor, so the
 * getters only return stored results. A caller should check the matching has-method before a
 * getter, because a field that failed to parse reads as 0, or null for the fix quality enum.
 * Validate is separate from parsing: a list of at least fifteen entries passes even if every field
 * failed. hasDiffId is worked out from the stored string, not from a flag.
 */
package com.jalnero.geode.messages;

import com.jalnero.geode.Utility.FixQualityEnum;

import java.util.List;

/**
 * GGA fix data: $--GGA,utc,lat,N/S,lon,E/W,quality,numSV,hdop,alt,M,geoidSep,M,diffAge,diffId.
 * Each field is parsed on its own, and a has-flag is false for an empty or unreadable field.
 */
public class GgaMessage extends NmeaMessage {
    /**
     * The sentence header plus fourteen fields, up to the differential station id at index 14.
     */
    public static final int MINIMUM_LENGTH = 15;

    /**
     * Indices into mData, with the sentence header at index 0. LAT and LON leave a gap because
     * their hemisphere letter sits at the next index. Indices 10 and 12 hold unit letters that are
     * never read.
     */
    static final int UTC = 1;
    static final int LAT = 2;
    static final int LON = 4;
    static final int QUALITY = 6;
    static final int NUM_SAT = 7;
    static final int HDOP = 8;
    static final int ALTITUDE = 9;
    static final int GEO_SEP = 11;
    static final int DIFF_AGE = 13;
    static final int DIFF_ID = 14;

    float mUtcTime;
    double mLatitude;
    double mLongitude;
    int mFixQualityInt;
    FixQualityEnum mFixQuality;
    int mNumSatellites;
    float mHdop;
    double mAltitude;
    float mGeoSep;
    double mDiffAge;
    String mDiffId;

    /**
     * Each flag starts false and is set true only after its parse returns without throwing.
     */
    boolean mHasUtcTime = false;
    boolean mHasLatitude = false;
    boolean mHasLongitude = false;
    boolean mHasFixQuality = false;
    boolean mHasNumSatellites = false;
    boolean mHasHdop = false;
    boolean mHasAltitude = false;
    boolean mHasGeoSep = false;
    boolean mHasDiffAge = false;

    /**
     * An empty or non-numeric field only clears its flag and leaves the value at 0. An index past
     * the end of a short list throws out of the constructor, and parseString turns that into null.
     */
    protected GgaMessage(List<String> parts) {
        super();
        mData = parts;
        try {
            mUtcTime = Float.parseFloat(mData.get(UTC));
            mHasUtcTime = true;
        } catch (NumberFormatException ex) {
            mHasUtcTime = false;
        }
        try {
            // The number and the hemisphere letter must both be valid. An unknown letter throws
            // NumberFormatException from parseCoordinate and is caught here, just like a bad
            // number.
            mLatitude = parseCoordinate(LAT, "N", "S");
            mHasLatitude = true;
        } catch (NumberFormatException ex) {
            mHasLatitude = false;
        }
        try {
            mLongitude = parseCoordinate(LON, "E", "W");
            mHasLongitude = true;
        } catch (NumberFormatException ex) {
            mHasLongitude = false;
        }
        try {
            // mFixQualityInt is assigned before the enum lookup, and this catch handles only a
            // NumberFormatException.
            mFixQualityInt = Integer.parseInt(mData.get(QUALITY));
            mFixQuality = FixQualityEnum.fromInt(mFixQualityInt);
            mHasFixQuality = true;
        } catch (NumberFormatException ex) {
            mHasFixQuality = false;
        }
        try {
            mNumSatellites = Integer.parseInt(mData.get(NUM_SAT));
            mHasNumSatellites = true;
        } catch (NumberFormatException ex) {
            mHasNumSatellites = false;
        }
        try {
            mHdop = Float.parseFloat(mData.get(HDOP));
            mHasHdop = true;
        } catch (NumberFormatException ex) {
            mHasHdop = false;
        }
        try {
            mAltitude = Double.parseDouble(mData.get(ALTITUDE));
            mHasAltitude = true;
        } catch (NumberFormatException ex) {
            mHasAltitude = false;
        }
        try {
            mGeoSep = Float.parseFloat(mData.get(GEO_SEP));
            mHasGeoSep = true;
        } catch (NumberFormatException ex) {
            mHasGeoSep = false;
        }
        try {
            mDiffAge = Double.parseDouble(mData.get(DIFF_AGE));
            mHasDiffAge = true;
        } catch (NumberFormatException ex) {
            mHasDiffAge = false;
        }
        // The id is read only when the list reaches index 14, so a fourteen-entry list still
        // parses. A missing field and an empty one both give "", which hasDiffId reports as
        // absent.
        mDiffId = mData.size() > DIFF_ID ? mData.get(DIFF_ID) : "";
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }

    /**
     * (d)ddmm.mmmm at index plus the hemisphere letter after it, as signed decimal degrees:
     * "4807.038","N" gives 48.1173 and "01131.000","W" gives -11.5167. Throws without a valid
     * hemisphere letter.
     */
    private double parseCoordinate(int index, String positive, String negative) {
        double raw = Double.parseDouble(mData.get(index));
        // The hemisphere is compared with case-sensitive equals, so "n" or " N" is rejected.
        String hemisphere = mData.get(index + 1);
        // Traced: raw 4807.038 gives floor(48.07038) = 48 degrees and 7.038 minutes, and 7.038 /
        // 60 = 0.1173.
        double degrees = Math.floor(raw / 100);
        double value = degrees + (raw - degrees * 100) / 60;
        if (hemisphere.equals(positive)) {
            return value;
        } else if (hemisphere.equals(negative)) {
            return -value;
        }
        throw new NumberFormatException("Missing hemisphere: " + hemisphere);
    }

    public boolean hasLatitude() { return mHasLatitude; }
    public boolean hasLongitude() { return mHasLongitude; }
    public boolean hasAltitude() { return mHasAltitude; }
    public boolean hasHdop() { return mHasHdop; }
    public boolean hasNumSatellites() { return mHasNumSatellites; }
    public boolean hasGeoSep() { return mHasGeoSep; }
    public boolean hasFixQuality() { return mHasFixQuality; }
    public boolean hasDiffAge() { return mHasDiffAge; }
    /**
     * Unlike the other has-methods, this tests the stored string rather than a flag.
     */
    public boolean hasDiffId() { return !mDiffId.isEmpty(); }
    public boolean hasUtcTime() { return mHasUtcTime; }

    /**
     * Returns 0 when hasLatitude is false; south comes back negative.
     */
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
    /** Metres above mean sea level. */
    public double getAltitude() { return mAltitude; }
    public float getHdop() { return mHdop; }
    public int getNumSatellites() { return mNumSatellites; }
    /** Geoid separation in metres. */
    public float getGeoSep() { return mGeoSep; }
    /**
     * Null when the quality field was not a number, because fromInt is then never called.
     */
    public FixQualityEnum getFixQuality() { return mFixQuality; }
    public int getFixQualityInt() { return mFixQualityInt; }
    /** Age of the differential corrections in seconds. */
    public double getDiffAge() { return mDiffAge; }
    public String getDiffId() { return mDiffId; }
    /** UTC as the number hhmmss.ss. */
    public float getUtcTime() { return mUtcTime; }
}
