/*
 * Runs the whole app under Robolectric as a manual launcher instead of a check. It starts a local
 * NTRIP caster and a GeodeStandIn, starts NMEA on the u-blox shadow of GeodeService's
 * LocationManager, launches MainActivity and picks the receiver by its row label. It then pumps
 * the host for the requested seconds and prints the toolbar title, the selected page, the page's
 * visible text and any open dialog. The finally block stops everything it started, in reverse
 * order. print walks the view tree, joining the texts of plain text-only groups into one line.
 */
package com.jalnero.geode;


import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import standin.GeodeStandIn;
import standin.NtripCaster;
import standin.UbloxStandIn;

/**
 * The start command, not a test (the default test run skips this name):
 * {@code mvn -q test -Dtest=StartApp [-Dreceiver=ublox] [-Dseconds=10]}. Brings up the stand-ins, launches
 * MainActivity, picks the receiver in the app's own device list, runs the app and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UbloxStandIn.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The receiver is u-blox only when the property equals "ublox" in any case; otherwise,
        // including when the property is absent, it is the Geode.
        boolean ublox = "ublox".equalsIgnoreCase(System.getProperty("receiver", "geode"));
        long seconds = Long.getLong("seconds", 10);
        // The caster's port is printed so an NTRIP client can connect to it while the app runs.
        NtripCaster caster = new NtripCaster(0, "user:pass", 1000).start();
        System.out.println("NTRIP caster on 127.0.0.1:" + caster.getPort() + ", mounts " + NtripCaster.OPEN_MOUNT
                + " (open) and " + NtripCaster.AUTH_MOUNT + " (user:pass)");
        GeodeStandIn geode = new GeodeStandIn(AppHost.GEODE_ADDRESS, AppHost.GEODE_NAME);
        UbloxStandIn gnss = (UbloxStandIn) Shadow.extract(
                host.service(GeodeService.class).getSystemService(Context.LOCATION_SERVICE));
        try {
            geode.pair();
            geode.start();
            gnss.startNmea(1000);
            MainActivity main = host.launchMain().get();
            // The device is chosen by its visible row text, as a user would choose it.
            host.pickDevice(main, ublox ? main.getString(R.string.device_list_ublox_row) : AppHost.GEODE_NAME);
            // seconds is a long, so seconds * 1000L cannot overflow int arithmetic.
            host.pump(seconds * 1000L);
            System.out.println("Toolbar: " + ((TextView) main.findViewById(R.id.toolbar_title)).getText());
            BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
            ViewPager pager = main.findViewById(R.id.main_content_view);
            // The page is shown by the title of the selected navigation item, or by the pager's
            // index when no menu item matches the selection.
            System.out.println("Page: " + (nav.getMenu().findItem(nav.getSelectedItemId()) == null ? pager.getCurrentItem()
                    : nav.getMenu().findItem(nav.getSelectedItemId()).getTitle()));
            print(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already have been dismissed, so it is printed only while it is
            // showing.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            gnss.stopNmea();
            geode.stop();
            caster.close();
            host.stopAll();
        }
    }

    /** Prints the visible texts, one line per view holding only texts (a label and its value). */
    private static void print(View v) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t) {
            if (t.getText().length() > 0) System.out.println("  " + t.getText());
        } else if (v instanceof ViewGroup g) {
            // row is set to null as soon as a child is not a TextView, which also ends the loop.
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < g.getChildCount() && row != null; i++) {
                View c = g.getChildAt(i);
                if (!(c instanceof TextView)) row = null;
                else if (c.getVisibility() == View.VISIBLE && ((TextView) c).getText().length() > 0) row.append("  ").append(((TextView) c).getText());
            }
            if (row != null) {
                // A text-only group whose texts are all empty prints nothing.
                if (row.length() > 0) System.out.println(row);
            } else {
                // A mixed group is printed child by child through recursion.
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
            }
        }
    }
}
