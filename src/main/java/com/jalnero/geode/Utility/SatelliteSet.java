package com.jalnero.geode.Utility;

import com.jalnero.geode.messages.GsaMessage;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Satellites in view (from GSV) with their tracking state (from GSA). Written by the service thread
 * and read by the UI, so every method is synchronized and readers get copies.
 */
public class SatelliteSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GSA sentences closer together than this, with no GSV between them, belong to one epoch (e.g.
     * two GSA for one system with more than 12 satellites used).
     */
    private static final long GSA_EPOCH_GAP_MS = 100;

    // Satellite's equals and hashCode go by number and talker.
    private final List<Satellite> mSatellites = new ArrayList<>();

    /** System ids whose tracking was already reset in the current GSA epoch. */
    private final Set<Integer> mEpochGsIds = new HashSet<>();
    private boolean mGsvSinceGsa = true;
    private long mLastGsaTime;
    private boolean mHasGsa;

    public SatelliteSet() {
    }

    /** Updates satellites already known (same number and talker) and adds the others. */
    public synchronized void addSatellites(List<Satellite> satellites) {
        if (satellites == null) {
            return;
        }
        for (Satellite satellite : satellites) {
            int index = mSatellites.indexOf(satellite);
            if (index >= 0) {
                mSatellites.get(index).update(satellite);
            } else {
                mSatellites.add(satellite);
            }
        }
        mGsvSinceGsa = true;
    }

    /**
     * Marks the satellites of the GSA's system as used or not. The first GSA of a system in an
     * epoch clears that system's earlier state, so satellites no longer used drop out of the count.
     * Without a system id field (NMEA before 4.10) the system comes from the talker.
     */
    public synchronized void addGsa(GsaMessage gsa) {
        int gsId = gsa.hasGsid() ? gsa.getGsId() : gsIdOfTalker(gsa.getTalker());
        long now = System.currentTimeMillis();
        if (mGsvSinceGsa || now - mLastGsaTime >= GSA_EPOCH_GAP_MS) {
            mEpochGsIds.clear();
        }
        mGsvSinceGsa = false;
        mLastGsaTime = now;
        mHasGsa = true;

        boolean newEpoch = mEpochGsIds.add(gsId);
        Set<Integer> used = gsa.getSatellites();
        for (Satellite satellite : mSatellites) {
            if (newEpoch && belongsTo(satellite, gsId)) {
                satellite.setTracking(Satellite.TRACKING_UNKNOWN);
            }
            satellite.updateTracking(gsId, used.contains(satellite.getSatelliteNumber()));
        }
    }

    /** Drops satellites not seen for maxAge ms; a GSA as old no longer counts either. */
    public synchronized void removeOldSatellites(long maxAge) {
        Iterator<Satellite> iterator = mSatellites.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isOld(maxAge)) {
                iterator.remove();
            }
        }
        if (mHasGsa && System.currentTimeMillis() - mLastGsaTime >= maxAge) {
            mHasGsa = false;
        }
    }

    /** Copies of the satellites, safe to keep and read on another thread. */
    public synchronized List<Satellite> getSatellites() {
        List<Satellite> copy = new ArrayList<>(mSatellites.size());
        for (Satellite s : mSatellites) {
            Satellite c = new Satellite(s.getSatelliteNumber(), s.getElevation(), s.getAzimuth(), s.getStrength(), s.getTalker());
            c.setTracking(s.getTracking());
            copy.add(c);
        }
        return copy;
    }

    public synchronized int getSatelliteCount() {
        return mSatellites.size();
    }

    public synchronized boolean hasGsa() {
        return mHasGsa;
    }

    /** Satellites used in the solution, as the last GSA epoch reported. */
    public synchronized int getTrackedSatellitesCount() {
        int count = 0;
        for (Satellite satellite : mSatellites) {
            if (satellite.getTracking() == Satellite.TRACKING_TRACKED) {
                count++;
            }
        }
        return count;
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    // Global signal ids as Satellite uses them: 1 GPS, 2 GLONASS, 3 Galileo, 5 BeiDou, 4/6 QZSS.
    private static int gsIdOfTalker(String talker) {
        if (talker == null) {
            return 0;
        }
        switch (talker) {
            case Satellite.GPS_TALKER: return GsaMessage.GPS_ID;
            case Satellite.GLONASS_TALKER: return GsaMessage.GLONASS_ID;
            case Satellite.GALILEO_TALKER: return GsaMessage.GALILEO;
            case Satellite.BEIDOU_TALKER:
            case Satellite.BEIDOU_TALKER_ALT: return GsaMessage.BEIDOU;
            case Satellite.QZSS_TALKER:
            case Satellite.QZSS_TALKER_ALT: return GsaMessage.POTENTIAL_QZSS;
            default: return 0;
        }
    }

    private static boolean belongsTo(Satellite satellite, int gsId) {
        int own = gsIdOfTalker(satellite.getTalker());
        return own != 0 && (own == gsId || (own == GsaMessage.POTENTIAL_QZSS && gsId == GsaMessage.POTENTIAL_QZSS_ALT));
    }
}
