package com.jalnero.geode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.jalnero.geode.ConnectDeviceScreen.DeviceListActivity;
import com.microsoft.appcenter.AppCenter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import standin.GeodeStandIn;

/**
 * Does the Android system's part that Robolectric leaves out: the user grants the permissions the
 * app asks for, started services receive their intents in onStartCommand, bound services hand
 * their binders to the app, and the main looper runs while background threads work, its clock
 * keeping pace with real time. Each test starts as a fresh process would: process-wide singletons of
 * the libraries are emptied, and a crash of any app thread fails the test in {@link #stopAll()}.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public static final String GEODE_ADDRESS = "00:11:22:33:44:55";
    public static final String GEODE_NAME = "Geode GNS2";
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private volatile Throwable crash;
    // the Geode stand-in connectGeode started; stopAll stops it
    private GeodeStandIn geode;
    private long clock = System.currentTimeMillis();
    private int startId;

    public AppHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        // analytics go to this machine only
        AppCenter.setLogUrl("http://127.0.0.1:9");
        register(GeodeService.class);
        register(NtripService.class);
    }

    private <T extends Service> void register(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        services.put(cls.getName(), controller);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName()).get();
    }

    public ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        pump(200);
        return controller;
    }

    /**
     * The user taps the toolbar title (or picks "Change Device"), then picks the row whose label
     * contains {@code label} in the device list. As on Android, MainActivity is paused and stopped
     * while the list is in front, then restarted, handed the list's result and resumed.
     */
    public void pickDevice(MainActivity main, String label) {
        ShadowActivity shadowMain = shadowOf(main);
        ShadowActivity.IntentForResult request = shadowMain.getNextStartedActivityForResult();
        while (request != null && !request.intent.getComponent().getClassName().equals(DeviceListActivity.class.getName())) {
            request = shadowMain.getNextStartedActivityForResult();
        }
        if (request == null) {
            main.findViewById(R.id.toolbar_title).performClick();
            step();
            request = shadowMain.getNextStartedActivityForResult();
        }
        ActivityController<?> mainController = null;
        for (ActivityController<?> controller : activities) {
            if (controller.get() == main) {
                mainController = controller;
            }
        }
        mainController.pause();
        ActivityController<DeviceListActivity> list =
                Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        mainController.stop();
        ListView view = list.get().findViewById(R.id.device_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i).toString().contains(label)) {
                shadowOf(view).performItemClick(i);
                break;
            }
        }
        ShadowActivity shadowList = shadowOf(list.get());
        list.pause();
        mainController.restart();
        shadowMain.receiveResult(request.intent, shadowList.getResultCode(), shadowList.getResultIntent());
        mainController.resume();
        list.stop().destroy();
        step();
    }

    /** Pairs and starts the Geode stand-in, picks it in the device list and waits until connected. */
    public GeodeStandIn connectGeode(MainActivity main) throws Exception {
        geode = new GeodeStandIn(GEODE_ADDRESS, GEODE_NAME);
        geode.setPeriodMillis(200);
        geode.pair();
        geode.start();
        pickDevice(main, GEODE_NAME);
        ViewPager pager = main.findViewById(R.id.main_content_view);
        waitFor("the Geode to connect", 10000, () -> pager.getAdapter().getCount() == 5);
        return geode;
    }

    /**
     * Hands every started-service intent to its service, then runs the main looper once. As on
     * Android, the intents an activity started one after another reach onStartCommand before
     * anything else runs on the main thread.
     */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller =
                    intent.getComponent() == null ? null : services.get(intent.getComponent().getClassName());
            if (controller != null) {
                controller.get().onStartCommand(intent, 0, ++startId);
            }
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
    }

    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Stops the Geode stand-in connectGeode started, then the activities and services. */
    public void stopAll() {
        if (geode != null) {
            geode.stop();
        }
        for (ActivityController<?> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app or the test
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
                // a service that already stopped itself
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        if (crash != null) {
            throw new AssertionError("an app thread crashed", crash);
        }
    }

    /** The text of the TextView with the id in the activity, or "" when there is none. */
    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The text of the TextView with the id in the dialog, or "" when there is none. */
    public static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /** The text of the TextView with the id under the parent, or "" when there is none. */
    public static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View view) {
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
