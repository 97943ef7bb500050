/*
 * Wraps a JSHOW reply and turns it into a specific child message chosen by its second field. The
 * child gets the fields after the first, and unknown child types raise ParseException.
 */
package com.jalnero.geode.messages;

import java.text.ParseException;
import java.util.List;

public class JshowMessage extends HemisphereMessage {
    public static final String TYPE = "JSHOW";

    protected JshowMessage(List<String> parts){
        mData = parts;
    }

    public String getChildType(){
        // A reply with only the type field has child type "".
        if (mData.size() > 1)
            return mData.get(1);
        else
            return "";
    }

    public NmeaMessage getChild() throws ParseException {
        NmeaMessage childMessage;

        // subList is a view over mData, so the child shares it, and the child's first field is its
        // own type name.
        List<String> parts = mData.subList(1, mData.size());

        switch (getChildType()){
            case "BAUD":
                childMessage = new JshowBaudMessage(parts);
                break;
            case "ASC":
                childMessage = new JshowAscMessage(parts);
                break;
            case "GP":
                childMessage = new JshowGpMessage(parts);
                break;
            case "MASK":
                childMessage = new JshowMaskMessage(parts);
                break;
            case "BIN":
                childMessage = new JshowBinMessage(parts);
                break;
            default:
                // Unmatched types, including "", end here with error offset 0.
                throw new ParseException("Jshow child message not found, error parsing type", 0);
        }

        return childMessage;
    }
}
