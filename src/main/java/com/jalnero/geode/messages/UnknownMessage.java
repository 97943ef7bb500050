package com.jalnero.geode.messages;

import java.util.List;

/**
 * Any sentence without a class of its own. Validate stays true, so it is still delivered.
 */
public class UnknownMessage extends NmeaMessage {
    protected UnknownMessage(List<String> parts) {
        super();
        mData = parts;
    }
}
