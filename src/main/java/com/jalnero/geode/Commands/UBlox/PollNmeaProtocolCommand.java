package com.jalnero.geode.Commands.UBlox;

import com.jalnero.geode.Utility.ByteHelper;
import com.jalnero.geode.Version;

import java.util.Arrays;

/**
 * Poll form of CFG-NMEA. parse() reads the 12-byte (V0) or 20-byte (V1) answer; the getters have
 * the types ConfigureNmeaProtocolCommand takes, so the settings can be written back.
 */
public class PollNmeaProtocolCommand extends ConfigureCommand {
    static final byte CfgNmea = 0x17;
    static final int V0_LENGTH = 12;
    static final int V1_LENGTH = 20;

    private byte mFilter;
    private Version mNmeaVersion = new Version(0, 0);
    private byte mMaxNumSv;
    private byte mFlags;
    private int mGnssToFilter;
    private byte mSvNumbering;
    private byte mMainTalkerId;
    private byte[] mBdsTalkerId = new byte[0];

    public PollNmeaProtocolCommand() {
        super(CfgNmea, true, true);
    }

    /** Needs at least the 12 bytes up to the talker ids (older 4-byte answers have none). */
    @Override
    public boolean parse(byte[] data) {
        if (data.length < V0_LENGTH) {
            return false;
        }
        mFilter = data[0];
        mNmeaVersion = new Version((data[1] >> 4) & 0xF, data[1] & 0xF);
        mMaxNumSv = data[2];
        mFlags = data[3];
        mGnssToFilter = ByteHelper.getIntLE(data, 4);
        mSvNumbering = data[8];
        mMainTalkerId = data[9];
        mBdsTalkerId = data.length >= V1_LENGTH ? Arrays.copyOfRange(data, 12, 14) : new byte[0];
        return true;
    }

    public byte getFilter() { return mFilter; }

    /** High nibble = major, low nibble = minor: 0x4B reads as 4.11. */
    public Version getNmeaVersion() { return mNmeaVersion; }

    public byte getMaxNumSv() { return mMaxNumSv; }

    public byte getFlags() { return mFlags; }

    public int getGnssToFilter() { return mGnssToFilter; }

    public byte getSvNumbering() { return mSvNumbering; }

    public byte getMainTalkerId() { return mMainTalkerId; }

    /** Two characters for a V1 answer, empty for V0. */
    public byte[] getBdsTalkerId() { return mBdsTalkerId; }
}
