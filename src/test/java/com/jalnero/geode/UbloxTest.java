/*
 * Drives the u-blox path of MainActivity under Robolectric, with UbloxStandIn as the
 * LocationManager's shadow. The shadow is preset with receiver settings, NMEA is started and the
 * u-blox row is picked, and the test waits for five pages and a position. openGroup taps a group
 * card on the settings page and opens the UbloxConfigActivity it starts. The test then checks that
 * the screen's controls reflect the receiver's values and that saves change them. find and page
 * search the visible view tree so that waits can poll for cards and labels.
 */
package com.jalnero.geode;

import static com.jalnero.geode.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.jalnero.geode.ConfigurationScreens.UbloxConfigActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import standin.UbloxStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UbloxStandIn.class)
public class UbloxTest {
    private final AppHost host = new AppHost();
    /**
     * ublox is set only once the test reaches extraction, so tearDown checks it for null.
     */
    private UbloxStandIn ublox;

    @After
    public void tearDown() {
        if (ublox != null) ublox.stopNmea();
        host.stopAll();
    }

    /** Job 18: connect, position shown, settings refresh from and save to the receiver, subgroups open. */
    @Test
    public void connectsShowsPositionAndConfiguresTheUblox() {
        ActivityController<MainActivity> controller = host.launchMain();
        MainActivity main = controller.get();
        ublox = (UbloxStandIn) Shadow.extract(host.service(GeodeService.class).getSystemService(Context.LOCATION_SERVICE));
        // Per the waits below, model 4 shows as Automotive and talker 3 as GN; the receiver is set
        // to answer only the V0 NMEA form.
        ublox.setDynModel(4);
        ublox.setMinElev(12);
        ublox.setNmeaV1Supported(false);
        ublox.setMainTalkerId(3);
        ublox.startNmea(200);
        host.pickDevice(main, main.getString(R.string.device_list_ublox_row));
        ViewPager pager = main.findViewById(R.id.main_content_view);
        // Five pages in the pager is the sign that the u-blox has connected.
        host.waitFor("the u-blox to connect", 10000, () -> pager.getAdapter().getCount() == 5);
        assertEquals(main.getString(R.string.device_list_ublox_name), text(main, R.id.toolbar_title));
        // Latitude is shown with eight decimals and a degree sign.
        host.waitFor("a position", 10000, () -> text(main, R.id.location_info_latitude).equals("45.50000000\u00b0"));
        assertEquals("-73.60000000\u00b0", text(main, R.id.location_info_longitude));
        main.findViewById(R.id.action_receiver_settings).performClick();

        // Navigation: refreshed from the receiver, then a changed model and mask saved to it
        ActivityController<UbloxConfigActivity> sub = openGroup(controller, R.string.config_group_navigation, "Navigation");
        View root = sub.get().getWindow().getDecorView();
        View automotive = find(root, main.getString(R.string.Automotive));
        TextView mask = root.findViewById(R.id.config_numeric_value);
        host.waitFor("the receiver's settings", 10000, () -> automotive.isSelected() && mask.getText().toString().equals("12"));
        find(root, main.getString(R.string.Pedestrian)).performClick();
        // The plus button raises the elevation mask from 12 to 13, and Pedestrian is saved as
        // model 3.
        root.findViewById(R.id.config_numeric_plus).performClick();
        root.findViewById(R.id.fab).performClick();
        // The save count rises once per completed save to the receiver, so the test waits for
        // exactly 1.
        host.waitFor("the save", 15000, () -> ublox.getSaveCount() == 1);
        assertEquals(3, ublox.getDynModel());
        assertEquals(13, ublox.getMinElev());
        assertFalse(automotive.isSelected());
        // The group screen is destroyed and MainActivity brought back, so the next card is tapped
        // on a live page.
        sub.pause().stop().destroy();
        controller.restart().resume();

        // NMEA on a receiver answering the 12-byte V0 form: the talker is written back in that form
        root = openGroup(controller, R.string.config_group_nmea, "NMEA").get().getWindow().getDecorView();
        View gn = find(root, "GN");
        host.waitFor("the receiver's talker", 10000, gn::isSelected);
        find(root, "GP").performClick();
        root.findViewById(R.id.fab).performClick();
        host.waitFor("the second save", 15000, () -> ublox.getSaveCount() == 2);
        // Picking GP and saving writes talker id 1 back in the V0 form.
        assertEquals(1, ublox.getMainTalkerId());

        // a group the receiver does not have: saving sends nothing and the button comes back
        UbloxConfigActivity none = Robolectric.buildActivity(UbloxConfigActivity.class,
                new Intent(main, UbloxConfigActivity.class).putExtra("ConfigGroup", "Unknown")).setup().get();
        host.step();
        View fab = none.findViewById(R.id.fab);
        fab.performClick();
        // The fab is disabled while saving and re-enabled when the save ends, even though nothing
        // was sent.
        host.waitFor("the save button back", 5000, fab::isEnabled);
        assertEquals(2, ublox.getSaveCount());
    }

    /** On the settings page the user taps a group card; the activity it starts comes up over MainActivity. */
    private ActivityController<UbloxConfigActivity> openGroup(ActivityController<MainActivity> controller, int label, String key) {
        MainActivity main = controller.get();
        // page returns null until the settings page is current, so find also returns null and the
        // wait keeps polling.
        host.waitFor("the group card", 10000, () -> find(page(main), main.getString(label)) != null);
        // Intents queued earlier are drained so the next started intent is the one this card click
        // produces.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        View card = find(page(main), main.getString(label));
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UbloxConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(key, started.getStringExtra("ConfigGroup"));
        // MainActivity is paused and stopped, as it is when the group screen covers it.
        controller.pause().stop();
        ActivityController<UbloxConfigActivity> sub = Robolectric.buildActivity(UbloxConfigActivity.class, started).setup();
        host.step();
        return sub;
    }

    private static View page(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.main_content_view);
        // Returns null unless there are five pages and index 4, the settings page, is shown.
        if (pager.getAdapter().getCount() < 5 || pager.getCurrentItem() != 4) return null;
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The first visible view in the tree whose text is the given text. */
    private static View find(View v, String text) {
        // The search is depth-first and skips invisible subtrees, so a hidden view with matching
        // text is never returned.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
