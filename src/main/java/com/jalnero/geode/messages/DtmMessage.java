/*
 * Holds the split fields of a DTM sentence without parsing any of them; Validate passes only when
 * the header and all eight fields are present.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * DTM datum reference: $--DTM,datum,subdivision,lat offset,N/S,lon offset,E/W,alt offset,ref datum.
 */
public class DtmMessage extends NmeaMessage {
    public static final int MINIMUM_LENGTH = 9;

    protected DtmMessage(List<String> parts) {
        super();
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }
}
