/*
 * Keeps a ZDA date and time sentence as raw fields; Validate asks for seven entries, the type plus
 * six fields, and nothing is parsed.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * ZDA date and time: $--ZDA,utc,day,month,year,zone hours,zone minutes.
 */
public class ZdaMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 7;

    protected ZdaMessage(List<String> parts) {
        super();
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }
}
