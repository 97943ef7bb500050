package com.jalnero.geode.messages;

import java.util.List;

/**
 * JSHOW line "$>JSHOW,BIN,msg no,rate[,OTHER]": one binary message that is on. Field 0 is "BIN".
 */
public class JshowBinMessage extends HemisphereMessage {
    static final int BIN = 1;
    static final int RATE = 2;

    int mBinNumber;
    boolean mHasBin = false;

    protected JshowBinMessage(List<String> parts) {
        mData = parts;
        try {
            mBinNumber = Integer.parseInt(getField(BIN).trim());
            mHasBin = true;
        } catch (NumberFormatException ex) {
            mHasBin = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() > RATE;
    }

    /** False for a line about the other port (trailing "OTHER"). */
    public boolean isThisPort() { return isLineForThisPort(); }

    public boolean hasBin() { return mHasBin; }

    /** Binary message number, e.g. 1, 65, 95, 96. */
    public int getBinNumber() { return mBinNumber; }
}
