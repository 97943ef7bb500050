/*
 * Base type for sentences received from the receiver, holding the split fields and the raw text.
 * parseString strips a trailing checksum, splits the sentence on commas, picks a subclass from the
 * first field with its talker prefix removed, and then calls Validate. The raw text is stored only
 * when validation passes, and any failure yields null. As a Parcelable only the field list is
 * written, and CREATOR rebuilds the same subclass through fromParts, without the raw text.
 */
package com.jalnero.geode.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.text.ParseException;
import java.util.List;

public abstract class NmeaMessage implements Parcelable {
    /**
     * Index 0 holds the sentence id with its talker prefix, e.g. "GNGSA".
     */
    protected List<String> mData;
    /**
     * Set only by parseString after a successful Validate, so it is null for messages rebuilt from
     * a Parcel.
     */
    protected String mRawMessage;

    protected NmeaMessage() {

    }

    //Message type without the talker id
    public String getMessageType() {
        // Returns null on an empty list, where getType returns "".
        if (mData.size() > 0) {
            return removeTalkerId(mData.get(0));
        }
        return null;
    }

    protected NmeaMessage(Parcel in) {
        // Reads only the field list; the raw text is not restored.
        mData = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mData);
    }

    public String getType() {
        if (mData.size() > 0) {
            return removeTalkerId(mData.get(0));
        } else {
            return "";
        }
    }

    public static String parseType(String message) {
        List<String> parts = splitNmeaSentence(message);
        if (parts.size() > 0) {
            return removeTalkerId(parts.get(0));
        } else {
            return "";
        }
    }

    /**
     * The default accepts any field list; the subclasses shown override it with a minimum field
     * count.
     */
    public boolean Validate() {
        return true;
    }

    public String getRawMessage() {
        return mRawMessage;
    }

    public static NmeaMessage parseString(String message) throws ParseException {
        try {
            // Any exception, including one a subclass constructor throws on a short field list, is
            // logged and turned into null, so this method never actually throws ParseException.
            NmeaMessage m = fromParts(splitNmeaSentence(message));
            if (m.Validate()) {
                m.mRawMessage = message;

                return m;
            } else {
                Log.w("NMEA", "Failed to validate NMEA sentence: " + message);
                return null;
            }
        } catch (Exception e) {
            Log.d("NMEA", "Unknown exception occurred while parsing NMEA sentence: " + message);
            return null;
        }
    }

    private static List<String> splitNmeaSentence(String nmeaSentence) {
        // Trimmed first so a trailing newline does not shift where the asterisk is looked for.
        nmeaSentence = nmeaSentence.trim();

        final char ASTERISK_CHAR = '*';
        // E.g. in "...,1.2*3A" the character at length minus 3 is '*', so "*3A" is cut; a sentence
        // without that shape keeps its last characters in the final field.
        final int ASTERISK_FROM_END_PRE_CHECKSUM = 3;

        String nmeaSentenceNoCheckSum;

        if (nmeaSentence.length() > ASTERISK_FROM_END_PRE_CHECKSUM) {
            if (nmeaSentence.charAt(nmeaSentence.length() - ASTERISK_FROM_END_PRE_CHECKSUM) == ASTERISK_CHAR) {
                //remove the *CHECKSUM
                nmeaSentenceNoCheckSum = nmeaSentence.substring(0, nmeaSentence.length() - ASTERISK_FROM_END_PRE_CHECKSUM);
            } else {
                nmeaSentenceNoCheckSum = nmeaSentence;
            }
        } else {
            nmeaSentenceNoCheckSum = nmeaSentence;
        }

        // Strips leading and trailing '$', '>', CR and LF from each field but not spaces, e.g.
        // "$GPGSA" becomes "GPGSA".
        Splitter splitter = Splitter.on(',').trimResults(CharMatcher.anyOf("$>\r\n"));
        return splitter.splitToList(nmeaSentenceNoCheckSum);
    }

    private static NmeaMessage fromParts(List<String> parts) throws ParseException {
        NmeaMessage message = null;
        if (parts.size() > 0) {
            // The key is the first field without its talker prefix, e.g. "GNGSA" gives "GSA",
            // while ids such as "PSAT" or "JSHOW" pass unchanged.
            switch (removeTalkerId(parts.get(0))) {
                case "GGA":
                    message = new GgaMessage(parts);
                    break;
                case "DTM":
                    message = new DtmMessage(parts);
                    break;
                case "PSAT":
                    message = new PsatMessage(parts);
                    break;
                case "GNS":
                    message = new GnsMessage(parts);
                    break;
                case GsaMessage.TYPE:
                    message = new GsaMessage(parts);
                    break;
                case "GST":
                    message = new GstMessage(parts);
                    break;
                case "RMC":
                    message = new RmcMessage(parts);
                    break;
                case "VTG":
                    message = new VtgMessage(parts);
                    break;
                case GsvMessage.TYPE:
                    message = new GsvMessage(parts);
                    break;
                case "JNP":
                    message = new JnpMessage(parts);
                    break;
                case JshowMessage.TYPE:
                    message = new JshowMessage(parts);
                    break;
                case "ZDA":
                    message = new ZdaMessage(parts);
                    break;
                case "RRE":
                    message = new RreMessage(parts);
                    break;
                case "JMODES":
                    message = new JmodesMessage(parts);
                    break;
                case JwaasprnMessage.TYPE:
                    message = new JwaasprnMessage(parts);
                    break;
                case "JMODE":
                    message = new JmodeMessage(parts);
                    break;
                case "JK":
                    message = new JkMessage(parts);
                    break;
                case "JI":
                    message = new JiMessage(parts);
                    break;
                // These keys keep their leading space, because the splitter only trims '$', '>',
                // CR and LF.
                case " Save Complete":
                    message = new SaveCompleteMessage(parts);
                    break;
                case " Resetting Memory":
                    message = new MemoryResetMessage(parts);
                    break;
                case "STARTED":
                    message = new StartedMessage(parts);
                    break;
                case "JDIFFX":
                    message = new JdiffxMessage(parts);
                    break;
                case "JDIFF":
                    message = new JdiffMessage(parts);
                    break;
                default:
                    // Unmatched ids become UnknownMessage, so null comes back only for an empty
                    // list.
                    message = new UnknownMessage(parts);
                    break;
            }
        }
        return message;
    }

    public static final Creator<NmeaMessage> CREATOR = new Creator<NmeaMessage>() {
        @Override
        public NmeaMessage createFromParcel(Parcel in) {
            List<String> parts = in.createStringArrayList();
            try {
                // Validate is not called on this path, and mRawMessage stays null.
                return fromParts(parts);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A ParseException has its stack trace printed and yields null.
            return null;
        }

        @Override
        public NmeaMessage[] newArray(int size) {
            return new NmeaMessage[size];
        }
    };

    public static String removeTalkerId(String s) {
        // Only these seven prefixes are stripped, and only once, e.g. "GNGNS" becomes "GNS".
        if (s.startsWith("GP") ||
                s.startsWith("GN") ||
                s.startsWith("GL") ||
                s.startsWith("GB") ||
                s.startsWith("GA") ||
                s.startsWith("BD") ||
                s.startsWith("GQ")
                ) {
            return s.substring(2);
        } else {
            return s;
        }
    }
}
