/*
 * Parses a poll-response payload of navigation settings into typed fields, which callers read
 * through the getters after a successful parse. parse checks the length, then reads every field at
 * a fixed byte offset. Single bytes are turned into unsigned ints, and two of them become enum
 * values through parseFixMode and parsePlatformModel, which log unknown codes and fall back to a
 * default. Only parse writes these fields, so before the first successful call they hold Java
 * defaults (null or 0).
 */
package com.jalnero.geode.Commands.UBlox;

import android.util.Log;

import com.jalnero.geode.Utility.ByteHelper;

public class PollNavigationSettingsCommand extends ConfigureCommand {
    private static final byte CfgNav5 = 0x24;

    public PollNavigationSettingsCommand() {
        super(CfgNav5, true, true);
    }

    @Override
    public boolean parse(byte[] data) {
        // The highest index read below is 30, so 31 bytes is the minimum. A shorter payload
        // returns false before any field is written, leaving the values from an earlier successful
        // parse in place.
        if (data.length < 31)
        {
            return false;
        }

        mMask = ByteHelper.getShortLE(data, 0);

        mPlatformModel = parsePlatformModel(data[2]);
        mFixMode = parseFixMode(data[3]);

        // The four-byte values at offsets 4 and 8 are kept as signed ints, unlike the single bytes
        // below, which all go through getUnsignedByte.
        mFixedAltitude = ByteHelper.getIntLE(data, 4);

        mFixedAltitudeVariance = ByteHelper.getIntLE(data, 8);

        mMinElevation = getUnsignedByte(data[12]);

        mDrLimit = getUnsignedByte(data[13]);

        mPdop = ByteHelper.getShortLE(data, 14);

        mTdop = ByteHelper.getShortLE(data, 16);

        mPacc = ByteHelper.getShortLE(data, 18);

        mTacc = ByteHelper.getShortLE(data, 20);

        mStaticHoldThreshold = getUnsignedByte(data[22]);

        mDgpsTimeOut = getUnsignedByte(data[23]);

        mCnoThreshNumSvs = getUnsignedByte(data[24]);

        mCnoThresh = getUnsignedByte(data[25]);

        // Bytes 26 and 27 are not read, so this field starts at offset 28.
        mStaticHoldMaxDist = ByteHelper.getShortLE(data, 28);

        mUtcStandard = getUnsignedByte(data[30]);

        return true;
    }

    /**
     * Maps codes 1, 2 and 3 to Fix2D, Fix3D and Auto. Any other code, including 0, is logged and
     * treated as Auto, so callers cannot tell an unknown code from a real Auto.
     */
    private FixMode parseFixMode(byte value) {
        switch (value)
        {
            case 1:
                return FixMode.Fix2D;
            case 2:
                return FixMode.Fix3D;
            case 3:
                return FixMode.Auto;
        }

        // Byte.toString prints the signed value, so a raw byte of 0xFF shows up as -1 in this log
        // line.
        Log.d("UBX", "Encountered unknown fix mode value: " + Byte.toString(value) + ".");

        return FixMode.Auto;
    }

    /**
     * Code 1 has no case, so it and any negative code or code above 8 are logged and give
     * Portable, the same result as code 0.
     */
    private DynamicPlatformModel parsePlatformModel(byte value) {
        switch (value)
        {
            case 0:
                return DynamicPlatformModel.Portable;
            case 2:
                return DynamicPlatformModel.Stationary;
            case 3:
                return DynamicPlatformModel.Pedestrian;
            case 4:
                return DynamicPlatformModel.Automotive;
            case 5:
                return DynamicPlatformModel.Sea;
            case 6:
                return DynamicPlatformModel.Airborne1G;
            case 7:
                return DynamicPlatformModel.Airborne2G;
            case 8:
                return DynamicPlatformModel.Airborne4G;
        }

        Log.d("UBX", "Encountered unknown platform model value: " + Byte.toString(value) +".");

        return DynamicPlatformModel.Portable;
    }

    private DynamicPlatformModel mPlatformModel;
    public DynamicPlatformModel getPlatformModel() { return mPlatformModel; }

    private FixMode mFixMode;
    public FixMode getFixMode() { return mFixMode; }

    private int mFixedAltitude;
    public int getFixedAltitude() { return mFixedAltitude; }

    private int mFixedAltitudeVariance;
    public int getFixedAltitudeVariance() { return mFixedAltitudeVariance; }

    private int mMinElevation;
    public int getMinElevation() { return mMinElevation; }

    private int mDrLimit;
    public int getDrLimit() { return  mDrLimit; }

    private int mPdop;
    public int getPdop() { return mPdop; }

    private int mTdop;
    public int getTdop() {  return mTdop; }

    private int mPacc;
    public int getPacc() { return mPacc; }

    private int mTacc;
    public int getTacc() { return mTacc; }

    private int mStaticHoldThreshold;
    public int getStaticHoldThreshold() { return mStaticHoldThreshold; }

    private int mDgpsTimeOut;
    public int getDgpsTimeOut() { return mDgpsTimeOut; }

    private int mCnoThreshNumSvs;
    public int getCnoThreshNumSvs() { return mCnoThreshNumSvs; }

    private int mCnoThresh;
    public int getCnoThresh() { return mCnoThresh; }

    private int mStaticHoldMaxDist;
    public int getStaticHoldMaxDist() { return mStaticHoldMaxDist; }

    private int mUtcStandard;
    public int getUtcStandard() { return mUtcStandard; }

    private int mMask;

    /**
     * Java bytes are signed, so negatives are shifted up by 256 to give the range 0 to 255, e.g.
     * -1 becomes 255 and -128 becomes 128.
     */
    private int getUnsignedByte(byte value) {
        if (value >= 0) {
            return value;
        }
        return value + 256;
    }
}
