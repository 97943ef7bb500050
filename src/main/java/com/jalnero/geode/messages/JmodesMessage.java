package com.jalnero.geode.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to $JMODE: "$>JMODES[,mode...]" listing only the modes that are on.
 */
public class JmodesMessage extends HemisphereMessage {

    List<String> mModes = new ArrayList<>();

    protected JmodesMessage(List<String> parts) {
        mData = parts;
        // Empty fields are skipped, so "$>JMODES" and "$>JMODES," both give no modes.
        for (int i = 1; i < mData.size(); i++) {
            String mode = mData.get(i).trim();
            if (!mode.isEmpty())
                mModes.add(mode);
        }
    }

    /** Active modes, e.g. ["SURETRACK", "TUNNEL"]. */
    public List<String> getModes() { return mModes; }
}
