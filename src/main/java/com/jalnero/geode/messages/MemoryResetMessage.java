package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to $JRESET: "$> Resetting Memory"; the type keeps the leading space: " Resetting Memory".
 */
public class MemoryResetMessage extends HemisphereMessage {
    protected MemoryResetMessage(List<String> parts) {
        mData = parts;
    }
}
