/*
 * Robolectric tests that drive MainActivity through a receiver's connection life and its side
 * screens, with every step run through the shared AppHost. Each test launches MainActivity,
 * usually connects through host.connectGeode, then taps views and waits for the pager's page count
 * to show the link state: 5 pages while connected and 4 otherwise. The tests also cover the help
 * email, the About dialog and the foreground notifications of NtripService and GeodeService. Waits
 * poll with a timeout through host.waitFor, and host.step or host.pump let queued work run before
 * assertions. tearDown calls host.stopAll after every test, so no connection or service carries
 * into the next test.
 */
package com.jalnero.geode;

import static com.jalnero.geode.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import com.jalnero.geode.ConnectDeviceScreen.DeviceListActivity;
import com.jalnero.geode.ConfigurationScreens.ConfigFragment;
import com.jalnero.geode.ConfigurationScreens.ConfigurationFragment;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.GeodeStandIn;
import standin.NtripCaster;
import standin.UbloxStandIn;

/** Jobs 3, 16, 17 and 20 of issue 8: connection states, help email, about dialog, service notifications. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * One AppHost per test instance; JUnit makes a new instance for each test method, so no host
     * state is shared between tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs even when a test fails, so the services and connections a failed test started are still
     * stopped.
     */
    @After
    public void tearDown() {
        host.stopAll();
    }

    /**
     * Job 3: connected icon and settings page; "Change Device" while connected ends connected to the
     * pick, u-blox and Geode in turn; Disconnect in the toolbar dialog goes back quietly.
     */
    @Test
    @Config(shadows = UbloxStandIn.class)
    public void connectsChangesDeviceThenDisconnectsFromTheToolbarDialog() throws Exception {
        MainActivity main = host.launchMain().get();
        host.connectGeode(main);
        ImageButton icon = main.findViewById(R.id.geode_connected_indicator_btn);
        assertEquals(View.GONE, main.findViewById(R.id.connecting_indicator).getVisibility());
        assertIcon(main, icon, R.drawable.ic_geode_connected, R.color.colorAccent);

        // The LOCATION_SERVICE system service is swapped for the UbloxStandIn shadow by the
        // @Config above, so Shadow.extract hands back that shadow and the test can feed the
        // phone-side device its NMEA.
        UbloxStandIn ublox = Shadow.extract(main.getSystemService(Context.LOCATION_SERVICE));
        ublox.startNmea(200);
        // The finally block stops the NMEA feed even when a device change fails, so it does not
        // keep running past this test.
        try {
            // Two full round trips check that switching back and forth works more than once, not
            // just from the first connection. Each change must end on its own settings page class
            // and its own latitude.
            for (int i = 0; i < 2; i++) {
                changeDevice(main, main.getString(R.string.device_list_ublox_row), main.getString(R.string.device_list_ublox_name),
                        ConfigurationFragment.class, "45.50000000\u00b0");
                changeDevice(main, AppHost.GEODE_NAME, AppHost.GEODE_NAME, ConfigFragment.class, "45.50123450\u00b0");
            }
        } finally {
            ublox.stopNmea();
        }

        // Tapping the toolbar title while connected opens a dialog titled with the device name,
        // whose negative button is Disconnect.
        main.findViewById(R.id.toolbar_title).performClick();
        host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.GEODE_NAME, text(dialog, R.id.alertTitle));
        assertEquals(main.getString(R.string.device_connect_dialog_disconnect),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ViewPager pager = main.findViewById(R.id.main_content_view);
        // Four pages means the settings page was removed, which is how the pager shows that the
        // link has ended.
        host.waitFor("the disconnect", 10000, () -> pager.getAdapter().getCount() == 4);
        assertIcon(main, icon, R.drawable.ic_geode_disconnected, R.color.colorDisabledText);
        // After the pump, the latest dialog must still be the Disconnect dialog. Any "device
        // disconnected" alert for a disconnect the user asked for would have replaced it.
        host.pump(300);
        assertSame("no alert for a disconnect the user asked for: " + text(ShadowDialog.getLatestDialog(), R.id.alertTitle),
                dialog, ShadowDialog.getLatestDialog());
    }

    /** Job 3: a link lost without the user asking shows the "device disconnected" alert. */
    @Test
    public void unexpectedLossShowsTheDisconnectedAlert() throws Exception {
        MainActivity main = host.launchMain().get();
        GeodeStandIn geode = host.connectGeode(main);
        // The link is cut from the receiver's side without the app asking, which must raise the
        // alert.
        geode.dropConnection();
        ViewPager pager = main.findViewById(R.id.main_content_view);
        host.waitFor("the loss", 10000, () -> pager.getAdapter().getCount() == 4);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.device_disconnected_title), text(alert, R.id.alertTitle));
        assertEquals(main.getString(R.string.device_disconnected_message) + " '" + AppHost.GEODE_NAME + "'",
                text(alert, android.R.id.message));
    }

    /** Job 3: a failed connection offers Retry; a retry to a receiver no longer paired asks to re-pair. */
    @Test
    public void failedConnectionOffersRetryAndUnpairedReceiverAsksToRepair() throws Exception {
        MainActivity main = host.launchMain().get();
        GeodeStandIn geode = new GeodeStandIn(AppHost.GEODE_ADDRESS, AppHost.GEODE_NAME);
        // The device is paired, and the RFCOMM socket that Robolectric's shadow returns for this
        // address and SPP UUID is set to throw "Connection refused" on connect, so the app's
        // connection attempt fails.
        geode.pair();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppHost.GEODE_ADDRESS);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(GeodeStandIn.SPP_UUID);
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Connection refused"));
        host.pickDevice(main, AppHost.GEODE_NAME);
        // The wait matches the alert by its title, because other dialogs may be the latest one
        // before the failure alert arrives.
        host.waitFor("the failure alert", 10000, () -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.device_connection_failed_title).equals(text(ShadowDialog.getLatestDialog(), R.id.alertTitle)));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.device_connection_failed_message) + " '" + AppHost.GEODE_NAME + "'",
                text(failed, android.R.id.message));
        // After a failure the connecting indicator is hidden and the pager stays at four pages,
        // the disconnected layout.
        assertEquals(View.GONE, main.findViewById(R.id.connecting_indicator).getVisibility());
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_content_view)).getAdapter().getCount());

        // The bond is dropped before Retry is tapped, so the retry finds the receiver unpaired and
        // must ask to re-pair instead of connecting.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        Button retry = failed.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.retry_button), retry.getText().toString());
        retry.performClick();
        host.waitFor("the re-pair question", 10000, () -> ShadowDialog.getLatestDialog() != failed);
        AlertDialog repair = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device Not Paired", text(repair, R.id.alertTitle));
        repair.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // Accepting the re-pair question opens DeviceListActivity for a result.
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
    }

    /** Job 16: the help email carries the receiver's JI, JK,SHOW and JSHOW replies; without a receiver it is empty. */
    @Test
    public void helpEmailHoldsTheReceiverReplies() throws Exception {
        MainActivity main = host.launchMain().get();
        // With no receiver connected, the email is still offered, but with empty text rather than
        // none.
        shadowOf(main).clickMenuItem(R.id.nav_help_feedback);
        assertEquals("", emailText(main));

        GeodeStandIn geode = host.connectGeode(main);
        shadowOf(main).clickMenuItem(R.id.nav_help_feedback);
        // A one-element array lets the lambda store the text it reads. The wait keeps polling
        // until emailText finds a chooser.
        String[] body = new String[1];
        host.waitFor("the help email", 10000, () -> (body[0] = emailText(main)) != null);
        assertTrue(body[0], body[0].contains("$>JI," + geode.serialNumber()));
        assertTrue(body[0], body[0].contains("$>JK,SHOW,01/01/3000"));
        assertTrue(body[0], body[0].contains("$>JSHOW,BAUD,115200"));
        assertTrue(body[0], body[0].contains("$>JSHOW,ASC,GPGGA"));
        // The replies in the body must come from commands the receiver really got: $JSHOW, $JI and
        // $JK,SHOW.
        assertTrue(geode.receivedLines().containsAll(Arrays.asList("$JSHOW", "$JI", "$JK,SHOW")));
    }

    /** Job 17: About shows the app name and its version. */
    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity main = host.launchMain().get();
        shadowOf(main).clickMenuItem(R.id.nav_about);
        host.step();
        android.app.AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        // The version comes from the package manager, the same source the About dialog is expected
        // to format through R.string.about_version.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertFalse("the manifest names a version", version == null || version.isEmpty());
        assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        assertEquals(main.getString(R.string.about_version, version), shadowOf(about).getMessage().toString());
    }

    /** Job 20: both services run in the foreground with a Stop action that ends them. */
    @Test
    public void notificationStopActionsEndBothServices() throws Exception {
        MainActivity main = host.launchMain().get();
        host.connectGeode(main);
        NtripCaster caster = new NtripCaster(0, "user:pass", 60000).start();
        try {
            SharedPreferences ntrip = main.getSharedPreferences("CONFIG_NTRIP", 0);
            // The prefs point NtripService at the local caster's port on the open mount, with
            // empty credentials and GGA sending off.
            ntrip.edit().putString("key_ntrip_server", "127.0.0.1").putString("key_ntrip_port", "" + caster.getPort())
                    .putString("key_ntrip_user", "").putString("key_ntrip_password", "")
                    .putString("key_ntrip_current_mp", NtripCaster.OPEN_MOUNT).putBoolean("key_ntrip_send_gga", false).apply();
            main.startService(new Intent(main, NtripService.class).setAction("NTRIP_START"));
            NtripService ntripService = host.service(NtripService.class);
            // The wait needs both the service's own flag and exactly one stream on the caster, so
            // a stream that was counted but not yet flagged does not pass.
            host.waitFor("the NTRIP stream", 10000, () -> ntripService.isConnected() && caster.streamCount() == 1);

            fireStop(ntripService);
            // the stream's thread ends by itself; corrections it read before that still reach the connected Geode
            host.waitFor("NTRIP to stop", 10000, () -> shadowOf(ntripService).isStoppedBySelf() && !ntripService.isConnected());
            // The service must end through stopSelf, and the stop must also clear
            // key_ntrip_enabled. The default of true makes the assertion fail if the key was never
            // written.
            assertFalse(ntripService.isStarted());
            assertFalse(ntrip.getBoolean("key_ntrip_enabled", true));

            GeodeService geodeService = host.service(GeodeService.class);
            // Stopping GeodeService drops the link, so the pager falls back to four pages.
            fireStop(geodeService);
            ViewPager pager = main.findViewById(R.id.main_content_view);
            host.waitFor("the Geode to disconnect", 10000, () -> pager.getAdapter().getCount() == 4);
            assertTrue(shadowOf(geodeService).isStoppedBySelf());
        } finally {
            caster.close();
        }
    }

    /** Toolbar title, "Change Device", the pick in the list: connected to it, with its settings page and position. */
    private void changeDevice(MainActivity main, String row, String name, Class<?> settingsPage, String latitude) {
        // The toolbar dialog's neutral button is "Change Device", which leads to the device list.
        main.findViewById(R.id.toolbar_title).performClick();
        host.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.pickDevice(main, row);
        ViewPager pager = main.findViewById(R.id.main_content_view);
        // All three must hold at once: the new position on screen, five pages, and page 4 of the
        // right settings class for the picked device.
        host.waitFor("the change to " + name, 10000, () -> latitude.equals(text(main, R.id.location_info_latitude))
                && pager.getAdapter().getCount() == 5 && settingsPage.isInstance(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(4)));
        assertEquals(name, text(main, R.id.toolbar_title));
        // After the pump, the test checks again that the link and position held and did not drop
        // right after connecting.
        host.pump(500);
        assertEquals("still connected to " + name, 5, pager.getAdapter().getCount());
        assertEquals(latitude, text(main, R.id.location_info_latitude));
    }

    /** Taps the Stop action of the service's foreground notification, as the system would deliver it. */
    private void fireStop(Service service) {
        // The service must have a foreground notification with exactly one action, titled "Stop".
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title.toString());
        // getSavedIntent unwraps the action's PendingIntent, and starting it through the app
        // context is how the system delivers the tap.
        host.app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        host.step();
    }

    /**
     * Checks both the drawable resource the icon was made from and its tint, a SRC_ATOP filter in
     * the given color.
     */
    private static void assertIcon(MainActivity main, ImageButton icon, int drawable, int color) {
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(main.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    /** The text of the last email the app handed to the chooser, or null if none. */
    private static String emailText(MainActivity main) {
        // Drains the whole queue of started-for-result activities and keeps the text of the last
        // ACTION_CHOOSER among them. Other entries are discarded, and each call consumes what it
        // reads.
        ShadowActivity.IntentForResult started;
        String text = null;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                Intent email = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // The chooser must wrap an ACTION_SEND intent. Its EXTRA_TEXT may be an empty
                // string, which differs from the null returned when no chooser was found.
                assertEquals(Intent.ACTION_SEND, email.getAction());
                text = email.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        return text;
    }
}
