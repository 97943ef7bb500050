/*
 * Exposes the mode name and its YES/NO state from a $JMODE reply, reading both through getField on
 * each call, so absent fields give "" and false.
 */
package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to $JMODE,mode: "$>JMODE,mode,YES|NO".
 */
public class JmodeMessage extends HemisphereMessage {

    static final int MODE = 1;
    static final int ENABLED = 2;

    protected JmodeMessage(List<String> parts) {
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() > ENABLED;
    }

    public String getMode() { return getField(MODE); }

    /** True only for "YES" (any case). */
    public boolean isEnabled() { return "YES".equalsIgnoreCase(getField(ENABLED)); }
}
