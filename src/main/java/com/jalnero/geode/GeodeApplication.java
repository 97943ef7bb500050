package com.jalnero.geode;

import android.app.Application;

import com.jalnero.geode.Utility.LocalizationHelper;

/**
 * Gives the static helpers the app Context before any activity or service starts, including when
 * the system restarts the sticky GeodeService on its own.
 */
public class GeodeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LocalizationHelper.init(this);
    }
}
