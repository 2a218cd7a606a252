/*
 * Robolectric tests of WDTForecastLocationActivity and WDTWeatherDownloader. They cover adding
 * places through search suggestions and returning the choice to NavigationActivity's forecast,
 * deleting a place along with its cached forecast, reordering rows by drag, destroying the screen
 * while a new forecast loads, and an offline fetch that falls back to the cache. setUp runs
 * WdtTestSupport.startFeed, so each test begins with no selected or saved location and the
 * StubServer as the WDT endpoint; tests then save places in SettingsManager before open builds the
 * screen. row lays the list out before reaching a row, and pick, add and dragDown drive the screen
 * through clicks and touch events as a user would.
 */
package com.garrotor.droid.sideline.v2.wdt;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.capi.ContentServer;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import si.garratia.inuit.android.ui.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the WDT locations screen (add by search, select, delete) and the downloader's cache. */
@RunWith(RobolectricTestRunner.class)
public class WDTLocationsTest {

    private StubServer stub;
    /**
     * Robolectric's application for this test, used for the downloader, the cache and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stub = WdtTestSupport.startFeed();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static ActivityController<WDTForecastLocationActivity> open() {
        return Robolectric.buildActivity(WDTForecastLocationActivity.class,
                WDTForecastLocationActivity.createIntent(RuntimeEnvironment.getApplication(),
                        WDTForecastLocationActivity.StartType.FROM_FORECAST)).setup();
    }

    private static View row(WDTForecastLocationActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewLocationsList);
        // Measuring and laying the list out at 480 by 800 pixels makes RecyclerView bind view
        // holders for the rows that fit. findViewHolderForAdapterPosition gives null for a
        // position that is not bound, and reading itemView would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types query on the add-location screen (opened from the row at addRow) and picks the first suggestion. */
    private static void pick(WDTForecastLocationActivity activity, int addRow, String query) throws Exception {
        row(activity, addRow).findViewById(R.id.swipeLayout).performClick();
        // Drains the main looper so the add-location screen's views exist before the search field
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.searchViewLocations)).setText(query);
        final ListView results = (ListView) activity.findViewById(R.id.listViewAutoCompleteLocationsList);
        // Suggestions come back from the server asynchronously, so the first item is clicked only
        // once the adapter holds one.
        Screens.waitFor(query, () -> results.getAdapter().getCount() > 0);
        shadowOf(results).performItemClick(0);
    }

    /** Picks query's first suggestion and waits until the locations screen has selected it. */
    private static void add(WDTForecastLocationActivity activity, int addRow, String query) throws Exception {
        pick(activity, addRow, query);
        // The selected name must equal the query exactly, so "Austin" passes only if the first
        // suggestion is named "Austin".
        Screens.waitFor(query + " added", () -> SettingsManager.getInstance().getWDTSelectedLocation() != null
                && query.equals(SettingsManager.getInstance().getWDTSelectedLocation().getLocationName()));
    }

    @Test
    public void placesFoundBySearchAreAddedAndTheChosenOneReachesTheForecast() throws Exception {
        // Loaded before NavigationActivity is built, since the test then uses that activity's side
        // menu and forecast.
        ContentServer.hierarchy();
        final NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.createIntent(null, null, app)).setup().get();
        main.findViewById(R.id.hamburger_button_menu).performClick();
        ((ListView) main.findViewById(R.id.side_menu_list)).performItemClick(null, 8, 0); // Radar
        // With no saved location after startFeed, the forecast is expected to show New York, NY,
        // the block's own place.
        Screens.waitFor("the block's forecast", () -> location(main).equals("New York, NY"));

        main.findViewById(R.id.wdt_forecast_topRight).performClick();
        // The request is kept so the result can be delivered back with the same intent in
        // receiveResult below.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        WDTForecastLocationActivity activity = Robolectric.buildActivity(WDTForecastLocationActivity.class, request).setup().get();
        // The add-location row's index grows by one with each place added, which is why the second
        // call passes 2.
        add(activity, 1, "Austin"); // [GPS, add location]
        add(activity, 2, "London"); // [Austin, GPS, add location]
        // The place added last takes row 0, and Austin moves to row 1.
        assertEquals("London, GB", ((TextView) row(activity, 0).findViewById(R.id.textViewLocationName)).getText().toString());
        assertEquals("Austin, TX", ((TextView) row(activity, 1).findViewById(R.id.textViewLocationName)).getText().toString());
        // Selecting London and pressing back must finish the screen, leaving its result code for
        // the main screen.
        row(activity, 0).findViewById(R.id.swipeLayout).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The rebuild drops the view holding the old tab, whose exit animation then never ends: Android
        // never draws a detached view, Robolectric steps it, each frame moving the clock, so idling would
        // never end. Paused, frames come only as the wait moves the clock.
        ShadowChoreographer.setPaused(true);
        // Delivers the location screen's result code with no data intent, as though it had
        // returned to main; main is then expected to reload for London.
        shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), null);
        Screens.waitFor("London's forecast", () -> location(main).equals("London, GB"));
    }

    private static String location(NavigationActivity main) {
        TextView view = (TextView) main.findViewById(R.id.wdt_forecast_tvLocation);
        // Gives "" while main's layout holds no forecast label yet, so the waits' equals calls
        // never meet null.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void deletingALocationDropsItAndItsCachedForecast() throws Exception {
        WDTLocation austin = WdtTestSupport.place("Austin", "TX", 30.27, -97.74);
        WDTLocation london = WdtTestSupport.place("London", "GB", 51.5, -0.12);
        SettingsManager.getInstance().setWDTSelectedLocation(austin);
        SettingsManager.getInstance().setWDTAddedLocations(Arrays.asList(austin, london));
        // London's cache key is the downloader's URL for it. The entry "{}" is stored under that
        // key so the delete can be seen to clear it.
        String londonUrl = new WDTWeatherDownloader(app).constructUrl(london);
        WDTCacheHandler.getInstance(app).put(londonUrl, new ByteArrayInputStream("{}".getBytes()));

        ActivityController<WDTForecastLocationActivity> controller = open();
        View londonRow = row(controller.get(), 2); // [Austin, GPS, London, add location]
        // The remove circle is clicked first, and the clock moves one second before the delete
        // view is clicked, so work the first click posts with a delay runs in between.
        londonRow.findViewById(R.id.imageViewRemoveCircle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        londonRow.findViewById(R.id.ViewDelete).performClick();

        // The cache entry must be gone as soon as the delete click returns. The saved list and
        // selection are checked only after destroy, by which time the test expects them written.
        assertNull(WDTCacheHandler.getInstance(app).get(londonUrl));
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(austin), SettingsManager.getInstance().getWDTAddedLocations());
        assertEquals(austin, SettingsManager.getInstance().getWDTSelectedLocation());
    }

    /** Drags the row at from by its handle down over rows rows, as a finger does, and lets it go. */
    private static void dragDown(WDTForecastLocationActivity activity, int from, int rows) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewLocationsList);
        View row = row(activity, from);
        View handle = row.findViewById(R.id.imageViewHamburger);
        // The handle's offsets are relative to its parent, so the sum gives its corner in list
        // coordinates when that parent is the row. Adding one pixel keeps the touch inside the
        // handle.
        float x = row.getLeft() + handle.getLeft() + 1, y = row.getTop() + handle.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // With rows = 3 and row height h, the moves go to y + 2, y + h + 2, y + 2h + 2 and y + 3h
        // + 2. The 2 pixels carry each step just past a row boundary.
        for (int i = 0; i <= rows; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() + 2, 0));
            // Laying the list out after each move lets it apply the swap that move caused before
            // the next event arrives.
            row(activity, 0);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + rows * row.getHeight() + 2, 0));
        // Moves the clock one second so the dropped row settles before the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void draggingTheTopRowDownSelectsTheRowNowOnTop() throws Exception {
        WDTLocation austin = WdtTestSupport.place("Austin", "TX", 30.27, -97.74);
        WDTLocation london = WdtTestSupport.place("London", "GB", 51.5, -0.12);
        WDTLocation paris = WdtTestSupport.place("Paris", "FR", 48.86, 2.35);
        SettingsManager.getInstance().setWDTSelectedLocation(austin);
        SettingsManager.getInstance().setWDTAddedLocations(Arrays.asList(austin, london, paris));
        ActivityController<WDTForecastLocationActivity> controller = open();
        dragDown(controller.get(), 0, 3); // [Austin, GPS, London, Paris, add location] to [GPS, London, Paris, Austin, add location]
        assertEquals("Paris, FR", ((TextView) row(controller.get(), 2).findViewById(R.id.textViewLocationName)).getText().toString());
        // The selection follows the row now on top, the GPS row, so the selected location's view
        // type is LOCATION_GPS rather than Austin's.
        assertEquals(WDTLocationManagerFragment.ViewType.LOCATION_GPS, SettingsManager.getInstance().getWDTSelectedLocation().getViewType());
    }

    @Test
    public void leavingWhileTheNewPlacesForecastLoadsEndsQuietly() throws Exception {
        ActivityController<WDTForecastLocationActivity> controller = open();
        // No places are saved, so the add-location row is at position 1.
        pick(controller.get(), 1, "Austin"); // [GPS, add location]
        controller.get().getSupportFragmentManager().executePendingTransactions(); // Austin's forecast is asked for
        controller.pause().stop().destroy();
        // Passes once the loading dialog is dismissed after the screen is gone. The condition
        // needs a dialog to have been shown, since getLatestDialog gives null when none was.
        Screens.waitFor("the forecast", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOfflineFetchFallsBackToTheCachedForecast() throws Exception {
        WDTLocation austin = WdtTestSupport.place("Austin", "TX", 30.27, -97.74);
        WDTWeatherDownloader downloader = new WDTWeatherDownloader(app);
        String url = downloader.constructUrl(austin);
        WDTCacheHandler.getInstance(app).put(url, getClass().getResourceAsStream("/stubs/wdt/austin.json"));
        // 2 × 3600000 ms is 7,200,000 ms, two hours before now.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000;
        // The entry's file under cacheDir/wdt, named by Utils.createHash of the URL, is backdated
        // to two hours ago. The failure's timestamp is expected to report that time.
        new File(app.getCacheDir(), "wdt/" + Utils.createHash(url)).setLastModified(twoHoursAgo);
        // A null active network makes the device read as offline to callers of
        // ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // One-element arrays give the anonymous listener slots it can write, since captured locals
        // must be effectively final.
        final WDTException[] failure = new WDTException[1];
        final boolean[] succeeded = new boolean[1];
        downloader.fetchWDTWeatherData(austin, new WDTWeatherDataListener() {
            public void onSuccess(WDTWeatherData data) {
                succeeded[0] = true;
            }

            public void onFailed(WDTException ex) {
                failure[0] = ex;
            }
        });
        Screens.waitFor("the feed's answer", () -> failure[0] != null || succeeded[0]);
        // Offline, the fetch must fail rather than succeed, yet still carry the cached forecast
        // for Austin.
        assertFalse(succeeded[0]);
        assertNotNull(failure[0]);
        assertEquals("Austin", failure[0].getLastWeatherData().getLocation().getCity());
        // Both sides are cut to whole seconds, because a file system may store modification times
        // with only second precision.
        assertEquals(twoHoursAgo / 1000, failure[0].getTimestamp() / 1000);
    }
}
