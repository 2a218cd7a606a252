/*
 * Robolectric tests of the header WeatherIconView and of WeatherActivity for the weather providers
 * the content hierarchy names. Before each test the StubServer starts, the app's ContentApiManager
 * is taken from VerveApplication and the hierarchy root is kept. Tests can then drop blocks by
 * type, leaving the icon another provider or none. Outcome collects the result of a manager load,
 * headerIcon builds a new NavigationActivity to read its icon, and tap follows the icon's click to
 * the weather screen. The cases are the ACCUWEATHER icon and screen, the spinner and empty message
 * while loading, a WSI-only hierarchy, and a hidden icon.
 */
package com.garrotor.droid.sideline.v2.weather;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.capi.ContentServer;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.sideline.v2.wsiweather.WsiForecastFragment;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private StubServer stub;
    private ContentApiManager capi;
    private DisplayBlock root;

    /** Catches a weather load's outcome. */
    private static class Outcome implements WeatherDataListener {
        /**
         * Stays null until a callback sets it: TRUE when data is ready, or the exception on
         * failure, so await stops at either.
         */
        Object value;
        @Override public void onWeatherDataReady() { value = Boolean.TRUE; }
        @Override public void onWeatherDataFailed(Exception ex) { value = ex; }

        Object await() throws Exception {
            Screens.waitFor("the weather", () -> value != null);
            return value;
        }
    }

    @Before
    public void loadHierarchy() throws Exception {
        stub = ContentServer.start();
        capi = VerveApplication.getInstance().getCAPI();
        // The root is kept so removeBlocks can edit its block list in place before an icon or
        // screen is built.
        root = ContentServer.hierarchy();
    }

    @After
    public void stop() {
        stub.stop();
    }

    private void removeBlocks(String... types) {
        // Iterator.remove deletes while walking the list; removing through the list itself during
        // the walk would end in ConcurrentModificationException.
        for (Iterator<DisplayBlock> it = root.getDisplayBlocks().iterator(); it.hasNext(); ) {
            if (Arrays.asList(types).contains(it.next().getType())) {
                it.remove();
            }
        }
    }

    /** The main screen's header weather icon. */
    private WeatherIconView headerIcon() {
        // A new NavigationActivity on each call, so the icon reflects the blocks and loads as they
        // stand at that moment.
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.createIntent(null, null, VerveApplication.getInstance())).setup().get();
        return (WeatherIconView) main.findViewById(R.id.weatherIcon);
    }

    /** Taps the icon; returns the weather screen it opens, once its forecast shows. */
    private WeatherActivity tap(WeatherIconView icon) throws Exception {
        icon.performClick();
        // The click starts the activity through the application, so its intent is read from the
        // application's shadow.
        Intent intent = shadowOf(VerveApplication.getInstance()).getNextStartedActivity();
        final WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
        // Waits until weatherScroll exists, which happens only once the forecast layout is in
        // place.
        Screens.waitFor("the forecast", () -> screen.findViewById(R.id.weatherScroll) != null);
        return screen;
    }

    @Test
    public void accuWeatherBlockShowsCachedConditionsAndOpensTheAccuWeatherScreen() throws Exception {
        Outcome outcome = new Outcome();
        // Loading first lets the icon built next find conditions already cached.
        capi.loadAccuWeatherData(true, outcome);
        assertEquals(Boolean.TRUE, outcome.await());
        WeatherIconView icon = headerIcon();
        assertEquals(WeatherIconView.WeatherProvider.ACCUWEATHER, icon.getWeatherProvider());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("72°", icon.getWeatherTemperature().getText().toString());
        assertEquals(R.drawable.weather_sun, shadowOf(icon.getWeatherImage().getDrawable()).getCreatedFromResId());

        WeatherActivity screen = tap(icon);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof AccuWeatherFragment);
        assertEquals("Weather", ((TextView) screen.findViewById(R.id.textLeft)).getText().toString());
        assertEquals("New York, NY", ((TextView) screen.findViewById(R.id.weatherLocation)).getText().toString());
        LinearLayout days = (LinearLayout) screen.findViewById(R.id.weatherForecastList);
        // Three rows are expected, and the second gives day, sky, high and low in the form shown.
        assertEquals(3, days.getChildCount());
        assertEquals("Friday: Showers, 68° / 57°", ((TextView) days.getChildAt(1)).getText().toString());
    }

    /** Opens the weather screen of the provider with nothing cached: the spinner alone while it loads. */
    private WeatherActivity openLoading(WeatherIconView.WeatherProvider provider) {
        // Uses create, start and resume rather than setup. The asserts below run right after
        // resume, before the load has had time to end.
        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class,
                WeatherActivity.createIntent(provider, null, VerveApplication.getInstance())).create().start().resume().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.weatherProgress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.weatherEmpty).getVisibility());
        return screen;
    }

    @Test
    public void whileLoadingTheSpinnerShowsAloneThenTheMessageForAPlaceWithoutDataOrTheForecast() throws Exception {
        DisplayBlock accu = capi.getAccuWeatherBlock();
        String feed = accu.getXmlUrl();
        // location=99999 names a place for which the server has no data, so this load is expected
        // to end in the empty message.
        accu.setXmlUrl(stub.base() + "/accuweather?location=99999");
        WeatherActivity failed = openLoading(WeatherIconView.WeatherProvider.ACCUWEATHER);
        Screens.waitFor("the message", () -> failed.findViewById(R.id.weatherEmpty).getVisibility() == View.VISIBLE);

        // The block's own URL is put back so the second screen loads the real forecast.
        accu.setXmlUrl(feed);
        WeatherActivity screen = openLoading(WeatherIconView.WeatherProvider.ACCUWEATHER);
        Screens.waitFor("the forecast", () -> screen.findViewById(R.id.weatherScroll).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.weatherEmpty).getVisibility());
    }

    @Test
    public void withOnlyAWsiBlockTheWsiForecastShows() throws Exception {
        // With the accuWeather block gone, the WSI block is the one the icon and screen use.
        removeBlocks("accuWeather");
        Outcome outcome = new Outcome();
        capi.loadWsiWeatherData(true, outcome);
        assertEquals(Boolean.TRUE, outcome.await());
        WeatherIconView icon = headerIcon();
        assertEquals(WeatherIconView.WeatherProvider.WSI, icon.getWeatherProvider());
        assertEquals("68°", icon.getWeatherTemperature().getText().toString());

        WeatherActivity screen = tap(icon);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof WsiForecastFragment);
        assertEquals("Atlanta, GA", ((TextView) screen.findViewById(R.id.weatherLocation)).getText().toString());
    }

    @Test
    public void withoutWeatherBlocksOrAfterAFailedLoadTheIconIsHidden() throws Exception {
        DisplayBlock accu = capi.getAccuWeatherBlock();
        accu.setXmlUrl(stub.base() + "/accuweather?location=99999");
        WeatherIconView icon = headerIcon(); // its resume loads the weather: that load fails
        Outcome outcome = new Outcome();
        // The load must end with an exception, since the block still points at location=99999.
        capi.loadAccuWeatherData(false, outcome);
        assertTrue(outcome.await() instanceof Exception);
        Screens.waitFor("the icon hidden after its own load", () -> icon.getVisibility() == View.GONE);

        // Removing all three weather block types leaves no provider, so the icon reports UNKNOWN
        // and stays GONE.
        removeBlocks("accuWeather", "wsiWeather", "wdtWeather");
        WeatherIconView none = headerIcon();
        assertEquals(WeatherIconView.WeatherProvider.UNKNOWN, none.getWeatherProvider());
        assertEquals(View.GONE, none.getVisibility());
    }
}
