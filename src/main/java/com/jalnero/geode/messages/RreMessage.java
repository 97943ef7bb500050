/*
 * Parses the two trailing error estimates in the constructor, each with its own flag. The prn and
 * residual pairs are not read, and Validate checks only the entry count.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * Hemisphere range residuals: $GPRRE,n,(prn,residual) x n,horizontal error,vertical error.
 * The pair count varies, so the two error estimates (metres) are read from the end.
 */
public class RreMessage extends NmeaMessage {
    /**
     * Type, n, horizontal and vertical: the shortest line, with n of 0 and no pairs.
     */
    public static final int MINIMUM_LENGTH = 4;

    /**
     * Offsets back from the end: with n=2, parts [type, 2, 05, 0.3, 12, -0.1, 1.2, 2.5] have size
     * 8, so horizontal is entry 6 (1.2) and vertical is entry 7 (2.5).
     */
    static final int HORIZ_ERROR = 2;
    static final int VERT_ERROR = 1;

    double mHorizError;
    double mVertError;

    boolean mHasHorizError = false;
    boolean mHasVertError = false;

    protected RreMessage(List<String> parts) {
        super();
        mData = parts;
        try {
            // With fewer than two entries, size minus 2 is negative and get throws
            // IndexOutOfBoundsException.
            mHorizError = Double.parseDouble(mData.get(mData.size() - HORIZ_ERROR));
            mHasHorizError = true;
        } catch (NumberFormatException ex) {
            mHasHorizError = false;
        }
        try {
            mVertError = Double.parseDouble(mData.get(mData.size() - VERT_ERROR));
            mHasVertError = true;
        } catch (NumberFormatException ex) {
            mHasVertError = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }

    public boolean hasHorizError() { return mHasHorizError; }
    public boolean hasVertError() { return mHasVertError; }

    public double getHorizontalError() { return mHorizError; }
    public double getVertError() { return mVertError; }
}
