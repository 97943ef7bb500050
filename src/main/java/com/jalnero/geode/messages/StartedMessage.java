package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to a reset: "$>STARTED", sent when the receiver has restarted.
 */
public class StartedMessage extends HemisphereMessage {
    protected StartedMessage(List<String> parts) {
        mData = parts;
    }
}
