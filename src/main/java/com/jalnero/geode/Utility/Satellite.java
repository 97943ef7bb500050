/*
 * Holds one satellite's sky position, signal strength and tracking state, identified by talker and
 * satellite number. The is* methods classify the constellation from the talker and number ranges,
 * update refreshes position and strength from a newer reading, and updateTracking folds in GSA
 * tracking data. The constructor and update stamp the wall-clock time, so isOld can flag entries
 * not refreshed recently. equals and hashCode use number and talker, so the same number under two
 * talkers gives two distinct satellites. mTalker must be non-null, since most checks call equals
 * on it.
 */
package com.jalnero.geode.Utility;

import android.support.annotation.NonNull;

import com.jalnero.geode.messages.GsaMessage;

import java.io.Serializable;

/**
 * Holds satellite data.
 */

public class Satellite implements Comparable<Satellite>, Serializable {

    /**
     * Age limit in milliseconds, the same unit that isOld compares against.
     */
    public static final long DEFAULT_MAX_AGE = 2000; // 2 seconds

    // tracking state of the satellite
    public static final int TRACKING_UNKNOWN = 0;
    public static final int TRACKING_TRACKED = 1;
    public static final int TRACKING_UNTRACKED = 2;

    public static final String BEIDOU_TALKER_ALT = "BD";

    public static final String BEIDOU_TALKER = "GB";
    public static final String GPS_TALKER = "GP";
    public static final String GLONASS_TALKER = "GL";
    public static final String GALILEO_TALKER = "GA";
    public static final String QZSS_TALKER = "GQ";
    public static final String QZSS_TALKER_ALT = "QZ";

    public static final int GPS_ID_MIN = 1;
    public static final int GPS_ID_MAX = 32;

    public static final int SBAS_ID_MIN = 33;
    public static final int SBAS_ID_MAX = 64;

    public static final int GLONASS_ID_MIN = 65;
    public static final int GLONASS_ID_MAX = 96;

    public static final int BEIDOU_ID_MIN = 201;
    public static final int BEIDOU_ID_MAX = 235;

    public static final int QZSS_ID_MIN = 193;
    public static final int QZSS_ID_MAX = 200;


    private int mSatelliteNumber;
    private int mElevation;
    private int mAzimuth;
    private int mStrength;
    private int mTracking = TRACKING_UNKNOWN;

    /**
     * -1 means no GSA signal id has been accepted yet; hasGsId tests for it.
     */
    private int mGsId = -1; // global signal id, if available
    private long mUpdateTime;

    private String mTalker;

    public Satellite(int satelliteNumber, int elevation, int azimuth,
                     int strength, String talker) {
        mSatelliteNumber = satelliteNumber;
        mElevation = elevation;
        mAzimuth = azimuth;
        mStrength = strength;
        mTalker = talker;
        mUpdateTime = System.currentTimeMillis();
    }

    /**
     * Copies only elevation, azimuth and strength; number, talker, tracking state and signal id
     * are kept, and the timestamp restarts.
     */
    public void update(Satellite update) {
        mElevation = update.getElevation();
        mAzimuth = update.getAzimuth();
        mStrength = update.getStrength();
        mUpdateTime = System.currentTimeMillis();
    }

    public boolean isGps() {
        return mTalker.equals(GPS_TALKER) && mSatelliteNumber >= GPS_ID_MIN && mSatelliteNumber <= GPS_ID_MAX;
    }

    public boolean isGlonass() {
        return mTalker.equals(GLONASS_TALKER) && mSatelliteNumber >= GLONASS_ID_MIN && mSatelliteNumber <= GLONASS_ID_MAX;
    }

    public boolean isBeidou() {
        return (mTalker.equals(BEIDOU_TALKER) || mTalker.equals(BEIDOU_TALKER_ALT))
                && mSatelliteNumber >= BEIDOU_ID_MIN && mSatelliteNumber <= BEIDOU_ID_MAX;
    }

    /**
     * Unlike the other checks, this one ignores the talker except for Galileo, so a GP satellite
     * numbered 40 counts as SBAS while a GA one does not.
     */
    public boolean isSbas() {
        return mSatelliteNumber >= SBAS_ID_MIN && mSatelliteNumber <= SBAS_ID_MAX && !mTalker.equals(GALILEO_TALKER);
    }

