package com.garrotor.droid.sideline.v2.wdt;

import android.preference.PreferenceManager;

import com.garrotor.capi.ContentServer;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The WDT tests' shared set-up: the stand-in feed and clean WDT settings. */
final class WdtTestSupport {

    /** Binds the settings and the forecast cache to this test's app (their singletons outlive it). */
    static void resetSettings() throws Exception {
        ContentServer.reset(SettingsManager.class);
        ContentServer.reset(WDTCacheHandler.class);
    }

    /** The stand-in server as the app's WDT endpoint and content server, with fresh settings and no saved locations. */
    static StubServer startFeed() throws Exception {
        resetSettings();
        StubServer stub = ContentServer.start();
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
}
