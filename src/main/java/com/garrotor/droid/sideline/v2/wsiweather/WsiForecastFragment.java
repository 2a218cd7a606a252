/*
 * Binds the cached WSI forecast to the base forecast screen: the current conditions through
 * showCurrent and one row per Day, all in the unit chosen by the WSI units setting. Loading goes
 * through the content API, with this fragment as the listener it reports to.
 */
package com.garrotor.droid.sideline.v2.wsiweather;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.weather.ForecastListFragment;

/**
 * The WSI forecast screen: the location, its current conditions and the daily forecast.
 */
public class WsiForecastFragment extends ForecastListFragment {

    @Override
    protected boolean isCached() {
        return VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() != null;
    }

    @Override
    protected void load(boolean force) {
        VerveApplication.getInstance().getCAPI().loadWsiWeatherData(force, this);
    }

    @Override
    protected boolean bindCached() {
        WsiForecast data = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();
        if (data == null) {
            // With nothing cached, the base screen hides the scroll view and shows its empty
            // message.
            return false;
        }
        // Mode 0 selects Fahrenheit, any other value Celsius (as in WeatherIconView).
        boolean fahrenheit = SettingsManager.getInstance().getWsiWeatherUnitsMode() == 0;
        showCurrent(data.getCity(), data.getState(), VerveUtils.getWsiWeatherIcon(data.getIconCode(), getActivity()),
                getString(R.string.accu_weather_temperature, fahrenheit ? data.getTempF() : data.getTempC()), data.getSky());
        for (WsiForecast.Day day : data.getDays()) {
            // Each row's text is the weather_forecast_day string filled with name, phrase, high
            // and low, in that order.
            addForecastDay(VerveUtils.getWsiWeatherIcon(day.getIconCode(), getActivity()),
                    getString(R.string.weather_forecast_day, day.getName(), day.getPhrase(), day.getHiTemp(fahrenheit), day.getLoTemp(fahrenheit)));
        }
        return true;
    }
}