    public boolean isQzss() {
        return mSatelliteNumber >= QZSS_ID_MIN && mSatelliteNumber <= QZSS_ID_MAX
                && (mTalker.equals(QZSS_TALKER) || mTalker.equals(QZSS_TALKER_ALT));
    }

    /**
     * Inclusive: with maxAge 2000, an entry last updated exactly 2000 ms ago is already old.
     */
    public boolean isOld(long maxAge) {
        return System.currentTimeMillis() - mUpdateTime >= maxAge;
    }

    public boolean isGalileo() {
        return mTalker.equals(GALILEO_TALKER);
    }

    public int getSatelliteNumber() {
        return mSatelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.mSatelliteNumber = satelliteNumber;
    }

    public int getElevation() {
        return mElevation;
    }

    public void setElevation(int elevation) {
        this.mElevation = elevation;
    }

    public int getAzimuth() {
        return mAzimuth;
    }

    public void setAzimuth(int azimuth) {
        this.mAzimuth = azimuth;
    }

    public int getStrength() {
        return mStrength;
    }

    public int getTracking() {
        return mTracking;
    }

    public void setTracking(int tracking){
        mTracking = tracking;
    }

    public void setStrength(int strength) {
        this.mStrength = strength;
    }

    public String getTalker() {
        return mTalker;
    }

    public void setTalker(String talker) {
        this.mTalker = talker;
    }

    /**
     * Tracking only moves upward here: a fixed report sets TRACKED, and an unfixed one turns
     * UNKNOWN into UNTRACKED but never demotes TRACKED. For example, a GL satellite at UNKNOWN
     * that receives the GLONASS id with fixed false becomes UNTRACKED, and a later fixed report
     * makes it TRACKED. An id that does not match the talker changes neither the state nor mGsId.
     */
    public void updateTracking(int gsId, boolean fixed) {
        // SBAS satellites are always tracking by definition
        if(this.isSbas()) {
            mTracking = TRACKING_TRACKED;
        } else {
            // update gsId only if it matches the talker
            if (isGsIdValid(gsId)) {
                mGsId = gsId;
                if (fixed) {
                    mTracking = TRACKING_TRACKED;
                } else if (mTracking == TRACKING_UNKNOWN) {
                    mTracking = TRACKING_UNTRACKED;
                }
            }
        }
    }

    // global signal ids: 1 GPS, 2 GLONASS, 3 Galileo, 5 BeiDou, 4 and 6 QZSS
    private boolean isGsIdValid(int gsId) {
        if (gsId == GsaMessage.GPS_ID && mTalker.equals(GPS_TALKER)) {
            return true;
        } else if (gsId == GsaMessage.GLONASS_ID && mTalker.equals(GLONASS_TALKER)) {
            return true;
        } else if (gsId == GsaMessage.BEIDOU && (mTalker.equals(BEIDOU_TALKER) || mTalker.equals(BEIDOU_TALKER_ALT))) {
            return true;
        } else if (gsId == GsaMessage.GALILEO && mTalker.equals(GALILEO_TALKER)) {
            return true;
        } else if ((gsId == GsaMessage.POTENTIAL_QZSS || gsId == GsaMessage.POTENTIAL_QZSS_ALT)
                && (mTalker.equals(QZSS_TALKER) || mTalker.equals(QZSS_TALKER_ALT))) {
            return true;
        }
        // Any other pairing is rejected, including a talker not listed above.
        return false;
    }

    public int getGsId() {
        return mGsId;
    }

    public boolean hasGsId() {
        return mGsId != -1;
    }

    @Override
    public int compareTo(@NonNull Satellite sat) {
        if (this.getSatelliteNumber() > sat.getSatelliteNumber()) {
            return 1;
        } else if (this.getSatelliteNumber() == sat.getSatelliteNumber()) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof Satellite)) {
            return false;
        }
        Satellite sat = (Satellite)obj;
        return (this.getSatelliteNumber() == sat.getSatelliteNumber()) && (this.getTalker().equals(sat.getTalker()));
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal satellites share a hash.
        return 31 * getSatelliteNumber() + getTalker().hashCode();
    }
}
