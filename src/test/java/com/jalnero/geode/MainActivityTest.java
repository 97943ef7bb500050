/*
 * Checks how MainActivity starts and how a Geode is picked. With no device chosen, it shows the
 * toolbar, a four-page pager and a five-item bottom navigation, and the settings tab opens a
 * connect dialog. Picking the GeodeStandIn from the device list saves it to "device_prefs" and
 * starts the Bluetooth connection. The socket's connect is held back until the connecting state
 * has been seen, then released so the app can query the receiver.
 */
package com.jalnero.geode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import standin.GeodeStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test instance gets its own AppHost, so no launched activity or geode carries over
     * between tests.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stopAll();
    }

    /** Job 1: toolbar, four pages, bottom navigation; the settings tab asks to connect first. */
    @Test
    public void startsWithToolbarFourPagesAndSettingsTabAsksToConnect() {
        MainActivity activity = host.launchMain().get();
        // The toolbar is looked up through com.jalnero.geode2a.R. Every other id comes from this
        // package's R.
        Toolbar toolbar = activity.findViewById(com.jalnero.geode2a.R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(activity.getString(R.string.no_device),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.main_content_view);
        assertEquals(4, pager.getAdapter().getCount());
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // There are five navigation items for four pages. The extra settings item asks the user to
        // connect, not turning a page, while no device is chosen.
        assertEquals(5, nav.getMenu().size());

        nav.findViewById(R.id.action_receiver_settings).performClick();
        // Runs the posted work so the dialog is showing before it is read.
        host.step();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.connect_to_geode_title),
                ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.connect_to_geode_msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // After the dialog's positive button, the pager is still on page 0 with the same four
        // pages.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
    }

    /** Job 2: the device list saves the picked Geode and the connection starts. */
    @Test
    public void pickingTheGeodeInTheDeviceListStartsTheConnection() throws Exception {
        MainActivity activity = host.launchMain().get();
        GeodeStandIn geode = new GeodeStandIn(AppHost.GEODE_ADDRESS, AppHost.GEODE_NAME);
        geode.pair();
        geode.start();
        // This shadows the socket the app will get for the Geode's address and SPP UUID.
        // blockConnect() holds its connect() so the connecting state can be observed.
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppHost.GEODE_ADDRESS)
                .createRfcommSocketToServiceRecord(GeodeStandIn.SPP_UUID));
        socket.blockConnect();
        try {
            host.pickDevice(activity, AppHost.GEODE_NAME);
            SharedPreferences prefs = activity.getSharedPreferences("device_prefs", 0);
            assertEquals(AppHost.GEODE_NAME, prefs.getString("key_device_name", null));
            assertEquals(AppHost.GEODE_ADDRESS, prefs.getString("key_device_address", null));
            assertEquals("GEODE", prefs.getString("key_receiver_type", null));
            assertEquals(AppHost.GEODE_NAME, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
            // Lets 300 ms of the app's work run. With connect still blocked, the connecting
            // indicator must be visible.
            host.pump(300);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.connecting_indicator).getVisibility());
            assertEquals(4, ((ViewPager) activity.findViewById(R.id.main_content_view)).getAdapter().getCount());
            // Releasing connect lets the link finish. The app's first "$JI" query shows the
            // connection is working.
            socket.unblockConnect();
            host.waitFor("the Geode to be asked for its info", 10000, () -> geode.receivedLines().contains("$JI"));
        } finally {
            // The geode is stopped here even if an assertion fails, so its thread does not outlive
            // the test.
            geode.stop();
        }
    }
}
