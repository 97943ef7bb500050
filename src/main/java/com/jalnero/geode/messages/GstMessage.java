/*
 * Parses the RMS, latitude, longitude and altitude errors of a GST sentence once, in the
 * constructor. Each value has its own try block, so one bad field leaves the others intact. Its
 * flag tells whether the getter holds a parsed number; otherwise the getter returns the default 0.
 * Validate checks only the entry count.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * GST error statistics: $--GST,utc,rms,semiMajor,semiMinor,orientation,latError,lonError,altError.
 * Errors are standard deviations in metres.
 */
public class GstMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 9;

    /**
     * Entry 0 is the sentence type, so RMS at 2 follows utc at 1; semi-major, semi-minor and
     * orientation (3..5) are not read.
     */
    static final int RMS = 2;
    static final int LAT_ERROR = 6;
    static final int LNG_ERROR = 7;
    static final int ALT_ERROR = 8;

    float mRms;
    double mLatError;
    double mLngError;
    float mAltError;

    boolean mHasRms = false;
    boolean mHasLatError = false;
    boolean mHasLngError = false;
    boolean mHasAltError = false;

    /**
     * An empty or non-numeric field only clears its flag. An index past the end of a short list
     * throws out of the constructor, and parseString turns that into null.
     */
    protected GstMessage(List<String> parts) {
        super();
        mData = parts;
        // Only NumberFormatException is caught here, so an empty field such as "" clears just this
        // flag.
        try {
            mRms = Float.parseFloat(mData.get(RMS));
            mHasRms = true;
        } catch (NumberFormatException ex) {
            mHasRms = false;
        }
        try {
            mLatError = Double.parseDouble(mData.get(LAT_ERROR));
            mHasLatError = true;
        } catch (NumberFormatException ex) {
            mHasLatError = false;
        }
        try {
            mLngError = Double.parseDouble(mData.get(LNG_ERROR));
            mHasLngError = true;
        } catch (NumberFormatException ex) {
            mHasLngError = false;
        }
        try {
            mAltError = Float.parseFloat(mData.get(ALT_ERROR));
            mHasAltError = true;
        } catch (NumberFormatException ex) {
            mHasAltError = false;
        }
    }

    @Override
    public boolean Validate() {
        // Nine entries reach index 8, the highest the constructor reads, so a list that passes
        // here gave it every field.
        return mData.size() >= MINIMUM_LENGTH;
    }

    public boolean hasRms() { return mHasRms; }
    public boolean hasLatError() { return mHasLatError; }
    public boolean hasLngError() { return mHasLngError; }
    public boolean hasAltError() { return mHasAltError; }

    public float getRms() { return mRms; }
    public double getLatError() { return mLatError; }
    public double getLngError() { return mLngError; }
    public float getAltError() { return mAltError; }
}
