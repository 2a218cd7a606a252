package com.garrotor.droid.sideline.v2.wsiweather;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.weather.VerveWeatherFragment;

/**
 * The WSI forecast screen: the location, its current conditions and the daily forecast.
 */
public class WsiForecastFragment extends VerveWeatherFragment {

    private TextView location, temperature, text, empty;
    private ImageView icon;
    private LinearLayout forecastList;

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onVCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.weather_forecast, container, false);
        progressContainer = view.findViewById(R.id.weatherProgress);
        forecastScrollView = (ScrollView) view.findViewById(R.id.weatherScroll);
        contentContainer = forecastScrollView;
        empty = (TextView) view.findViewById(R.id.weatherEmpty);
        location = (TextView) view.findViewById(R.id.weatherLocation);
        icon = (ImageView) view.findViewById(R.id.weatherCurrentIcon);
        temperature = (TextView) view.findViewById(R.id.weatherCurrentTemp);
        text = (TextView) view.findViewById(R.id.weatherCurrentText);
        forecastList = (LinearLayout) view.findViewById(R.id.weatherForecastList);
        refreshView();
        return view;
    }

    @Override
    public void onVResume() {
        super.onVResume();
        isPaused = false;
        refreshData(false);
    }

    @Override
    public void onVPause() {
        super.onVPause();
        isPaused = true;
    }

    @Override
    protected void setOffsets(int p) {
        forecastScrollView.setPadding(0, p, 0, 0);
    }

    @Override
    protected void refreshData(boolean force) {
        if (force || VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() == null) {
            setContentShown(false);
        }
        VerveApplication.getInstance().getCAPI().loadWsiWeatherData(force, this);
    }

    @Override
    public void refreshWeatherData() {
        refreshData(true);
    }

    @Override
    public void onWeatherDataReady() {
        if (isAdded()) {
            refreshView();
            setContentShown(true);
        }
    }

    @Override
    public void onWeatherDataFailed(Exception ex) {
        onWeatherDataReady();
    }

    @Override
    public void onNetworkStatusChanged(boolean connected) {
        if (connected && VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() == null) {
            refreshData(false);
        }
    }

    @Override
    protected void refreshView() {
        WsiForecast data = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();
        empty.setVisibility(data == null ? View.VISIBLE : View.GONE);
        forecastScrollView.setVisibility(data == null ? View.GONE : View.VISIBLE);
        forecastList.removeAllViews();
        if (data == null) {
            return;
        }
        // Mode 0 selects Fahrenheit, any other value Celsius (as in WeatherIconView).
        boolean fahrenheit = SettingsManager.getInstance().getWsiWeatherUnitsMode() == 0;
        location.setText(TextUtils.isEmpty(data.getState()) ? data.getCity() : data.getCity() + ", " + data.getState());
        icon.setImageDrawable(VerveUtils.getWsiWeatherIcon(data.getIconCode(), getActivity()));
        temperature.setText(getString(R.string.accu_weather_temperature, fahrenheit ? data.getTempF() : data.getTempC()));
        text.setText(data.getSky());
        for (WsiForecast.Day day : data.getDays()) {
            TextView row = new TextView(getActivity());
            row.setTextColor(getResources().getColor(R.color.weather_text));
            row.setCompoundDrawablePadding(VerveUtils.pixFromDip(8, getActivity()));
            row.setCompoundDrawablesWithIntrinsicBounds(VerveUtils.getWsiWeatherIcon(day.getIconCode(), getActivity()), null, null, null);
            row.setText(getString(R.string.weather_forecast_day, day.getName(), day.getPhrase(), day.getHiTemp(fahrenheit), day.getLoTemp(fahrenheit)));
            forecastList.addView(row);
        }
    }
}
