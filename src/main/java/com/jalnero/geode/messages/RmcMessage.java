/*
 * Reads speed and course from an RMC sentence in the constructor, each in its own try block with a
 * flag, so an unreadable field clears only its own flag and its getter stays 0.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * RMC minimum data: $--RMC,utc,status,lat,N/S,lon,E/W,speed knots,course true,ddmmyy,magVar,E/W
 * [,mode][,navStatus]. Only speed and course are read.
 */
public class RmcMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 12;

    /**
     * Entry 0 is the sentence type, so speed sits at 7 and course at 8; twelve entries run through
     * the magnetic variation direction at 11.
     */
    static final int SPEED = 7;
    static final int HEADING = 8;

    double mSpeed;
    double mHeading;

    boolean mHasSpeed = false;
    boolean mHasHeading = false;

    protected RmcMessage(List<String> parts) {
        super();
        mData = parts;
        // A list of eight or fewer entries makes get throw IndexOutOfBoundsException out of the
        // constructor, since only NumberFormatException is caught.
        try {
            mSpeed = Double.parseDouble(mData.get(SPEED));
            mHasSpeed = true;
        } catch (NumberFormatException ex) {
            mHasSpeed = false;
        }
        try {
            mHeading = Double.parseDouble(mData.get(HEADING));
            mHasHeading = true;
        } catch (NumberFormatException ex) {
            mHasHeading = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }

    public boolean hasSpeed() { return mHasSpeed; }
    public boolean hasHeading() { return mHasHeading; }

    /** Speed over ground in knots. */
    public double getSpeed() { return mSpeed; }
    /** Course over ground, degrees true. */
    public double getHeading() { return mHeading; }
}
