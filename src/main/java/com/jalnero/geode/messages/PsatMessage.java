package com.jalnero.geode.messages;

import java.util.List;

/**
 * Hemisphere proprietary $PSAT,<sub-type>,...; the message type is "PSAT".
 */
public class PsatMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 2;

    protected PsatMessage(List<String> parts) {
        super();
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }
}
