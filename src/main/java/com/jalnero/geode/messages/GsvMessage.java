/*
 * Parses one GSV sentence, already split into fields, into the total message count, this message's
 * number, the satellites-in-view count and up to four satellite blocks. The blocks start at index
 * 4, four fields each (id, elevation, azimuth, strength), and each complete block becomes a
 * Satellite tagged with the talker id. The counts are parsed independently, each with a has-flag
 * that is false when its field is not a number. Validate only checks that the four header fields
 * exist.
 */
package com.jalnero.geode.messages;

import android.util.Log;

import com.jalnero.geode.Utility.Satellite;

import java.util.ArrayList;
import java.util.List;

public class GsvMessage extends NmeaMessage {
    public static final String TYPE = "GSV";
    public static final int MINIMUM_LENGTH = 4;

    static final int CHECKSUM = 0;
    static final int ID = 0;
    /**
     * Indexes from the front, while SAT through STRENGTH are offsets inside each four-field
     * satellite block.
     */
    static final int TOTAL = 1;
    static final int NUM = 2;
    static final int NUM_SAT = 3;

    static final int SAT = 0;
    static final int ELEVATION = 1;
    static final int AZIMUTH = 2;
    static final int STRENGTH = 3;
    static final int SIG_ID = 1;

    int mNumSat;
    int mMessageNumber;
    int mTotalMessages;
    List<Satellite> mSatellites;

    boolean mHasNumSat = false;
    boolean mHasMessageNumber = false;
    boolean mHasTotalMessages = false;


    protected GsvMessage(List<String> parts) {
        super();
        mData = parts;
        // mData must be set first, since parseSatellites reads it and calls getTalker.
        mSatellites = parseSatellites();
        try {
            mNumSat = parseNumSat();
            mHasNumSat = true;
        } catch (NumberFormatException ex) {
            mHasNumSat = false;
        }
        try {
            mMessageNumber = parseMessageNumber();
            mHasMessageNumber = true;
        } catch (NumberFormatException ex) {
            mHasMessageNumber = false;
        }
        try {
            mTotalMessages = parseTotalMessages();
            mHasTotalMessages = true;
        } catch (NumberFormatException ex) {
            mHasTotalMessages = false;
        }
    }

    @Override
    public boolean Validate() {
        return mData.size() >= MINIMUM_LENGTH;
    }

    private int parseNumSat() throws NumberFormatException {
        // A list shorter than four fields makes get throw IndexOutOfBoundsException out of the
        // constructor, which this catch does not cover.
        return Integer.parseInt(mData.get(NUM_SAT));
    }

    private int parseMessageNumber() throws NumberFormatException {
        return Integer.parseInt(mData.get(NUM));
    }

    private int parseTotalMessages() throws NumberFormatException {
        return Integer.parseInt(mData.get(TOTAL));
    }

    public String getTalker(){
        try {
            return mData.get(ID).substring(0, 2);
        } catch (IndexOutOfBoundsException ex) {
            return "";
        }
    }

    private List<Satellite> parseSatellites() {
        List<Satellite> satelliteList = new ArrayList<Satellite>();

        // Blocks sit at indexes 4, 8, 12 and 16, so at most four satellites are read per sentence.
        int spacer = 4;
        int nextSatIndex = spacer;

        for(int itr = 0; itr< 4; itr++){
            try {
                // A block is read only if its last field exists: with 20 fields the block at 16
                // passes (19 < 20), and with 19 it is skipped.
                if ( (nextSatIndex + STRENGTH) < mData.size() ) {
                    // An empty field anywhere in a block drops the whole block, such as a
                    // satellite reported without a strength.
                    if (!mData.get(nextSatIndex + SAT).isEmpty() &&
                            !mData.get(nextSatIndex + ELEVATION).isEmpty() &&
                            !mData.get(nextSatIndex + AZIMUTH).isEmpty() &&
                            !mData.get(nextSatIndex + STRENGTH).isEmpty()) {
                        int sat = Integer.parseInt(mData.get(nextSatIndex + SAT));
                        int elevation = Integer.parseInt(mData.get(nextSatIndex + ELEVATION));
                        int azimuth = Integer.parseInt(mData.get(nextSatIndex + AZIMUTH));
                        int strength = Integer.parseInt(mData.get(nextSatIndex + STRENGTH));
                        Satellite satellite = new Satellite(sat, elevation, azimuth, strength, getTalker());

                        satelliteList.add(satellite);
                    }
                }
            } catch(Exception ex){
                // A non-numeric field drops only its block, and the loop goes on.
                Log.d("geode.MainActivity", "Error parsing satellite data");
            }

            // Advanced outside the try, so a failed block still moves on to the next one.
            nextSatIndex += spacer;
        }

        return satelliteList;
    }

    public boolean hasNumSatellites() {return mHasNumSat;}
    public boolean hasTotalMessages() { return mHasTotalMessages; }
    public boolean hasMessageNumber() {return  mHasMessageNumber; }
    public boolean hasSatellites() { if(mSatellites != null) return mSatellites.size() > 0; else return false; }

    public int getNumSat() {return mNumSat;}
    public int getTotalMessages() { return mTotalMessages; }
    public int getMessageNumber() {return  mMessageNumber; }
    public List<Satellite> getSatellites() { return mSatellites; }
}
