package com.jalnero.geode.messages;

import java.util.List;

/**
 * JSHOW line "$>JSHOW,ASC,GPGGA,1.0[,OTHER]": one NMEA sentence that is on, with its rate in Hz.
 * Field 0 is "ASC".
 */
public class JshowAscMessage extends HemisphereMessage {
    static final int MESSAGE = 1;
    static final int RATE = 2;
    static final int TALKER_LENGTH = 2;

    int mRate;
    boolean mHasRate = false;

    protected JshowAscMessage(List<String> parts) {
        mData = parts;
        // The rate is decimal text such as "1.0" or "0.2"; it is truncated to whole Hz.
        try {
            mRate = (int) Double.parseDouble(getField(RATE));
            mHasRate = true;
        } catch (NumberFormatException ex) {
            mHasRate = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() > RATE;
    }

    /** False for a line about the other port (trailing "OTHER"). */
    public boolean isThisPort() { return isLineForThisPort(); }

    public boolean hasRate() { return mHasRate; }

    public int getRate() { return mRate; }

    /** Sentence with talker, e.g. "GPGGA". */
    public String getNmeaMessage() { return getField(MESSAGE); }

    /** Sentence without talker, e.g. "GGA"; "" for names shorter than three characters. */
    public String getNmea() {
        String message = getNmeaMessage();
        return message.length() > TALKER_LENGTH ? message.substring(TALKER_LENGTH) : "";
    }

    /** Talker, e.g. "GP"; "" for names shorter than three characters. */
    public String getTalkerId() {
        String message = getNmeaMessage();
        return message.length() > TALKER_LENGTH ? message.substring(0, TALKER_LENGTH) : "";
    }
}
