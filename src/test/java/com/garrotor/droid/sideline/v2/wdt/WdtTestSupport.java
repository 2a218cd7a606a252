package com.garrotor.droid.sideline.v2.wdt;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The WDT tests' shared set-up: the stand-in feed, clean WDT settings, waiting for results. */
final class WdtTestSupport {

    /** Binds the settings and the forecast cache to this test's app (their singletons outlive it). */
    static void resetSettings() throws Exception {
        for (Class<?> singleton : new Class<?>[] {SettingsManager.class, WDTCacheHandler.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The stand-in feed as the app's WDT endpoint, with fresh settings and no saved locations. */
    static StubServer startFeed() throws Exception {
        resetSettings();
        StubServer stub = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("wdt_endpoint", stub.base() + "/wdt?lat=_LAT_&amp;lon=_LON_&amp;units=_UNITS_")
                .commit();
        SettingsManager.getInstance().setWDTSelectedLocation(null);
        SettingsManager.getInstance().setWDTAddedLocations(Collections.<WDTLocation>emptyList());
        return stub;
    }

    static WDTLocation place(String name, String country, double lat, double lon) {
        WDTForecastCity city = new WDTForecastCity();
        city.setCityName(name);
        city.setStateAbbr(country);
        city.setLatLng(lat, lon);
        return new WDTLocation(city);
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}
