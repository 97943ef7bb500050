package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to $JSAVE: "$> Save Complete"; the type keeps the leading space: " Save Complete".
 */
public class SaveCompleteMessage extends HemisphereMessage {
    protected SaveCompleteMessage(List<String> parts) {
        mData = parts;
    }
}
