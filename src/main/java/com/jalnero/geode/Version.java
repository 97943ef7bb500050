package com.jalnero.geode;

import java.io.Serializable;

/**
 * A major.minor version, e.g. the NMEA version 4.11 a u-blox receiver reports.
 */
public class Version implements Serializable {
    private final int mMajor;
    private final int mMinor;

    public Version(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public int getMajor() { return mMajor; }

    public int getMinor() { return mMinor; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && ((Version) o).mMajor == mMajor && ((Version) o).mMinor == mMinor;
    }

    @Override
    public int hashCode() {
        return mMajor * 31 + mMinor;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor;
    }
}
