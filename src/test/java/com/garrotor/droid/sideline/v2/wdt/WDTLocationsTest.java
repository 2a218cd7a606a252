package com.garrotor.droid.sideline.v2.wdt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import si.garratia.inuit.android.ui.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the WDT locations screen (add by search, select, delete) and the downloader's cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WdtTestSupport.ShadowNameGeocoder.class)
public class WDTLocationsTest {

    private StubServer stub;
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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aSearchResultIsAddedOnTopAndSelected() throws Exception {
        // a US result without a state in its address is skipped, the ones after it are kept
        WdtTestSupport.ShadowNameGeocoder.addresses = Arrays.asList(
                WdtTestSupport.address("Londontown", "US", "Londontown", 38.9, -76.5),
                WdtTestSupport.address("London", "GB", "London, UK", 51.5, -0.1));
        final WDTForecastLocationActivity activity = open().get();
        row(activity, 1).findViewById(R.id.swipeLayout).performClick(); // [GPS, add location]
        shadowOf(Looper.getMainLooper()).idle();

        ((TextView) activity.findViewById(R.id.searchViewLocations)).setText("Lond");
        final ListView results = (ListView) activity.findViewById(R.id.listViewAutoCompleteLocationsList);
        WdtTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);

        WdtTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return SettingsManager.getInstance().getWDTSelectedLocation() != null;
            }
        });
        WDTLocation selected = SettingsManager.getInstance().getWDTSelectedLocation();
        assertEquals("London", selected.getLocationName());
        assertEquals("GB", selected.getLocationCountry());
        assertEquals("London, GB", ((TextView) row(activity, 0).findViewById(R.id.textViewLocationName)).getText().toString());

        activity.finish();
        assertEquals(WDTForecastLocationActivity.RESULT_LOCATION_CHANGED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletingALocationDropsItAndItsCachedForecast() throws Exception {
        WDTLocation austin = WdtTestSupport.place("Austin", "TX", 30.27, -97.74);
        WDTLocation london = WdtTestSupport.place("London", "GB", 51.5, -0.12);
        SettingsManager.getInstance().setWDTSelectedLocation(austin);
        SettingsManager.getInstance().setWDTAddedLocations(Arrays.asList(austin, london));
        String londonUrl = new WDTWeatherDownloader(app).constructUrl(london);
        WDTCacheHandler.getInstance(app).put(londonUrl, new ByteArrayInputStream("{}".getBytes()));

        ActivityController<WDTForecastLocationActivity> controller = open();
        View londonRow = row(controller.get(), 2); // [Austin, GPS, London, add location]
        londonRow.findViewById(R.id.imageViewRemoveCircle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        londonRow.findViewById(R.id.ViewDelete).performClick();

        assertNull(WDTCacheHandler.getInstance(app).get(londonUrl));
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(austin), SettingsManager.getInstance().getWDTAddedLocations());
        assertEquals(austin, SettingsManager.getInstance().getWDTSelectedLocation());
    }

    @Test
    public void anOfflineFetchFallsBackToTheCachedForecast() throws Exception {
        WDTLocation austin = WdtTestSupport.place("Austin", "TX", 30.27, -97.74);
        WDTWeatherDownloader downloader = new WDTWeatherDownloader(app);
        String url = downloader.constructUrl(austin);
        WDTCacheHandler.getInstance(app).put(url, getClass().getResourceAsStream("/stubs/wdt/austin.json"));
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000;
        new File(app.getCacheDir(), "wdt/" + Utils.createHash(url)).setLastModified(twoHoursAgo);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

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
        WdtTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return failure[0] != null || succeeded[0];
            }
        });
        assertFalse(succeeded[0]);
        assertNotNull(failure[0]);
        assertEquals("Austin", failure[0].getLastWeatherData().getLocation().getCity());
        assertEquals(twoHoursAgo / 1000, failure[0].getTimestamp() / 1000);
    }
}
