/*
 * Enumerates the NMEA talker choices, each carrying a small numeric id stored as a byte.
 */
package com.jalnero.geode.Utility;

/**
 * ID to specify talker id in NMEA messages
 */

public enum  NmeaTalkerId {

    Auto(0), Gp(1), Gl(2), Gn(3), Ga(4), Gb(5);

    private byte mId;

    private NmeaTalkerId(int id) {
        mId = (byte) id;
    }

    public byte getId() { return mId; }

    /**
     * Inverse of getId for 0 through 5; any other value, such as 6 or -1, throws
     * IllegalArgumentException.
     */
    public static NmeaTalkerId fromId(int id) {
        switch (id) {
            case 0:
                return Auto;
            case 1:
                return Gp;
            case 2:
                return Gl;
            case 3:
                return Gn;
            case 4:
                return Ga;
            case 5:
                return Gb;
            default:
                throw new IllegalArgumentException("Unknown NMEA talker id.");
        }
    }
}
