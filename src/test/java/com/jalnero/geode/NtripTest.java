/*
 * Drives the NTRIP configuration screen end to end under Robolectric against a local NtripCaster
 * whose credential is "user:pass". Each test gets its own AppHost, caster and view of the screen's
 * shared preferences, and tearDown stops both. The helpers open the screen, click and advance the
 * host with step(), and download the mount-point list, waiting until the caster's two mounts
 * appear in the spinner. The tests cover the screen's refusal toasts and saved settings, a GGA
 * relay that brings the receiver to RTK and then stops, a quick restart with no receiver, and the
 * wrong-password and missing-GGA failures.
 */
package com.jalnero.geode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.jalnero.geode.ConfigurationScreens.ConfigNtripActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.GeodeStandIn;
import standin.NtripCaster;

@RunWith(RobolectricTestRunner.class)
public class NtripTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh host,
     * caster and preferences handle.
     */
    private final AppHost host = new AppHost();
    /**
     * Field initializers cannot throw checked exceptions, so startCaster turns the caster's
     * IOException into an AssertionError.
     */
    private final NtripCaster caster = startCaster();
    /**
     * This is the preference file the screen writes its key_ntrip_* values to, so the test can
     * check saved settings without using the UI.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences(ConfigNtripActivity.NAME, 0);

    @After
    public void tearDown() {
        host.stopAll();
        caster.close();
    }

    /** Job 12: refused without host, port or mount point; download lists the caster's mount points; save stores them. */
    @Test
    public void downloadsMountPointsAndSavesSettings() {
        ConfigNtripActivity a = open(new Intent(host.app, ConfigNtripActivity.class)).get();
        // The start button checks host, then port, then mount point, and shows one toast per
        // click; filling each field in turn moves the refusal to the next check.
        click(a, R.id.ntrip_start_button);
        assertToast(R.string.config_ntrip_no_host_set);
        type(a, R.id.ntrip_ip, "127.0.0.1");
        click(a, R.id.ntrip_start_button);
        assertToast(R.string.config_ntrip_no_port_set);
        type(a, R.id.ntrip_port, String.valueOf(caster.getPort()));
        click(a, R.id.ntrip_start_button);
        assertToast(R.string.config_ntrip_no_mount_point);
        // None of the three refused starts may start the service.
        assertFalse(host.service(NtripService.class).isStarted());

        type(a, R.id.ntrip_user, "user");
        type(a, R.id.ntrip_password, "pass");
        // download waits until the spinner holds exactly two entries, listed in the caster's
        // order: OPEN at index 0, AUTH at index 1.
        Spinner spinner = download(a);
        assertEquals("OPEN", spinner.getAdapter().getItem(0).toString());
        assertEquals("AUTH", spinner.getAdapter().getItem(1).toString());
        spinner.setSelection(1);
        // The fab saves the form; each key checked below must match what was typed or selected.
        click(a, R.id.fab);
        assertEquals("127.0.0.1", prefs.getString("key_ntrip_server", null));
        assertEquals(String.valueOf(caster.getPort()), prefs.getString("key_ntrip_port", null));
        // User and password are stored under separate keys and joined here so they compare against
        // the caster's "user:pass".
        assertEquals("user:pass", prefs.getString("key_ntrip_user", null) + ":" + prefs.getString("key_ntrip_password", null));
        assertEquals("AUTH", prefs.getString("key_ntrip_current_mp", null));
        // The raw source table is stored as well, so it must contain the STR record for the OPEN
        // mount.
        assertTrue(prefs.getString("key_ntrip_source_table", "").contains("STR;OPEN;"));

        // the screen opened again shows what was saved
        ConfigNtripActivity again = open(new Intent(host.app, ConfigNtripActivity.class)).get();
        assertEquals("AUTH", ((Spinner) again.findViewById(R.id.ntrip_mount_points)).getSelectedItem().toString());
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.ntrip_ip)).getText().toString());
        // downloading again keeps it selected
        assertEquals("AUTH", download(again).getSelectedItem().toString());
    }

    /**
     * Job 13: started from the Geode settings page in GGA mode on the AUTH mount, the receiver's GGA goes to
     * the caster, RTCM reaches the receiver, its fix turns RTK and the toolbar shows corrections applied;
     * stopped from the toolbar indicator's screen, the relay ends and the indicator goes.
     */
    @Test
    public void relaysCorrectionsUntilRtkAndStops() throws Exception {
        // The receiver must be connected through MainActivity so it can supply the GGA and receive
        // the RTCM.
        ActivityController<MainActivity> mc = host.launchMain();
        MainActivity main = mc.get();
        GeodeStandIn geode = host.connectGeode(main);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_receiver_settings);
        host.step();
        main.findViewById(R.id.config_ntrip).performClick();
        // MainActivity is paused because the settings card launched ConfigNtripActivity over it;
        // open() then checks the started intent targets that screen.
        mc.pause();
        ActivityController<ConfigNtripActivity> cc = open(shadowOf(main).getNextStartedActivity());
        ConfigNtripActivity a = cc.get();
        type(a, R.id.ntrip_ip, "127.0.0.1");
        type(a, R.id.ntrip_port, String.valueOf(caster.getPort()));
        type(a, R.id.ntrip_user, "user");
        type(a, R.id.ntrip_password, "pass");
        download(a).setSelection(1);
        // Turns on sending the receiver's GGA to the caster, the mode the later GGA timeout
        // applies to.
        click(a, R.id.ntrip_gga_to_caster);
        // The start time is kept so the end of the test can wait until just past this start's GGA
        // timeout.
        long started = System.currentTimeMillis();
        click(a, R.id.ntrip_start_button);
        host.waitFor("an RTK fix from relayed RTCM", 15000, geode::isRtk);
        assertTrue(geode.rtcmFrameCount() > 0);
        // The caster must have received the receiver's GGA, with latitude 4530.0x N and longitude
        // 07336.1x W; on failure the message is the GGA that was received.
        assertTrue(caster.lastGga(), caster.lastGga().matches("\\$GPGGA,[^,]*,4530\\.0\\d+,N,07336\\.1\\d+,W,.*"));
        assertButton(a, R.string.config_ntrip_stop_button);

        cc.pause();
        mc.resume();
        nav.setSelectedItemId(R.id.action_home);
        View wrapper = main.findViewById(R.id.correction_type_wrapper);
        ImageView image = main.findViewById(R.id.correction_type_image);
        // The indicator tint is compared with equals, so the expected filter is built from the
        // same color and mode.
        PorterDuffColorFilter applied = new PorterDuffColorFilter(main.getColor(R.color.ntrip_connected), PorterDuff.Mode.SRC_ATOP);
        host.waitFor("the corrections-applied indicator", 10000,
                () -> wrapper.getVisibility() == View.VISIBLE && applied.equals(image.getColorFilter()));
        // the caster holds its frames: the fix leaves RTK while the stream stays open
        caster.setPaused(true);
        // The connecting color means the stream is still open but corrections are no longer being
        // applied.
        PorterDuffColorFilter open = new PorterDuffColorFilter(main.getColor(R.color.ntrip_connecting), PorterDuff.Mode.SRC_ATOP);
        host.waitFor("the connection-open indicator", 10000, () -> open.equals(image.getColorFilter()));
        // Frames resume so the stop below ends a live stream.
        caster.setPaused(false);

        // Tapping the indicator reopens the NTRIP screen, which must offer Stop.
        wrapper.performClick();
        mc.pause();
        ActivityController<ConfigNtripActivity> stop = open(shadowOf(main).getNextStartedActivity());
        assertButton(stop.get(), R.string.config_ntrip_stop_button);
        click(stop.get(), R.id.ntrip_start_button);
        // Stopping finishes asynchronously, so the test waits for the button label to change back
        // instead of asserting it straight away.
        host.waitFor("the start label", 5000, () -> stop.get().getString(R.string.config_ntrip_start_button)
                .equals(((Button) stop.get().findViewById(R.id.ntrip_start_button)).getText().toString()));
        stop.pause();
        mc.resume();
        host.waitFor("the indicator to go", 5000, () -> wrapper.getVisibility() == View.GONE);
        // The default of true makes this fail if the key was never written.
        assertFalse(prefs.getBoolean("key_ntrip_enabled", true));
        int frames = geode.rtcmFrameCount();
        // After 1.5 s the frame count must not change, which shows that no RTCM is relayed after
        // the stop.
        host.pump(1500);
        assertEquals(frames, geode.rtcmFrameCount());
        // past the GGA timeout of that start: no "no position fix" alert once stopped
        host.pump(started + 11000 - System.currentTimeMillis());
        Dialog last = ShadowDialog.getLatestDialog();
        // The assertion passes when there is no dialog, or when the latest dialog shows some other
        // message.
        assertFalse(last != null && a.getString(R.string.cannot_start_ntrip_no_fix)
                .equals(((TextView) last.findViewById(android.R.id.message)).getText().toString()));
    }

    /** Job 13: stopped and started again at once with no receiver connected, the new stream stays up. */
    @Test
    public void restartsAtOnceWithNoReceiver() {
        // MainActivity is launched only to be paused, so no receiver is ever connected.
        host.launchMain().pause();
        ConfigNtripActivity a = open(new Intent(host.app, ConfigNtripActivity.class)).get();
        type(a, R.id.ntrip_ip, "127.0.0.1");
        type(a, R.id.ntrip_port, String.valueOf(caster.getPort()));
        // Index 0 is the OPEN mount, which needs no user or password.
        download(a).setSelection(0);
        click(a, R.id.ntrip_start_button);
        // streamCount counts the streams the caster has accepted, so 1 means the first start
        // reached it.
        host.waitFor("the stream", 10000, () -> caster.streamCount() == 1 && host.service(NtripService.class).isConnected());
        // The second click stops the stream, and the label must read Start again at once.
        click(a, R.id.ntrip_start_button);
        assertButton(a, R.string.config_ntrip_start_button);
        // The third click starts again right after the stop, while the first stream may still be
        // closing.
        click(a, R.id.ntrip_start_button);
        host.waitFor("the second stream", 10000, () -> caster.streamCount() == 2 && host.service(NtripService.class).isConnected());
        host.pump(2500); // past the first stream's next read
        // Closing the first stream must not mark the second one as disconnected.
        assertTrue(host.service(NtripService.class).isConnected());
        assertButton(a, R.string.config_ntrip_stop_button);
    }

    /** Job 13 error paths: a wrong password shows unauthorized; GGA mode with no receiver times out with its message. */
    @Test
    public void refusesWrongPasswordAndTimesOutWithoutGga() {
        ConfigNtripActivity a = open(new Intent(host.app, ConfigNtripActivity.class)).get();
        type(a, R.id.ntrip_ip, "127.0.0.1");
        type(a, R.id.ntrip_port, String.valueOf(caster.getPort()));
        type(a, R.id.ntrip_user, "user");
        type(a, R.id.ntrip_password, "wrong");
        // This selects the AUTH mount with the wrong password, so the caster refuses it.
        download(a).setSelection(1);
        click(a, R.id.ntrip_start_button);
        String unauthorized = a.getString(R.string.ntrip_unauthorized);
        host.waitFor("the unauthorized message", 10000, () -> unauthorized.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(host.service(NtripService.class).isStarted());
        // A refused start must leave key_ntrip_enabled false; the true default catches a missing
        // key.
        assertFalse(prefs.getBoolean("key_ntrip_enabled", true));

        // GGA mode (NtripService.NtripTimeoutPeriod = 10 s): no receiver, so no valid GGA ever arrives
        type(a, R.id.ntrip_password, "pass");
        click(a, R.id.ntrip_gga_to_caster);
        click(a, R.id.ntrip_start_button);
        String noFix = a.getString(R.string.cannot_start_ntrip_no_fix);
        host.waitFor("the GGA timeout dialog", 15000, () -> ShadowDialog.getLatestDialog() != null
                && noFix.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // After the timeout the caster has accepted no stream and seen no GGA.
        assertEquals(0, caster.streamCount());
        assertNull(caster.lastGga());
        assertFalse(host.service(NtripService.class).isStarted());
    }

    private static NtripCaster startCaster() {
        try {
            return new NtripCaster(0, "user:pass", 200).start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private ActivityController<ConfigNtripActivity> open(Intent intent) {
        assertEquals(ConfigNtripActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, and step() lets its posted
        // work run.
        ActivityController<ConfigNtripActivity> c = Robolectric.buildActivity(ConfigNtripActivity.class, intent).setup();
        host.step();
        return c;
    }

    private Spinner download(ConfigNtripActivity a) {
        click(a, R.id.ntrip_download_button);
        Spinner spinner = a.findViewById(R.id.ntrip_mount_points);
        // The download finishes asynchronously; the wait fails after 15 s if the two mounts never
        // appear.
        host.waitFor("the mount points", 15000, () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        return spinner;
    }

    /**
     * Each click is followed by step() so the handlers' posted work runs before the next
     * assertion.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.step();
    }

    /**
     * Unlike click, typing does not step the host, because setText needs no posted work.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void assertToast(int id) {
        assertEquals(host.app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The start button's label tells whether the screen considers the relay running (Stop) or
     * stopped (Start).
     */
    private static void assertButton(Activity a, int id) {
        assertEquals(a.getString(id), ((Button) a.findViewById(R.id.ntrip_start_button)).getText().toString());
    }
}
