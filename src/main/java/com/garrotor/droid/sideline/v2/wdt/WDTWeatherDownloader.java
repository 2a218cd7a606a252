package com.garrotor.droid.sideline.v2.wdt;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.wdt.parse.WDTWeatherParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads a forecast on a background thread, caching by URL, or under one fixed key for GPS, and
 * reports through a Handler.
 */
public class WDTWeatherDownloader {

    private static final String LAT_KEY = "_LAT_";
    private static final String LON_KEY = "_LON_";
    private static final String UNITS_KEY = "_UNITS_";
    private static final String UNITS = "us";

    private static final String GPS_LOCATION_CACHE_NAME = "gps_location_cache";
    /**
     * Metres, since Location.distanceTo returns metres.
     */
    private static final int LOCATION_RANGE = 5000;

    private static final long WEATHER_UPDATE_TIME = DateUtils.HOUR_IN_MILLIS;
    private Context context;
    private WDTWeatherDataListener listener;
    private WDTCacheHandler wdtFileCache;

    private final ConnectivityManager connManager;
    /**
     * Bound to the Looper of the constructing thread, so the downloader must be created on a
     * thread with a Looper, such as the UI thread.
     */
    private Handler handler = new Handler();
    private EventLogger eventLogger;

    public WDTWeatherDownloader(Context context) {
        this.context = context;
        connManager = (ConnectivityManager) VerveApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        wdtFileCache = WDTCacheHandler.getInstance(context);
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }
    /**
     * Function to execute tasks on the UI thread
     * @param runnable runnable which should be executed on the UI thread
     */
    protected void executeOnUi(Runnable runnable) {
        this.handler.post(runnable);
    }

