package com.garrotor.droid.sideline.v2;

import android.widget.ListView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.v2.fragments.StaticLinkFragment;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        VerveApplication.getInstance().getConfiguration().getProperties()
                .setProperty(ContentApiManager.BASE_URL_SETTING, server.base() + "/capi");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void loadHierarchy() throws Exception {
        final boolean[] done = {false};
        VerveApplication.getInstance().getCAPI().ensureHierarchy(new HierarchyListener() {
            @Override
            public void onHierarchyRecieved(DisplayBlock result) {
                done[0] = true;
            }

            @Override
            public void onHierarchyFailed(VerveError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        Screens.waitFor("the hierarchy", () -> done[0]);
    }

    private static List<String> names(List<DisplayBlock> blocks) {
        List<String> names = new ArrayList<>();
        for (DisplayBlock block : blocks) {
            names.add(block.getName());
        }
        return names;
    }

    @Test
    public void mainScreenListsTheServersSectionsAndOpensTheChosenOne() throws Exception {
        loadHierarchy();
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.createIntent(null, null, VerveApplication.getInstance())).setup().get();

        assertEquals(names(activity.getMenuList()).toString(), "[Top Stories, Local, Sports, Videos, My Neighbourhood, "
                + "Traffic, Weather, Forecast, Radar, Search, Saved Stories, Saved Videos, Saved Photos]");
        assertEquals("Top Stories", activity.getMenuSelectedBlock().getName());

        activity.findViewById(R.id.hamburger_button_menu).performClick();
        ListView menu = (ListView) activity.findViewById(R.id.side_menu_list);
        menu.performItemClick(null, 5, 0);
        Screens.waitFor("the page", () -> activity.getSupportFragmentManager().getFragments().size() == 1);
        assertEquals("Traffic", activity.getContentFragmentDisplayBlock().getName());
        assertTrue(((StaticLinkFragment) activity.getSupportFragmentManager().getFragments().get(0)).getUrl()
                .endsWith("/capi/pages/traffic.html"));
    }
}
