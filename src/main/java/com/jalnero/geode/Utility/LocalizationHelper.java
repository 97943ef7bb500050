package com.jalnero.geode.Utility;

import android.content.Context;

/**
 * Static access to the app's resources for code that has no Context (the configuration model).
 * GeodeApplication.onCreate calls init, before any activity or service runs.
 */
public class LocalizationHelper {
    private static volatile Context sContext;

    private LocalizationHelper() { }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    static Context getContext() {
        Context context = sContext;
        if (context == null) {
            throw new IllegalStateException("LocalizationHelper.init(Context) has not been called.");
        }
        return context;
    }
}
