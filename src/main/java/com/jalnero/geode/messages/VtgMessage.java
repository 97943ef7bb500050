/*
 * Parses true course, magnetic course and speed in knots from a VTG sentence, each in its own try
 * block in the constructor. A flag tells whether each getter holds a parsed value. The unit
 * letters and the km/h speed are not read.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * VTG course and speed: $--VTG,course true,T,course magnetic,M,speed knots,N,speed km/h,K[,mode].
 */
public class VtgMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 9;

    /**
     * Entry 0 is the type and each value is followed by its unit letter, so the values sit at the
     * odd indexes 1, 3 and 5.
     */
    static final int HEADING = 1;
    static final int MAGNETIC_HEADING = 3;
    static final int SPEED_KNOTS = 5;

    float mHeading;
    float mMagneticHeading;
    double mSpeed;

    boolean mHasHeading = false;
    boolean mHasMagneticHeading = false;
    boolean mHasSpeed = false;

    protected VtgMessage(List<String> parts) {
        super();
        mData = parts;
        // A list of five or fewer entries makes one of these get calls throw
        // IndexOutOfBoundsException, which the NumberFormatException handlers do not catch.
        try {
            mHeading = Float.parseFloat(mData.get(HEADING));
            mHasHeading = true;
        } catch (NumberFormatException ex) {
            mHasHeading = false;
        }
        try {
            mMagneticHeading = Float.parseFloat(mData.get(MAGNETIC_HEADING));
            mHasMagneticHeading = true;
        } catch (NumberFormatException ex) {
            mHasMagneticHeading = false;
        }
        try {
            mSpeed = Double.parseDouble(mData.get(SPEED_KNOTS));
            mHasSpeed = true;
        } catch (NumberFormatException ex) {
            mHasSpeed = false;
        }
    }

    @Override
    public boolean Validate() {
        // Nine entries reach the km/h unit letter at index 8; the optional mode field is not
        // required.
        return mData.size() >= MINIMUM_LENGTH;
    }

    public boolean hasHeading() { return mHasHeading; }
    public boolean hasMagneticHeading() { return mHasMagneticHeading; }
    public boolean hasSpeed() { return mHasSpeed; }

    public float getHeading() { return mHeading; }
    public float getMagneticHeading() { return mMagneticHeading; }
    /** Speed over ground in knots. */
    public double getSpeed() { return mSpeed; }
}
