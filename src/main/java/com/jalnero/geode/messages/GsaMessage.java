/*
 * Parses a GSA sentence, already split into fields, into PDOP, HDOP, VDOP, the position mode, the
 * system id and the set of satellite ids, all in the constructor. Each value has a has-flag that
 * is set false when its field fails to parse as a number, leaving the value at its default. DOPs,
 * the system id and the end of the satellite range are counted back from end(), which treats an
 * 18-field sentence as if it had the trailing system id, so both layouts share one set of offsets.
 * Validate only checks the field count, and it runs after the constructor has parsed.
 */
package com.jalnero.geode.messages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GsaMessage extends NmeaMessage{
    public static final String TYPE = "GSA";
    public static final int MINIMUM_LENGTH = 18;

    static final int CHECKSUM = 0;
    static final int ID = 0;
    static final int SAT_MODE = 1;
    static final int POS_MODE = 2;
    /**
     * MODE_2D and MODE_3D are values read from the POS_MODE field, not indexes.
     */
    static final int MODE_2D = 2;
    static final int MODE_3D = 3;
    /**
     * SAT_START and POS_MODE index from the front; SAT_END, VDOP, HDOP, PDOP and GSID are
     * subtracted from end().
     */
    static final int SAT_START = 3;
    static final int SAT_END = 4;
    static final int VDOP = 2;
    static final int HDOP = 3;
    static final int PDOP = 4;
    static final int GSID = 1;

    /**
     * Values callers can compare with getGsId().
     */
    public static final int GPS_ID = 1;
    public static final int GLONASS_ID = 2;
    public static final int GALILEO = 3;
    public static final int BEIDOU = 5;
    public static final int POTENTIAL_QZSS = 4;
    public static final int POTENTIAL_QZSS_ALT = 6;

    float mPdop;
    float mHdop;
    float mVdop;
    int mGsId;
    String mMode;
    Set<Integer> mSatellites;

    /**
     * When a flag is false the matching value keeps its default of 0 or null, so callers should
     * check the flag before reading the value.
     */
    boolean mHasVdop = false;
    boolean mHasHdop = false;
    boolean mHasPdop = false;
    boolean mHasMode = false;
    boolean mHasSatellites = false;
    boolean mHasGsId = false;


    protected GsaMessage(List<String> parts) {
        super();
        mData = parts;
        // Each field is parsed on its own, so a blank field (parseFloat("") throws
        // NumberFormatException) clears only its own flag; an index past the list throws out of
        // the constructor instead.
        try {
            mPdop = parsePdop();
            mHasPdop = true;
        } catch (NumberFormatException ex) {
            mHasPdop = false;
        }
        try {
            mHdop = parseHdop();
            mHasHdop = true;
        } catch (NumberFormatException ex) {
            mHasHdop = false;
        }
        try {
            mVdop = parseVdop();
            mHasVdop = true;
        } catch (NumberFormatException ex) {
            mHasVdop = false;
        }
        try {
            // Values other than 2 or 3 give "" with mHasMode still true.
            mMode = parsePositionMode();
            mHasMode = true;
        } catch (NumberFormatException ex) {
            mHasMode = false;
        }
        try {
            mGsId = parseGsId();
            mHasGsId = true;
        } catch (NumberFormatException ex) {
            mHasGsId = false;
        }
        mSatellites = parseSatellites();
        // True only when at least one id parsed.
        mHasSatellites = mSatellites.size() > 0;
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }

    /**
     * The field count as if the trailing system id were there: a sentence of MINIMUM_LENGTH
     * fields, as before NMEA 4.10, ends with VDOP.
     */
    private int end() {
        return mData.size() == MINIMUM_LENGTH ? mData.size() + 1 : mData.size();
    }

    private float parsePdop() throws NumberFormatException {
        // Counted from the end: with 19 fields, PDOP is at 15, HDOP at 16, VDOP at 17 and the
        // system id at 18. With 18 fields the same indexes hold and there is no system id.
        int pdopIndex = end() - PDOP;
        return Float.parseFloat(mData.get(pdopIndex));
    }

    private float parseHdop() throws NumberFormatException {
        int hdopIndex = end() - HDOP;
        return Float.parseFloat(mData.get(hdopIndex));
    }

    private float parseVdop() throws NumberFormatException {
        int vdopIndex = end() - VDOP;
        return Float.parseFloat(mData.get(vdopIndex));
    }

    private int parseGsId() throws NumberFormatException {
        int gsidIndex = end() - GSID;
        // A sentence without the system id parses "" here, so it has none.
        return Integer.parseInt(gsidIndex < mData.size() ? mData.get(gsidIndex) : "");
    }

    private String parsePositionMode() throws NumberFormatException {
        // The fix mode is at index 2, e.g. "3" gives "3D" and "1" gives "".
        int positionModeInt = Integer.parseInt(mData.get(POS_MODE));
        switch (positionModeInt){
            case MODE_2D:
                return "2D";
            case MODE_3D:
                return "3D";
            default:
                return "";
        }
    }

    private Set<Integer> parseSatellites() {
        int length = end();
        Set<Integer> satellites = new HashSet<>();
        // With 19 fields, end() is 19 and i runs from 3 to 14, twelve id slots; 18 fields give the
        // same range because end() is 19 there too. Repeated ids collapse in the set.
        for (int i = SAT_START; i < length - SAT_END; ++i) {
            try {
                // Blank slots are skipped here, and non-numeric ones by the catch.
                if(!mData.get(i).isEmpty())
                    satellites.add(Integer.parseInt(mData.get(i)));
            } catch (NumberFormatException ex) {
                // Malformed satellite ids are skipped.
            }
        }
        return satellites;
    }

    public String getTalker(){
        try {
            // E.g. "GNGSA" gives "GN"; an empty list or a first field under two characters lands
            // in the catch and gives "".
            return mData.get(ID).substring(0, 2);
        } catch (IndexOutOfBoundsException ex) {
            return "";
        }
    }


    public boolean hasSatellites() {
        return mHasSatellites;
    }

    public float getPdop() {
        return mPdop;
    }

    public float getHdop() {
        return mHdop;
    }

    public float getVdop() {
        return mVdop;
    }

    public int getGsId() { return mGsId; }

    public boolean hasGsid() { return mHasGsId; }

    public boolean hasPdop() {
        return mHasPdop;
    }

    public boolean hasVdop() {
        return mHasVdop;
    }

    public boolean hasHdop() {
        return mHasHdop;
    }

    public String getPositionMode() {
        return mMode;
    }

    public boolean hasPositionMode() {
        return mHasMode;
    }

    public Set<Integer> getSatellites() {
        // Returns the set held by this message, not a new one.
        return mSatellites;
    }
}
