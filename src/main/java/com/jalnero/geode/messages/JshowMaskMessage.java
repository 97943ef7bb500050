package com.jalnero.geode.messages;

import java.util.List;

/**
 * JSHOW line "$>JSHOW,MASK,deg": elevation mask angle (0..60). Field 0 is "MASK".
 */
public class JshowMaskMessage extends HemisphereMessage {
    static final int ANGLE = 1;

    int mAngle;
    boolean mHasAngle = false;

    protected JshowMaskMessage(List<String> parts) {
        mData = parts;
        // Decimal text such as "10.0" is truncated to whole degrees.
        try {
            mAngle = (int) Double.parseDouble(getField(ANGLE));
            mHasAngle = true;
        } catch (NumberFormatException ex) {
            mHasAngle = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() > ANGLE;
    }

    public boolean hasAngle() { return mHasAngle; }

    public int getAngle() { return mAngle; }
}
