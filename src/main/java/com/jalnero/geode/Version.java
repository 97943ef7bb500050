package com.jalnero.geode;

/**
 * A major.minor version, e.g. the NMEA version 4.11 a u-blox receiver reports.
 */
public class Version {
    private final int mMajor;
    private final int mMinor;

    public Version(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public int getMajor() { return mMajor; }

    public int getMinor() { return mMinor; }
}
