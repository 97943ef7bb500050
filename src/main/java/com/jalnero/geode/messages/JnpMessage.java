/*
 * Parses the precision from a $JNP reply once, in the constructor; hasPrecision tells whether
 * getPrecision holds a parsed number or the default 0.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to $JNP: "$>JNP,n" with n the number of decimal places (1..8) in position output.
 */
public class JnpMessage extends HemisphereMessage {

    static final int PRECISION = 1;

    int mPrecision;
    boolean mHasPrecision = false;

    protected JnpMessage(List<String> parts) {
        mData = parts;
        try {
            // The field is not trimmed, so " 6" or "6.0" fails to parse and clears the flag, and
            // an absent field comes back as "" and fails too.
            mPrecision = Integer.parseInt(getField(PRECISION));
            mHasPrecision = true;
        } catch (NumberFormatException ex) {
            mHasPrecision = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() > PRECISION;
    }

    public boolean hasPrecision() { return mHasPrecision; }

    public int getPrecision() { return mPrecision; }
}
