package com.jalnero.geode.messages;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reply to $JDIFF,INCLUDE: "$>JDIFFX,INCLUDE[,source...]" listing the included correction sources,
 * e.g. ALL, SBAS, RTCM3. A line without INCLUDE in field 1 lists no sources.
 */
public class JdiffxMessage extends HemisphereMessage {
    static final String INCLUDE = "INCLUDE";

    static final int FIRST_SOURCE = 2;
    /** External correction formats, the sources isNtrip() looks for. */
    static final List<String> NTRIP_SOURCES = Arrays.asList("RTCM2", "RTCM3", "CMR", "EDIF", "DFX", "ROX");

    protected JdiffxMessage(List<String> parts) {
        mData = parts;
    }

    @Override
    public boolean Validate() {
        return mData.size() >= FIRST_SOURCE;
    }

    /** True when ALL is included. */
    public boolean isAuto() {
        return includes(Collections.singletonList("ALL"));
    }

    /** True when any external format (RTCM2, RTCM3, CMR, EDIF, DFX, ROX) is included. */
    public boolean isNtrip() {
        return includes(NTRIP_SOURCES);
    }

    private boolean includes(List<String> sources) {
        if (!INCLUDE.equalsIgnoreCase(getField(1)))
            return false;
        for (int i = FIRST_SOURCE; i < mData.size(); i++) {
            if (sources.contains(mData.get(i).trim().toUpperCase(Locale.US)))
                return true;
        }
        return false;
    }
}
