/*
 * Keeps a GNS fix sentence as raw fields without parsing any; Validate asks for thirteen entries,
 * the type plus twelve fields, with navigation status optional.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * GNS fix data: $--GNS,utc,lat,N/S,lon,E/W,mode,numSV,hdop,alt,geoidSep,diffAge,diffId[,navStatus].
 */
public class GnsMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 13;

    protected GnsMessage(List<String> parts) {
        super();
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }
}
