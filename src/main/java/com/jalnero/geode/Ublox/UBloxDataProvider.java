package com.jalnero.geode.Ublox;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * The phone's own u-blox GNSS, reached through LocationManager alone: NMEA from the GPS provider,
 * UBX frames through sendExtraCommand (the vendor framework answers in the same Bundle).
 */
public class UBloxDataProvider {

    public static final String UBX_COMMAND = "send_ubx";
    public static final String KEY_FRAME = "ubx_frame";
    public static final String KEY_REPLY = "ubx_reply";

    private static final String TAG = "UBX";

    private final LocationManager mLocationManager;
    private OnNmeaMessageListener mNmeaListener;

    /** Keeps the GPS engine running while NMEA is wanted; the fixes themselves are not used. */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    public UBloxDataProvider(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    /**
     * Registers for NMEA (delivered through handler) and GPS updates; Android 7.0 and later only.
     * False when NMEA cannot be had: no location permission, or the listener was refused.
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean start(OnNmeaMessageListener listener, Handler handler) {
        try {
            if (!mLocationManager.addNmeaListener(listener, handler)) {
                return false;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No permission for NMEA: " + e.getMessage());
            return false;
        }
        mNmeaListener = listener;
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, mLocationListener, handler.getLooper());
        } catch (RuntimeException e) {
            Log.w(TAG, "GPS updates not started: " + e.getMessage());
        }
        return true;
    }

    public synchronized void stop() {
        if (mNmeaListener != null) {
            mLocationManager.removeNmeaListener(mNmeaListener);
        }
        mNmeaListener = null;
        try {
            mLocationManager.removeUpdates(mLocationListener);
        } catch (RuntimeException e) {
            Log.w(TAG, "Removing GPS updates failed: " + e.getMessage());
        }
    }

    /**
     * Hands one UBX frame to the GNSS and returns the frames it answered with, or null for no
     * answer. Blocks for as long as the framework takes.
     */
    public byte[] sendFrame(byte[] frame) {
        Bundle extras = new Bundle();
        extras.putByteArray(KEY_FRAME, frame);
        try {
            mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, UBX_COMMAND, extras);
        } catch (RuntimeException e) {
            Log.w(TAG, "sendExtraCommand failed: " + e.getMessage());
            return null;
        }
        return extras.getByteArray(KEY_REPLY);
    }
}
