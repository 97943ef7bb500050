package com.jalnero.geode.messages;

import java.util.List;

/**
 * JSHOW line "$>JSHOW,BAUD,115200[,OTHER]". Field 0 is "BAUD".
 */
public class JshowBaudMessage extends HemisphereMessage {
    static final int BAUD = 1;

    protected JshowBaudMessage(List<String> parts) {
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() > BAUD;
    }

    /** False for a line about the other port (trailing "OTHER"). */
    public boolean isThisPort() { return isLineForThisPort(); }

    /** Baud rate text, e.g. "115200"; "" when absent. */
    public String getBaud() { return getField(BAUD); }
}
