package com.jalnero.geode.messages;

import java.util.List;

/**
 * JSHOW line "$>JSHOW,GP,...". Field 0 is "GP".
 */
public class JshowGpMessage extends HemisphereMessage {
    protected JshowGpMessage(List<String> parts) {
        mData = parts;
    }
}
