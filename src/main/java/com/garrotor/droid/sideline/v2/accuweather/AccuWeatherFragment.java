/*
 * Fills the forecast screen from the AccuWeather data cached in the application's CAPI object.
 * isCached and bindCached read that cache, and load asks CAPI to fetch the data, passing this
 * fragment along.
 */
package com.garrotor.droid.sideline.v2.accuweather;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.weather.ForecastListFragment;

/**
 * The AccuWeather screen: the location, its current conditions and the daily forecast.
 */
public class AccuWeatherFragment extends ForecastListFragment {

    @Override
    protected boolean isCached() {
        return VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() != null;
    }

    @Override
    protected void load(boolean force) {
        VerveApplication.getInstance().getCAPI().loadAccuWeatherData(force, this);
    }

    @Override
    protected boolean bindCached() {
        AccuWeatherData data = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
        // With nothing cached it returns false without touching the views. Otherwise it shows the
        // current conditions, adds one row per forecast day in list order, and returns true.
        if (data == null) {
            return false;
        }
        // Icon codes go through VerveUtils.getAccuWeatherSmallIcon, and temperatures are formatted
        // through string resources rather than shown raw.
        showCurrent(data.getCity(), data.getState(),
                VerveUtils.getAccuWeatherSmallIcon(data.getCurrentCondWeatherIcon(), getActivity()),
                getString(R.string.accu_weather_temperature, data.getCurrentCondTemperature()), data.getCurrentCondText());
        for (AccuWeatherData.ForecastDay day : data.getForecast()) {
            addForecastDay(VerveUtils.getAccuWeatherSmallIcon(day.getWeatherIcon(), getActivity()),
                    getString(R.string.weather_forecast_day, day.getDayCode(), day.getText(), day.getHighTemperature(), day.getLowTemperature()));
        }
        return true;
    }
}
