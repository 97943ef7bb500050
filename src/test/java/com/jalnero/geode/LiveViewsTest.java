/*
 * Runs MainActivity against a connected GeodeStandIn through AppHost and checks that the
 * receiver's live output reaches the location page, the sky plot, the terminal, an NMEA capture
 * file and Android's GPS test provider, and that changed preferences reformat the location page.
 * Each test first calls connect(), which launches the activity and links the geode. Later checks
 * poll through live(), because the data shows up only after AppHost has run the app's pending
 * work. setPreference() takes the activity through pause, stop, restart and resume around a
 * PrefActivity, so the main screen reads the new value when it comes back.
 */
package com.jalnero.geode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import standin.GeodeStandIn;
import standin.UbloxStandIn;

/** Issue 8 jobs 4, 5, 7, 8, 14, 15: what the connected Geode's live data does to the screens. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHost and its own
     * app state.
     */
    private final AppHost host = new AppHost();
    /**
     * The controller is kept so that setPreference() can drive MainActivity's lifecycle around the
     * preferences screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GeodeStandIn geode;

    /**
     * Stops whatever the host started, the geode included, even when a test fails part way.
     */
    @After
    public void tearDown() {
        host.stopAll();
    }

    /**
     * The first live() condition also waits for the satellite count, which is only complete from
     * the second epoch on. The assertions after it can therefore read fields without waiting
     * again.
     */
    @Test
    public void locationPageShowsTheLivePosition() throws Exception {
        connect();
        // the requested/applied correction only comes from the JDIFF poll
        // 28 used in the GSA epoch + the 3 SBAS satellites Satellite always counts as tracked; the count
        // is whole from the second epoch on (the first GSA comes before any GSV)
        live("the JDIFF correction and satellites", () -> text(R.id.location_info_correction).equals(geode.appliedCorrection())
                && text(R.id.location_info_satellites).equals("31 used"));
        assertEquals("AUTO", text(R.id.location_info_requested_correction));
        // Latitude and longitude are shown as decimal degrees with eight decimals and a degree
        // sign, formatted with Locale.US so the decimal point does not depend on the JVM's locale.
        assertEquals(String.format(Locale.US, "%.8f\u00b0", geode.latitude()), text(R.id.location_info_latitude));
        assertEquals(String.format(Locale.US, "%.8f\u00b0", geode.longitude()), text(R.id.location_info_longitude));
        assertEquals("164.042 ft", text(R.id.location_info_altitude)); // 50 m in the default unit
        assertEquals("DGPS", text(R.id.location_info_fix));
        String dops = text(R.id.location_info_pdop) + " " + text(R.id.location_info_hdop) + " " + text(R.id.location_info_vdop);
        // Each DOP must be one digit, a point, one digit and then "00". The all-zero string is
        // ruled out so that unset values fail the test.
        assertTrue(dops, dops.matches("\\d\\.\\d00 \\d\\.\\d00 \\d\\.\\d00") && !dops.equals("0.000 0.000 0.000"));
    }

    @Test
    public void skyplotShowsTheSatellites() throws Exception {
        connect();
        // The id is used as it is spelled in R.
        main.findViewById(R.id.action_skyploit).performClick();
        ViewGroup points = main.findViewById(R.id.skyplot_point_container);
        // GPS, SBAS, GLONASS, Galileo and BeiDou satellites of the stand-in's sky
        live("the satellites on the sky plot", () -> points.findViewById(209) != null);
        for (int prn : new int[] {2, 46, 66, 11, 209}) {
            TextView point = points.findViewById(prn);
            assertNotNull("satellite " + prn, point);
            assertEquals(String.valueOf(prn), point.getText().toString());
        }
    }

    @Test
    public void terminalShowsLinesAndSendsTypedCommands() throws Exception {
        connect();
        main.findViewById(R.id.action_terminal).performClick();
        live("NMEA lines in the terminal", () -> text(R.id.terminal_output).contains("$GPGGA,"));
        // The app sends "$JI" on its own when it connects, so the count is taken before typing.
        // That way the final assertion proves the typed command went out exactly once.
        int sent = Collections.frequency(geode.receivedLines(), "$JI");
        ((EditText) main.findViewById(R.id.terminal_input)).setText("$JI");
        main.findViewById(R.id.terminal_send_button).performClick();
        live("the reply after the typed command", () -> {
            String out = text(R.id.terminal_output);
            // The search for the reply starts at the echoed "> $JI", so a "$>JI" line printed
            // earlier is not counted.
            return out.indexOf("$>JI,GD334455,", out.indexOf("> $JI")) > 0;
        });
        assertEquals(sent + 1, Collections.frequency(geode.receivedLines(), "$JI"));
    }

    @Test
    public void recordsNmeaToAFileWhileTheTimerRuns() throws Exception {
        connect();
        main.findViewById(R.id.action_terminal).performClick();
        // Waits until the terminal page exists, because findViewById would return null before
        // that.
        live("the terminal page", () -> main.findViewById(R.id.terminal_capture_button) != null);
        TextView capture = main.findViewById(R.id.terminal_capture_button);
        assertEquals(main.getString(R.string.start_data_capture), capture.getText().toString());
        capture.performClick();
        live("the timer to run", () -> !text(R.id.terminal_timer).equals("00:00:00"));
        assertEquals(main.getString(R.string.stop_data_capture), capture.getText().toString());
        capture.performClick();
        // Stopping the capture resets the timer to "00:00:00". This is what marks the end of the
        // recording here.
        live("the timer to stop", () -> text(R.id.terminal_timer).equals("00:00:00"));
        assertEquals(main.getString(R.string.start_data_capture), capture.getText().toString());
        // Only names with an eight-digit date and a six-digit time count, and the first capture
        // must have made exactly one such file.
        File[] files = host.app.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("nmea_\\d{8}_\\d{6}\\.txt"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertTrue(lines.toString(), lines.size() > 1 && lines.stream().allMatch(l -> l.startsWith("$")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("$GPGGA,")));

        // restarted while the file of its second already exists: the recording continues that file
        SimpleDateFormat second = new SimpleDateFormat("yyyyMMdd_HHmmss");
        List<File> taken = new ArrayList<>();
        // Makes empty files for the names of the next ten seconds, all counted from one clock
        // reading t. The restart then lands on an existing name. createNewFile returns false for a
        // name that is already there, so only files made here go into taken.
        for (long t = System.currentTimeMillis(), i = 0; i < 10; i++) {
            File file = new File(files[0].getParentFile(), "nmea_" + second.format(new Date(t + 1000 * i)) + ".txt");
            if (file.createNewFile()) taken.add(file);
        }
        capture.performClick();
        // One of these files growing past zero bytes shows that the restart wrote into the file
        // that was already there, not into a new one.
        live("the restarted recording's lines", () -> taken.stream().anyMatch(f -> f.length() > 0));
        // Stops the second recording before teardown.
        capture.performClick();
    }

    @Test
    @Config(shadows = UbloxStandIn.class)
    public void mockLocationsFeedAndroidsGpsProvider() throws Exception {
        // as on a device, where the deprecated setting reads "0"
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        connect();
        setPreference("key_pref_mock_locations", true);
        // Because of the @Config shadow, the LocationManager's shadow is a UbloxStandIn, which
        // records the mock locations the app pushes.
        UbloxStandIn gps = Shadow.extract(host.app.getSystemService(Context.LOCATION_SERVICE));
        live("the receiver's position on the GPS provider", () -> gps.lastMockLocation() != null
                && Math.abs(gps.lastMockLocation().getLatitude() - geode.latitude()) < 1e-7);
        Location mock = gps.lastMockLocation();
        assertEquals(LocationManager.GPS_PROVIDER, mock.getProvider());
        assertEquals(geode.longitude(), mock.getLongitude(), 1e-7);
        assertEquals(geode.altitude() - 32.1, mock.getAltitude(), 1e-3); // MSL + geoid separation
        assertTrue(mock.isMock());
        // turned off, the test provider goes again
        setPreference("key_pref_mock_locations", false);
        // Turning the preference off must remove GPS_PROVIDER as a test provider.
        live("the test provider removed", () -> !gps.isTestProvider(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void preferencesChangeTheLocationPage() throws Exception {
        connect();
        // The longitude is set before any preference changes, so the page shows it in each new
        // format.
        geode.setLongitude(-0.1276);
        setPreference("key_pref_units", "metric");
        setPreference("key_pref_position_format", "deg_m");
        live("metric altitude", () -> text(R.id.location_info_altitude).equals("50.000 m"));
        // In degrees and minutes, 0.1276° is 0.1276 × 60 = 7.656', shown with five decimals. With
        // no hemisphere letter, the sign stays on the degrees, as "-0".
        assertEquals("-0\u00b0 7.65600'", text(R.id.location_info_longitude));
        setPreference("key_pref_show_hemisphere", true);
        // With the hemisphere shown, the sign is dropped and replaced by N/S or E/W.
        assertEquals("45\u00b0 30.07407' N", text(R.id.location_info_latitude));
        assertEquals("0\u00b0 7.65600' W", text(R.id.location_info_longitude));
    }

    /**
     * Has to run before text(), setPreference() or any use of geode, since those read the fields
     * it sets.
     */
    private void connect() throws Exception {
        controller = host.launchMain();
        main = controller.get();
        geode = host.connectGeode(main);
    }

    private void live(String what, BooleanSupplier condition) {
        // Polls for up to 15000 ms. The text in what names the awaited state in the message if it
        // never arrives.
        host.waitFor(what, 15000, condition);
    }

    private String text(int id) {
        return AppHost.text(main, id);
    }

    /** Menu > Preferences, the user changes one preference as its click or dialog would, then returns. */
    private void setPreference(String key, Object value) {
        // MainActivity starts PrefActivity from the menu. Robolectric only records that intent, so
        // the activity is built from it by hand below.
        shadowOf(main).clickMenuItem(R.id.nav_preferences);
        // Pausing and stopping main here matches what happens when PrefActivity covers it.
        controller.pause().stop();
        ActivityController<PrefActivity> prefs =
                Robolectric.buildActivity(PrefActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Runs pending transactions so the preference fragment is attached before it is looked up.
        prefs.get().getFragmentManager().executePendingTransactions();
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // Calls the change listener as the framework would before storing a value. A listener that
        // rejects the value fails the test.
        assertTrue(listener == null || listener.onPreferenceChange(preference, value));
        // A ListPreference takes a String. Any other key must be a TwoStatePreference taking a
        // Boolean, otherwise the casts throw.
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else {
            ((TwoStatePreference) preference).setChecked((Boolean) value);
        }
        prefs.pause().stop().destroy();
        controller.restart().resume(); // restart() also starts
        // Runs the work that the resumed activity posted, so the new setting is applied before the
        // caller checks the screen.
        host.step();
    }
}
