package com.jalnero.geode.messages;

import java.util.List;

/**
 * Reply to $JI: "$>JI,serial,fleet,hw version,production date,subscription begin,subscription
 * expiry,sw version,dsp version". Only the serial number is used.
 */
public class JiMessage extends HemisphereMessage {

    static final int SERIAL = 1;

    /** Serial number (field 1), "" when absent. A field so that Kotlin reads it as ".SN". */
    public final String SN;

    protected JiMessage(List<String> parts) {
        mData = parts;
        SN = getField(SERIAL);
    }

    @Override
    public boolean Validate() {
        return mData.size() > SERIAL;
    }
}
