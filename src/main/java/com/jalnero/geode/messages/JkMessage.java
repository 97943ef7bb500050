package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to $JK: "$>JK,expiry,subscription code[,rate code]", or to $JK,SHOW with "SHOW" before the
 * expiry. Bit 0 of the subscription code enables GLONASS; the rate code gives the maximum output
 * rate: absent or 0 is 5 Hz, 1 is 10 Hz, 2 is 20 Hz.
 */
public class JkMessage extends HemisphereMessage {
    static final String SHOW = "SHOW";

    static final int SUBSCRIPTION = 2;
    static final int RATE = 3;
    static final int GLONASS_BIT = 1;

    /** 1 when field 1 is "SHOW", so the other indexes shift by one. */
    int mOffset;
    int mMaxRate;
    boolean mHasGlonass = false;

    protected JkMessage(List<String> parts) {
        mData = parts;
        mOffset = SHOW.equals(getField(1)) ? 1 : 0;
        try {
            mHasGlonass = (Integer.parseInt(getField(SUBSCRIPTION + mOffset).trim()) & GLONASS_BIT) != 0;
        } catch (NumberFormatException ex) {
            mHasGlonass = false;
        }
        // Empty, unreadable or unknown rate codes keep the base rate of 5 Hz.
        switch (getField(RATE + mOffset).trim()) {
            case "1":
                mMaxRate = 10;
                break;
            case "2":
                mMaxRate = 20;
                break;
            default:
                mMaxRate = 5;
                break;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() > SUBSCRIPTION + mOffset;
    }

    /** Maximum output rate in Hz. */
    public int getMaxRate() { return mMaxRate; }

    public boolean hasGlonass() { return mHasGlonass; }
}
