/*
 * Robolectric tests of the receiver settings screens: the settings page in MainActivity's pager,
 * ConfigAdvancedActivity and the older ConfigNmeaActivity. Each test connects through
 * host.connectGeode, waits until the screen shows the settings read from the receiver, changes
 * controls, and taps the fab to save. The test then checks what the receiver now holds and waits
 * for the $JSAVE line it got. Read-back is tested by building a new screen, either with a pause
 * and resume of MainActivity or by destroying and rebuilding the activity with the same intent.
 * Small view helpers find controls by id in an Activity or a View and test their checked, selected
 * or text state.
 */
package com.jalnero.geode;

import static com.jalnero.geode.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.jalnero.geode.ConfigurationScreens.ConfigAdvancedActivity;
import com.jalnero.geode.ConfigurationScreens.ConfigFragment;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.GeodeStandIn;

/** The Geode settings page, the advanced settings and the deprecated NMEA screen. */
@RunWith(RobolectricTestRunner.class)
public class GeodeSettingsTest {
    /**
     * One AppHost per test instance; JUnit makes a new instance for each test method.
     */
    private final AppHost host = new AppHost();
    /**
     * Kept as a field so the tests can check what the receiver got and holds after each save.
     */
    private GeodeStandIn geode;

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void settingsPageReadsSavesAndReReadsTheReceiverSettings() throws Exception {
        // The controller is kept so the test can pause and resume MainActivity later and force a
        // new settings page.
        ActivityController<MainActivity> controller = host.launchMain();
        MainActivity main = controller.get();
        geode = host.connectGeode(main);
        View p = openSettingsPage(main);
        // Index 4 is the settings page, the fifth page that only exists while connected.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_content_view)).getCurrentItem());
        // The page shows its controls before the read ends, so the wait holds off until the read
        // values are in: VTG on, precision 7 and the 10 Hz rate enabled.
        host.waitFor("the receiver's settings", 10000, () -> checked(p, R.id.config_nmea_vtg)
                && "7".equals(text(p, R.id.config_nmea_precision)) && p.findViewById(R.id.config_update_rate_10hz).isEnabled());
        for (int id : new int[] {R.id.config_nmea_gga, R.id.config_nmea_gsa, R.id.config_nmea_gsv, R.id.config_nmea_rmc,
                R.id.config_nmea_talker_gps, R.id.config_nmea_talker_glonass}) {
            assertTrue(checked(p, id));
        }
        assertFalse(checked(p, R.id.config_nmea_zda) || checked(p, R.id.config_nmea_gll));
        assertTrue(p.findViewById(R.id.config_update_rate_1hz).isSelected());
        assertTrue(p.findViewById(R.id.config_update_rate_5hz).isEnabled());

        // Changes: ZDA on, VTG off, precision 7 down two steps to 5, and the rate set to 5 Hz.
        p.findViewById(R.id.config_nmea_zda).performClick();
        p.findViewById(R.id.config_nmea_vtg).performClick();
        p.findViewById(R.id.config_nmea_precision_minus_button).performClick();
        p.findViewById(R.id.config_nmea_precision_minus_button).performClick();
        p.findViewById(R.id.config_update_rate_5hz).performClick();
        View fab = p.findViewById(R.id.fab);
        // The fab is only enabled when the page holds unsaved changes.
        assertTrue(fab.isEnabled());
        fab.performClick();
        host.waitFor("the receiver to save", 10000, () -> geode.receivedLines().contains("$JSAVE"));
        // 5 is the starting 7 minus the two minus clicks.
        assertEquals(5, geode.precision());
        Map<String, Double> on = geode.sentencesOn(false);
        // Every sentence that is on reports the new rate of 5, including GLGSV from the GLONASS
        // talker.
        assertEquals(Double.valueOf(5.0), on.get("GPZDA"));
        assertEquals(Double.valueOf(5.0), on.get("GPGGA"));
        assertEquals(Double.valueOf(5.0), on.get("GLGSV"));
        assertFalse(on.containsKey("GPVTG"));

        Fragment before = settingsPage(main);
        controller.pause().resume();
        // The new page must read ZDA on from the receiver, and its fab must be disabled, since
        // nothing has changed yet.
        host.waitFor("a new page to read the receiver", 10000, () -> settingsPage(main) != before && settingsPage(main).getView() != null
                && checked(settingsPage(main).getView(), R.id.config_nmea_zda)
                && !settingsPage(main).getView().findViewById(R.id.fab).isEnabled());
        View q = settingsPage(main).getView();
        assertFalse(checked(q, R.id.config_nmea_vtg));
        assertEquals("5", text(q, R.id.config_nmea_precision));
        assertTrue(q.findViewById(R.id.config_update_rate_5hz).isSelected());
        assertFalse(q.findViewById(R.id.config_update_rate_1hz).isSelected());

        // a new rate stays a change to save when a sentence box goes back to its stored state
        q.findViewById(R.id.config_update_rate_1hz).performClick();
        q.findViewById(R.id.config_nmea_zda).performClick();
        q.findViewById(R.id.config_nmea_zda).performClick();
        assertTrue(q.findViewById(R.id.fab).isEnabled());
        q.findViewById(R.id.config_update_rate_5hz).performClick();

        // a cleared precision field is a change, and saving it keeps the stored precision
        ((TextView) q.findViewById(R.id.config_nmea_precision)).setText("");
        q.findViewById(R.id.config_nmea_precision_minus_button).performClick();
        assertTrue(q.findViewById(R.id.fab).isEnabled());
        // Counts the saves so far, so the wait below can tell when this save has arrived.
        int saves = Collections.frequency(geode.receivedLines(), "$JSAVE");
        q.findViewById(R.id.fab).performClick();
        host.waitFor("the second save", 10000, () -> Collections.frequency(geode.receivedLines(), "$JSAVE") > saves);
        // The cleared field must not be sent as precision 0.
        assertFalse(geode.receivedLines().contains("$JNP,0"));
    }

