/*
 * Robolectric tests that open WeatherActivity for the WDT provider and check what it shows for the
 * location saved in SettingsManager: the location label, the current temperature and sky, the
 * daily and hourly rows, a change of units, and the label when the feed has a region but no
 * country. setUp calls WdtTestSupport.startFeed, which resets the settings and cache singletons,
 * points the wdt_endpoint preference at the StubServer and clears saved locations. Each test must
 * therefore save its location after setUp and before building the activity. awaitLocation polls
 * until the label appears, and rows drains the main looper before counting list rows.
 */
package com.garrotor.droid.sideline.v2.wdt;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.capi.ContentServer;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.droid.sideline.v2.weather.WeatherActivity;
import com.garrotor.droid.sideline.v2.weather.WeatherIconView.WeatherProvider;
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

import java.io.ByteArrayInputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the WDT forecast screen for the selected location: current conditions, daily, hourly. */
@RunWith(RobolectricTestRunner.class)
public class WDTForecastTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = WdtTestSupport.startFeed();
        ContentServer.hierarchy();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, passed or failed, so no server outlives its test.
        stub.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitLocation(final Activity activity, final String location) throws Exception {
        // The null check keeps the condition from throwing while the forecast layout is not yet
        // inflated, since text would then dereference a view that is not there.
        Screens.waitFor(location, () -> activity.findViewById(R.id.wdt_forecast_tvLocation) != null
                && location.equals(text(activity, R.id.wdt_forecast_tvLocation)));
    }

    private static int rows(Activity activity) {
        // Runs the work posted by a click or resume, so the adapter count reflects the newly
        // chosen mode.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(R.id.wdtHeaderListView)).getAdapter().getCount();
    }

    @Test
    public void theSelectedLocationsForecastShowsCurrentDailyAndHourly() throws Exception {
        SettingsManager.getInstance().setWDTSelectedLocation(WdtTestSupport.place("Austin", "TX", 30.27, -97.74));
        ActivityController<WeatherActivity> screen = Robolectric.buildActivity(WeatherActivity.class,
                WeatherActivity.createIntent(WeatherProvider.WDT, null, RuntimeEnvironment.getApplication())).setup();
        WeatherActivity activity = screen.get();
        awaitLocation(activity, "Austin, TX");
        assertEquals("75°F", text(activity, R.id.wdt_forecast_tvTemperature));
        assertEquals("Partly Cloudy", text(activity, R.id.wdt_forecast_tvSky));
        assertEquals(5, rows(activity)); // the feed's days

        activity.findViewById(R.id.radioButtonHourly).performClick();
        assertEquals(12 + 2, rows(activity)); // the feed's hours under two day headers

        // commit writes synchronously, so the pause and resume that follow see units mode 1. The
        // expected 24 agrees with 75°F: (75 − 32) × 5 / 9 = 23.9, rounded to 24.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("wdt_weather_units_mode", 1).commit();
        screen.pause().resume();
        assertEquals("24°C", text(activity, R.id.wdt_forecast_tvTemperature));
    }

    @Test
    public void aPlaceWithARegionButNoCountryShowsItsCity() throws Exception {
        WDTLocation austin = WdtTestSupport.place("Austin", "TX", 30.27, -97.74);
        SettingsManager.getInstance().setWDTSelectedLocation(austin);
        // The \A delimiter matches only at the start of input, so next returns the whole resource
        // as one string.
        String feed = new Scanner(getClass().getResourceAsStream("/stubs/wdt/austin.json"), "UTF-8").useDelimiter("\\A").next();
        // The edited feed is cached under the URL the downloader builds for Austin, before the
        // activity is built. The expected label, the city alone, rests on that entry lacking the
        // country. If the country text is absent, replace leaves the feed unchanged.
        WDTCacheHandler.getInstance(RuntimeEnvironment.getApplication()).put(new WDTWeatherDownloader(RuntimeEnvironment.getApplication())
                .constructUrl(austin), new ByteArrayInputStream(feed.replace(",\"country\":\"US\"", "").getBytes("UTF-8")));
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class,
                WeatherActivity.createIntent(WeatherProvider.WDT, null, RuntimeEnvironment.getApplication())).setup().get();
        awaitLocation(activity, "Austin");
    }
}
