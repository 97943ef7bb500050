package com.jalnero.geode.messages;

import java.util.List;

/**
 * Hemisphere range residuals: $GPRRE,n,(prn,residual) x n,horizontal error,vertical error.
 * The pair count varies, so the two error estimates (metres) are read from the end.
 */
public class RreMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 4;

    static final int HORIZ_ERROR = 2;
    static final int VERT_ERROR = 1;

    double mHorizError;
    double mVertError;

    boolean mHasHorizError = false;
    boolean mHasVertError = false;

    protected RreMessage(List<String> parts) {
        super();
        mData = parts;
        int size = mData.size();
        // Below the minimum the offsets from the end would reach the count field.
        if (size >= MINIMUM_LENGTH) {
            try { mHorizError = Double.parseDouble(mData.get(size - HORIZ_ERROR)); mHasHorizError = true; } catch (RuntimeException ex) { }
            try { mVertError = Double.parseDouble(mData.get(size - VERT_ERROR)); mHasVertError = true; } catch (RuntimeException ex) { }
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
