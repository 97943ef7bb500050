/*
 * Publishes receiver positions to Android's location service through a named test provider. start
 * registers and enables the provider and sets mStarted. pushMockLocation turns a GeodePosition
 * into a Location whose extras carry precision and correction values, then sets it on the
 * provider. stop removes the provider. pushMockLocation does nothing until start has succeeded,
 * and any failure while setting a location calls stop, so later pushes are dropped until start
 * runs again.
 */
package com.jalnero.geode.Utility;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.jalnero.geode.R;
import com.jalnero.geode.Utility.position.GeodePosition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Test Provider
 */
public class MockLocationProvider
{
    /**
     * These factors turn dilution of precision into error values when the receiver gives no direct
     * estimate: HRMS scales HDOP, VRMS scales VDOP and RMS_3D scales PDOP.
     */
    public static final float RMS_3D = 0.383014f;
    public static final float VRMS = 0.51f;
    public static final float HRMS = .3f;

    String mProviderName;
    Context mContext;
    boolean mStarted = false;

    public MockLocationProvider(String name, Context context)
    {
        mProviderName = name;
        mContext = context;
    }

    public boolean isStarted()
    {
        return mStarted;
    }

    /**
     * The flags register no network, satellite, cell or cost requirement, support for altitude,
     * speed and bearing, low power and fine accuracy. A SecurityException, raised when the app may
     * not mock locations, leaves mStarted false.
     */
    public void start()
    {
        try
        {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            locationManager.addTestProvider(mProviderName, false, false, false, false,
                    true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(mProviderName, true);
            mStarted = true;
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            mStarted = false;
        }
    }

    /**
     * Each extra below is added only when the position reports that field as present under the
     * timeout check.
     */
    public void pushMockLocation(GeodePosition position, String modelName, String modelVersion)
    {
        if( !mStarted )
        {
            return;
        }

        // Passed as the timeout argument to each has-check below.
        long SIGNAL_TIMEOUT = 2000L;

        Location mockLocation = new Location(mProviderName);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setLatitude(position.getLatitude());
        mockLocation.setLongitude(position.getLongitude());
        // Altitude is the MSL height plus the geoid separation when both are present; for example,
        // MSL 100.0 with undulation -30.5 gives 69.5. Otherwise the MSL value is used as is, even
        // when hasAltitudeMsl is false.
        if( position.hasUndulation(SIGNAL_TIMEOUT) && position.hasAltitudeMsl() )
        {
            mockLocation.setAltitude(position.getAltitudeMsl() + (double)position.getUndulationGeoSep());
        }
        else
        {
            mockLocation.setAltitude(position.getAltitudeMsl());
        }

        Bundle bundle = new Bundle();
        // Accuracy prefers the receiver's horizontal error; otherwise it is HRMS times HDOP, so
        // HDOP 1.2 gives 0.36. With neither, accuracy stays unset.
        if( position.hasEhe(SIGNAL_TIMEOUT) )
        {
            mockLocation.setAccuracy(position.getEhe());
        }
        else if( position.hasHdop(SIGNAL_TIMEOUT) )
        {
            mockLocation.setAccuracy(HRMS * position.getHdop());
        }

        // The vertical error extra follows the same rule, with VRMS times VDOP as the fallback;
        // for example, VDOP 2.0 gives 1.02.
        if( position.hasEve(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.vrms_key), position.getEve());
        }
        else if( position.hasVdop(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.vrms_key), VRMS * position.getVdop());
        }

        if( position.hasHdop(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.hdop_key), position.getHdop());
        }

        if( position.hasNumSatellites(SIGNAL_TIMEOUT) )
        {
            bundle.putInt(mContext.getString(R.string.satellites_key), position.getNumSatellites());
        }

        if( position.hasDiffAge(SIGNAL_TIMEOUT) )
        {
            bundle.putDouble(mContext.getString(R.string.diffAge_key), position.getDiffAge());
        }

        if( position.hasFixQuality(SIGNAL_TIMEOUT) )
        {
            bundle.putInt(mContext.getString(R.string.diffStatus_key), position.getFixQualityInt());
        }

        if( position.hasDiffId(SIGNAL_TIMEOUT) )
        {
            bundle.putString(mContext.getString(R.string.diffId_key), position.getDiffId());
        }

        if( position.hasAltitudeMsl(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.mslHeight_key), (float)position.getAltitudeMsl());
        }

        if( position.hasUndulation(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.undulation_key), position.getUndulationGeoSep());
        }

        if( position.hasUtcTime(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.utcTime_key), position.getUtcTime());
            Log.d(MockLocationProvider.class.getCanonicalName(), "UTC TIME: " + position.getUtcTime());
        }

        if( position.hasPdop(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.pdop_key), position.getPdop());
        }

        if( position.hasVdop(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.vdop_key), position.getVdop());
        }

        // The 3D RMS falls back to RMS_3D times PDOP; for example, PDOP 2.0 gives about 0.766.
        if( position.has3DRms(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.threedRms_key), position.get3DRms());
        }
        else if( position.hasPdop(SIGNAL_TIMEOUT) )
        {
            bundle.putFloat(mContext.getString(R.string.threedRms_key), RMS_3D * position.getPdop());
        }

        // These two extras are written on every push, whatever the position holds, and all bundle
        // keys come from string resources.
        bundle.putString(mContext.getString(R.string.mockProvider_key), mContext.getString(R.string.mockProvider));
        bundle.putString(mContext.getString(R.string.receiverModel_key), modelName + " " + modelVersion);
        mockLocation.setExtras(bundle);

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        try
        {
            // makeComplete is looked up by reflection; if the platform lacks it,
            // NoSuchMethodException reaches a catch below, which stops the provider before any
            // location is set.
            Method locationJellyBeanFixMethod = android.location.Location.class.getMethod("makeComplete");
            if (locationJellyBeanFixMethod != null)
            {
                locationJellyBeanFixMethod.invoke(mockLocation);
            }

            locationManager.setTestProviderLocation(mProviderName, mockLocation);
        }
        catch (InvocationTargetException e)
        {
            // Each failure stops the provider and clears mStarted, so later pushes return early
            // until start is called again.
            e.printStackTrace();
            stop();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            stop();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            stop();
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * The provider is removed when start added it, or while mock locations are allowed; mStarted
     * is cleared either way. The deprecated setting reads "0" or nothing on current platforms.
     */
    public void stop()
    {
        if( mStarted || isMockLocationEnabled() )
        {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            locationManager.removeTestProvider(mProviderName);
        }

        mStarted = false;
    }

    // Static method to close a lingering mock if one existed
    public static void forceStop(LocationManager locationManager, String providerName)
    {
        // Any exception is printed and swallowed, so this can be called whether or not the
        // provider exists.
        try
        {
            locationManager.removeTestProvider(providerName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean isMockLocationEnabled()
    {
        // Any value other than "0", null included, counts as enabled.
        String mockLocationCheck = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        return !"0".equals(mockLocationCheck);
    }
}