    @Test
    public void settingsPageRefusesToSaveOnlyWhileRecording() throws Exception {
        ActivityController<MainActivity> controller = host.launchMain();
        MainActivity main = controller.get();
        geode = host.connectGeode(main);
        File dir = main.getExternalFilesDir(null);
        // Pass one starts recording and pass two stops it, because each tap on capture toggles.
        // The save must be refused only on the first pass.
        for (boolean recording : new boolean[] {true, false}) {
            // start, then stop, recording from the terminal
            main.findViewById(R.id.action_terminal).performClick();
            host.waitFor("the terminal page", 5000, () -> main.findViewById(R.id.terminal_capture_button) != null);
            main.findViewById(R.id.terminal_capture_button).performClick();
            // The wait needs one file in total. On the second pass the first pass's file is
            // already there, so the wait passes at once.
            host.waitFor("the recording file", 10000, () -> dir.list() != null && dir.list().length == 1);
            host.step();
            main.findViewById(R.id.action_home).performClick();
            Fragment before = settingsPage(main);
            // Pause and resume make a new settings page, so each pass checks a page built in the
            // current recording state.
            controller.pause().resume();
            main.findViewById(R.id.action_receiver_settings).performClick();
            host.waitFor("a new page with the receiver's settings", 10000, () -> settingsPage(main) != before && settingsPage(main).getView() != null
                    && checked(settingsPage(main).getView(), R.id.config_nmea_vtg)
                    && "7".equals(text(settingsPage(main).getView(), R.id.config_nmea_precision)));
            View p = settingsPage(main).getView();
            // Turning ZDA on makes a change, so the fab will try to save.
            p.findViewById(R.id.config_nmea_zda).performClick();
            p.findViewById(R.id.fab).performClick();
            host.step();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The "capture in progress" dialog must show exactly when recording, and be absent on
            // the second pass.
            assertEquals(recording, dialog != null && dialog.isShowing()
                    && shows(dialog.getWindow().getDecorView(), main.getString(R.string.capture_in_progress_message)));
            // While recording the save is refused: after dismissing the dialog and pumping, no
            // $JSAVE must have reached the receiver.
            if (recording) {
                dialog.dismiss();
                host.pump(300);
                assertFalse(geode.receivedLines().contains("$JSAVE"));
            } else {
                host.waitFor("the receiver to save", 10000, () -> geode.receivedLines().contains("$JSAVE"));
            }
        }
    }