    /**
     * Fetches weather data from the WeatherDT API
     *
     * The fetch is executed in a blocking way on another thread.
     *
     * @param location location for which the weather data should be fetched
     * @param listener weatherdata listener which will get called on the UI thread should the fetch
     *                 start - one of the two will be executed:
     *                    onSuccess: will run if the download was finished and WeatherData was
     *                              returned
     *                    onFailed: will run if an error occured
     */
    public void fetchWDTWeatherData(final WDTLocation location, final WDTWeatherDataListener listener) {
        this.listener = listener;
        final String url = constructUrl(location);
        // With no endpoint nothing is fetched and neither listener method is called.
        if (url == null) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-fetchWDTWeatherData", "No WDT Endpoint!!!");  //$NON-NLS-1$
        } else {
            fetchWDTWeatherData(location, url, location.getViewType());
        }
    }

    /**
     * Method to construct the forecast url from the configured endpoint and the coordinates of
     * the given location.
     * @param location Location for which the forecast should be downloaded
     * @return String that can be passed to any downloader which follows the HTTP specification,
     *         or null if no endpoint is available
     */
    public String constructUrl(WDTLocation location) {
        try {
            final String endpoint = VerveUtils.getWDTEndpoint(context);
            if (!TextUtils.isEmpty(endpoint)) {
                // fromHtml unescapes the stored endpoint, for example &amp; to &. Locale.ENGLISH
                // keeps '.' as the decimal separator, and %f gives six decimals, for example
                // 40.7128 becomes "40.712800".
                return Html.fromHtml(endpoint).toString()
                        .replace(UNITS_KEY, UNITS)
                        .replace(LAT_KEY, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().latitude)) //$NON-NLS-1$
                        .replace(LON_KEY, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().longitude));   //$NON-NLS-1$
            }
        } catch (Resources.NotFoundException nfe) {
            // A missing endpoint resource falls through to null, like an empty one.
            eventLogger.logDebugWeather("WDTWeatherDownloader-constructUrl", "No WDT Endpoint in resources!!!");
        }

        return null;
    }

    /**
     * Fetches weather data from the WeatherDT API
     *
     * The fetch is executed in a blocking way on another thread. The result is delivered to the
     * listener current when the fetch starts, on the UI thread - one of the two will be executed:
     *      onSuccess: will run if the download was finished and WeatherData was returned
     *      onFailed: will run if an error occured
     *
     * @param location location for which the weather data is fetched
     * @param url WDT weather api url
     * @param type view type of the location
     */
    private void fetchWDTWeatherData(final WDTLocation location, final String url, final WDTLocationManagerFragment.ViewType type) {
        // Blocking network and cache work runs off the calling thread; WDTException ends in
        // onFailed, and other results are posted from downloadForecast.
        final WDTWeatherDataListener listener = this.listener;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    downloadForecast(location, url, listener, type);
                } catch (final WDTException ex) {
                    executeOnUi(ListenerRunnable.createFailure(listener, ex));
                }
            }
        };
        t.start();
    }

    /**
     * With no ConnectivityManager the device is assumed online. isAvailable is checked, not
     * isConnected.
     */
    private boolean checkForConnectivity() {
        if (this.connManager != null) {
            final NetworkInfo activeNetwork = this.connManager.getActiveNetworkInfo();
            return (activeNetwork != null) && activeNetwork.isAvailable();
        }
        return true;
    }

    private void downloadForecast(WDTLocation location, String uri, WDTWeatherDataListener listener, WDTLocationManagerFragment.ViewType type) throws WDTException {

        WDTWeatherData forecast = null;
        long age = 0;

        try {
            boolean downloadNeeded = false;
            // GPS forecasts share one cache key because the coordinates move. A refetch happens
            // when the cached forecast's location is over 5000 m away or it is over an hour old.
            if (type == WDTLocationManagerFragment.ViewType.LOCATION_GPS) {
                age = wdtFileCache.getAge(GPS_LOCATION_CACHE_NAME);
		        forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(GPS_LOCATION_CACHE_NAME));
                // An age of 0 is treated as no cached entry, which always forces a download.
                if (age != 0) {
                    WDTWeatherData cachedForecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(GPS_LOCATION_CACHE_NAME));
                    if ( (!isLocationInRange(cachedForecast.getLocation().getLat(), cachedForecast.getLocation().getLon(), location)) ||
                            ((age + WEATHER_UPDATE_TIME) < System.currentTimeMillis()) ) {
                        downloadNeeded = true;
                    }
                } else {
                    downloadNeeded = true;
                }
            } else {
                age = wdtFileCache.getAge(uri);
		        forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(uri));
                if (age != 0) {
                    if ((age + WEATHER_UPDATE_TIME) < System.currentTimeMillis()) {
                        downloadNeeded = true;
                    }
                } else {
                    downloadNeeded = true;
                }
            }
            if (downloadNeeded) {
                if (!checkForConnectivity()) {
                    // The cached forecast and its age are passed along so the failure still
                    // carries the last known data.
                    throw new WDTException("Network connection not available", forecast, age);
                }

                final URL url = new URL(uri);
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = null;

                try {
                    final int responseCode = urlConnection.getResponseCode();
                    // Only 2xx responses are read; anything else becomes a WDTException with the
                    // cached data.
                    if (responseCode >= 200 && responseCode < 300) {
                        in = urlConnection.getInputStream();
                    } else {
                        throw new WDTException("Invalid response from server. Status:" + responseCode, forecast, age);
                    }

                    if (in != null) {
                        if (type != WDTLocationManagerFragment.ViewType.LOCATION_GPS) {
                            // The stream is written to the cache first, then parsed back from it,
                            // so the result matches what was stored.
                            wdtFileCache.put(uri, in);
                            forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(uri));
                        } else {
                            wdtFileCache.put(GPS_LOCATION_CACHE_NAME, in);
                            forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(GPS_LOCATION_CACHE_NAME));
                        }
                    } else {
                        forecast = null; //in is null, not returning anything
                    }

                } finally {
                    // Runs after the non-2xx throw as well, so the connection is always released.
                    if (in != null) {
                        in.close();
                    }
                    urlConnection.disconnect();
                }
            }
            // For GPS the saved location's display name comes from the forecast: "City, Region" in
            // the US, else "City, Country", for example "Austin, TX".
            if (type == WDTLocationManagerFragment.ViewType.LOCATION_GPS) {
                WDTLocation wdtLocation = SettingsManager.getInstance().getWDTSelectedLocation();
                if (wdtLocation == null) {
                    wdtLocation = new WDTLocation(context, WDTLocationManagerFragment.ViewType.LOCATION_GPS);
                }
                try{
                    String country;
                    if("US".equals(forecast.getLocation().getCountry()))
                        country = forecast.getLocation().getRegion();
                    else
                        country = forecast.getLocation().getCountry();

                    if(!TextUtils.isEmpty(country))
                        wdtLocation.setLocationName(forecast.getLocation().getCity() + ", " + country);
                    else
                        wdtLocation.setLocationName(forecast.getLocation().getCity());
                } catch (NullPointerException npe){
                    wdtLocation.setLocationName("");
                }
                SettingsManager.getInstance().setWDTSelectedLocation(wdtLocation);
            }
        } catch (final IOException io) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-downloadForecast", "Could not retrieve forecast from network" + io.getMessage());
            // Network errors carry the cached forecast and age, like the other failures.
            throw new WDTException(io.getMessage(), forecast, age);
        }
        // A forecast with empty units counts as no data and fails without the cached forecast.
        if (forecast != null && TextUtils.isEmpty(forecast.getUnits())) {
            executeOnUi(ListenerRunnable.createFailure(listener, new WDTException("No data for location query!", null, 0)));
            return;
        }
        // A null forecast here still ends in onFailed, with a null exception.
        executeOnUi(ListenerRunnable.createSuccess(listener, forecast));
    }

    private boolean isLocationInRange(double locationLat, double locationLon, WDTLocation location) {
        Location loc1 = new Location("location1");
        loc1.setLatitude(locationLat);
        loc1.setLongitude(locationLon);

        Location loc2 = new Location("location2");
        loc2.setLatitude(location.getLocationCoordinates().latitude);
        loc2.setLongitude(location.getLocationCoordinates().longitude);

        double distance = loc1.distanceTo(loc2);

        // A distance of exactly 5000 m still counts as in range.
        return distance <= LOCATION_RANGE;
    }

    private static class ListenerRunnable implements Runnable {
        private final WDTWeatherData forecast;
        private final WDTWeatherDataListener listener;
        private final WDTException ex;

        public ListenerRunnable(WDTWeatherData forecast, WDTWeatherDataListener listener, WDTException ex) {
            this.forecast = forecast;
            this.listener = listener;
            this.ex = ex;
        }

        public static Runnable createSuccess(WDTWeatherDataListener listener, WDTWeatherData forecast) {
            return new ListenerRunnable(forecast, listener, null);
        }

        public static Runnable createFailure(WDTWeatherDataListener listener, WDTException ex) {
            return new ListenerRunnable(null, listener, ex);
        }

        @Override
        public void run() {
            // A null forecast is routed to onFailed even when no exception was supplied.
            if (this.ex != null || this.forecast == null) {
                listener.onFailed(this.ex);
            } else {
                listener.onSuccess(forecast);
            }
        }
    }
}
