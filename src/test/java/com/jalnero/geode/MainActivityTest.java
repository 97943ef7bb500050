package com.jalnero.geode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void startsWithToolbarFourPagesAndBottomNavigation() {
        MainActivity activity = host.launchMain().get();
        Toolbar toolbar = activity.findViewById(com.jalnero.geode2a.R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(activity.getString(R.string.no_device),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.main_content_view);
        assertEquals(4, pager.getAdapter().getCount());
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.toolbar, com.jalnero.geode2a.R.id.toolbar);
    }

    @Test
    public void connectsToTheGeode() throws Exception {
        MainActivity activity = host.launchMain().get();
        standin.GeodeStandIn geode = host.connectGeode(activity);
        assertEquals(AppHost.GEODE_NAME, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        geode.stop();
    }
}
