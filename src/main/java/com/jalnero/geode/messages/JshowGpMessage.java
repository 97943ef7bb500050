package com.jalnero.geode.messages;

import java.util.List;

/**
 * JSHOW line "$>JSHOW,GP,...". Field 0 is "GP"; no field is read by the app.
 */
public class JshowGpMessage extends HemisphereMessage {
    protected JshowGpMessage(List<String> parts) {
        mData = parts;
    }
}
