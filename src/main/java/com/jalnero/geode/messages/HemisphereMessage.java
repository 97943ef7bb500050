package com.jalnero.geode.messages;

/**
 * Base of the receiver's "$>" replies to "$J..." commands (no checksum). JSHOW children are
 * replies too; their field 0 is the child type, e.g. "ASC".
 */
public abstract class HemisphereMessage extends NmeaMessage {
    /** Last field of JSHOW lines that describe the receiver's other port. */
    static final String OTHER_PORT = "OTHER";

    /**
     * Field at index, or "" when the list is too short.
     */
    protected String getField(int index) {
        return index >= 0 && index < mData.size() ? mData.get(index) : "";
    }

    /**
     * False when a field after the first value (index 2 on) ends the line with "OTHER".
     */
    protected boolean isLineForThisPort() {
        return !(mData.size() > 2 && OTHER_PORT.equalsIgnoreCase(mData.get(mData.size() - 1)));
    }
}