    @Test
    public void advancedSettingsAreSavedReadBackAndFactoryReset() throws Exception {
        MainActivity main = host.launchMain().get();
        geode = host.connectGeode(main);
        openSettingsPage(main).findViewById(R.id.config_advanced).performClick();
        // The advanced screen is opened from the settings page and rebuilt from the intent
        // MainActivity started.
        Intent intent = started(main, ConfigAdvancedActivity.class);
        ActivityController<ConfigAdvancedActivity> controller = Robolectric.buildActivity(ConfigAdvancedActivity.class, intent).setup();
        ConfigAdvancedActivity adv = controller.get();
        // Waits for the read values: mask 5, SBAS and correction on auto, 115200 baud, and mixed
        // mode on.
        host.waitFor("the advanced settings", 10000, () -> "5".equals(text(adv, R.id.config_advanced_mask_angle))
                && selected(adv, R.id.config_adv_sbas_auto) && selected(adv, R.id.config_adv_correction_auto)
                && selected(adv, R.id.config_adv_baud_115200) && checked(adv, R.id.config_advanced_mode_mixed));
        assertTrue(checked(adv, R.id.config_advanced_mode_sure_track) && checked(adv, R.id.config_advanced_mode_rtcm));
        assertFalse(checked(adv, R.id.config_advanced_mode_gps_only) || checked(adv, R.id.config_advanced_mode_null_nmea));

        ((TextView) adv.findViewById(R.id.config_advanced_mask_angle)).setText("15");
        // Picks WAAS, SBAS correction and 57600 baud, then toggles GPS-only on and mixed off.
        for (int id : new int[] {R.id.config_adv_sbas_waas, R.id.config_adv_correction_sbas, R.id.config_adv_baud_57600,
                R.id.config_advanced_mode_gps_only, R.id.config_advanced_mode_mixed}) {
            adv.findViewById(id).performClick();
        }
        assertTrue(adv.findViewById(R.id.fab).isEnabled());
        adv.findViewById(R.id.fab).performClick();
        host.waitFor("the receiver to save", 10000, () -> geode.receivedLines().contains("$JSAVE"));
        assertEquals(15, geode.maskAngle());
        // The WAAS choice must reach the receiver as exactly this PRN list, and SBAS must be the
        // only correction it includes.
        assertEquals(Arrays.asList("133", "135", "138"), geode.sbasPrns());
        assertEquals(Collections.singletonList("SBAS"), geode.diffIncludes());
        assertEquals("57600", geode.baud(false));
        // The TreeSet compares the modes without regard to order. After the change GPS-only
        // replaces mixed, and GLOFIX and SURETRACK stay.
        assertEquals(new TreeSet<>(Arrays.asList("GLOFIX", "GPSONLY", "SURETRACK")), geode.modes());

        // The screen is destroyed and built again from the same intent, so the new one must read
        // the saved values back from the receiver.
        controller.pause().stop().destroy();
        ConfigAdvancedActivity again = Robolectric.buildActivity(ConfigAdvancedActivity.class, intent).setup().get();
        host.waitFor("the saved settings read back", 10000, () -> "15".equals(text(again, R.id.config_advanced_mask_angle))
                && selected(again, R.id.config_adv_sbas_waas) && selected(again, R.id.config_adv_correction_sbas)
                && selected(again, R.id.config_adv_baud_57600) && checked(again, R.id.config_advanced_mode_gps_only));
        assertFalse(checked(again, R.id.config_advanced_mode_mixed));
        // the baud alone is a change to save
        again.findViewById(R.id.config_adv_baud_19200).performClick();
        assertTrue(again.findViewById(R.id.fab).isEnabled());
        again.findViewById(R.id.fab).performClick();
        host.waitFor("the new baud", 10000, () -> "19200".equals(geode.baud(false)));
        // "+" at the 0..60 filter's top leaves 60
        ((TextView) again.findViewById(R.id.config_advanced_mask_angle)).setText("60");
        again.findViewById(R.id.config_advanced_mask_angle_plus_button).performClick();
        assertEquals("60", text(again, R.id.config_advanced_mask_angle));
        again.findViewById(R.id.fab).performClick();
        host.waitFor("the mask of 60", 10000, () -> geode.maskAngle() == 60);

        // factory reset: the receiver resets its configuration, then the app pushes its defaults and re-reads them
        again.findViewById(R.id.config_advanced_reset_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset dialog's negative button is the soft reset.
        assertEquals(again.getString(R.string.config_advanced_soft_reset), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor("the resetting message", 10000, () -> shows(again.getWindow().getDecorView(), again.getString(R.string.config_advanced_resetting_message)));
        // After the reset the screen shows the app's defaults: mask 10, null-NMEA on, auto SBAS
        // and correction, 115200 baud.
        host.waitFor("the defaults on screen", 10000, () -> "10".equals(text(again, R.id.config_advanced_mask_angle))
                && checked(again, R.id.config_advanced_mode_null_nmea) && selected(again, R.id.config_adv_sbas_auto)
                && selected(again, R.id.config_adv_correction_auto) && selected(again, R.id.config_adv_baud_115200));
        assertEquals(new TreeSet<>(Arrays.asList("GLOFIX", "MIXED", "NULLNMEA", "SURETRACK")), geode.modes());
        assertEquals(8, geode.precision());
        java.util.List<String> lines = geode.receivedLines();
        // Exactly one $JRESET is sent, and the defaults, such as $JNMEA,GGAALLGNSS,YES, come after
        // it. The order is needed because the reset would wipe defaults sent before it.
        int reset = lines.indexOf("$JRESET");
        assertEquals(reset, lines.lastIndexOf("$JRESET"));
        assertTrue(lines.indexOf("$JNMEA,GGAALLGNSS,YES") > reset);
    }

    @Test
    public void deprecatedNmeaScreenReadsAndSavesSentencesTalkersPrecisionAndBinaryMessages() throws Exception {
        MainActivity main = host.launchMain().get();
        geode = host.connectGeode(main);
        // The older NMEA screen is built directly from a new intent, with no path from the main
        // screen.
        Intent intent = new Intent(main, ConfigNmeaActivity.class);
        ActivityController<ConfigNmeaActivity> controller = Robolectric.buildActivity(ConfigNmeaActivity.class, intent).setup();
        ConfigNmeaActivity nmea = controller.get();
        host.waitFor("the receiver's settings", 10000, () -> "7".equals(text(nmea, R.id.config_nmea_precision))
                && checked(nmea, R.id.config_nmea_vtg) && checked(nmea, R.id.config_nmea_talker_glonass));
        assertTrue(checked(nmea, R.id.config_nmea_gga) && checked(nmea, R.id.config_nmea_talker_gps));
        assertFalse(checked(nmea, R.id.config_nmea_zda) || checked(nmea, R.id.config_nmea_bin1) || checked(nmea, R.id.config_nmea_bin95));

        // Turns binary messages 1 and 95 on, VTG off, and lowers precision three times, from 7 to
        // 4.
        for (int id : new int[] {R.id.config_nmea_bin1, R.id.config_nmea_bin95, R.id.config_nmea_vtg, R.id.config_nmea_precision_minus_button,
                R.id.config_nmea_precision_minus_button, R.id.config_nmea_precision_minus_button}) {
            nmea.findViewById(id).performClick();
        }
        assertTrue(nmea.findViewById(R.id.fab).isEnabled());
        nmea.findViewById(R.id.fab).performClick();
        host.waitFor("the receiver to save", 10000, () -> geode.receivedLines().contains("$JSAVE"));
        assertEquals(4, geode.precision());
        assertEquals(new TreeSet<>(Arrays.asList(1, 95)), geode.binaryOn(false).keySet());
        assertFalse(geode.sentencesOn(false).containsKey("GPVTG"));
        // GLGSV is still on at 1.0, since this screen has no rate control.
        assertEquals(Double.valueOf(1.0), geode.sentencesOn(false).get("GLGSV"));

        controller.pause().stop().destroy();
        // A rebuilt screen must read back precision 4, both binary messages and GGA. Message 65
        // and VTG must stay off.
        ConfigNmeaActivity again = Robolectric.buildActivity(ConfigNmeaActivity.class, intent).setup().get();
        host.waitFor("the saved settings read back", 10000, () -> "4".equals(text(again, R.id.config_nmea_precision))
                && checked(again, R.id.config_nmea_bin1) && checked(again, R.id.config_nmea_bin95) && checked(again, R.id.config_nmea_gga));
        assertFalse(checked(again, R.id.config_nmea_bin65) || checked(again, R.id.config_nmea_vtg));
    }

    /** The settings page the pager holds now: the app makes it anew whenever it hears the receiver is connected. */
    private static Fragment settingsPage(MainActivity main) {
        return ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.main_content_view)).getAdapter()).getItem(4);
    }

    /** Taps the settings tab and returns the page's view once the page is resumed. */
    private View openSettingsPage(MainActivity main) {
        main.findViewById(R.id.action_receiver_settings).performClick();
        // The one-element array lets the lambda store its find. If more than one ConfigFragment is
        // resumed, the last in the manager's list is kept.
        Fragment[] page = new Fragment[1];
        host.waitFor("the settings page", 5000, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ConfigFragment && f.isResumed()) {
                    page[0] = f;
                }
            }
            return page[0] != null;
        });
        return page[0].getView();
    }

    /**
     * Drains the queue of started activities until one targets cls. Entries before it are consumed
     * and dropped.
     */
    private static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; a partial match
     * does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws ClassCastException if the id is not a CompoundButton, and NullPointerException if the
     * id is not found.
     */
    private static boolean checked(Object root, int id) {
        return ((CompoundButton) find(root, id)).isChecked();
    }

    private static boolean selected(Object root, int id) {
        return find(root, id).isSelected();
    }

    /**
     * Looks the id up in an Activity's window or under a View. Any other root type fails the cast.
     */
    private static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }
}
