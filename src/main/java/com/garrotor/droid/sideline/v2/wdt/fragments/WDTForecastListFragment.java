/*
 * Shows a weather forecast list in daily or hourly mode, chosen by setInstance before the view is
 * built. onViewCreated first requires daily and hourly lists and a location in the data. It then
 * sets up the WDTHeaderListView adapter with an hourly flag and the location's UTC offset, and
 * passes it the matching lists. Missing data, the UNKNOWN mode or a ClassCastException instead
 * shows a mode-specific message in an error panel inflated from a ViewStub. On resume the list is
 * asked to refresh its degrees mode.
 */
package com.garrotor.droid.sideline.v2.wdt.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;
import com.garrotor.droid.sideline.v2.wdt.WDTHeaderListView;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataHourly;

import java.util.List;

/**
 * A fragment to show list of forecast view. It can act both as a daily and as a hourly forecast view
 * depending on instance argument.
 */
public class WDTForecastListFragment extends VerveFragment {

    /**
     * Defines the instance of the fragment( daily or hourly).
     */
    public enum Instance {
        DAILY,
        HOURLY,
        UNKNOWN
    }

    // The instance of the fragment( hourly or daily)
    private Instance instance = Instance.UNKNOWN;
    private WDTHeaderListView wdtHeaderListView;
    private EventLogger eventLogger;
    private WDTWeatherData data;

    /**
     * Set instance of the view( daily or hourly) and the data to show in the view.
     */
    public void setInstance(Instance instance, WDTWeatherData data) {
        // Both values are read only in onViewCreated, so this must be called before the view is
        // created; a later call does not redraw the list.
        this.instance = instance;
        this.data = data;
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.wdt_listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check for any data
        if(data == null || data.getDailyForecast() == null || data.getHourlyForecast() == null || data.getLocation() == null) {
            handleNoData(view, this.instance);
            return;
        }

        wdtHeaderListView = (WDTHeaderListView) view.findViewById(R.id.wdtHeaderListView);
        try {
            switch (instance) {
                case DAILY:
                    List<WDTWeatherDataDaily> forecast = data.getDailyForecast();
                    hideError(view);
                    // The false flag here, against true in the HOURLY branch, is the only
                    // difference in how the adapter is set up.
                    wdtHeaderListView.setAdapter(false, data.getLocation().getUtc_offset());
                    wdtHeaderListView.setDailyItems(forecast);
                    break;
                case HOURLY:
                    List<WDTWeatherDataHourly> forecastHourly = data.getHourlyForecast();
                    List<WDTWeatherDataDaily> forecastDaily = data.getDailyForecast();
                    hideError(view);
                    wdtHeaderListView.setAdapter(true, data.getLocation().getUtc_offset());
                    // The hourly list is given the daily forecast as well as the hourly one.
                    wdtHeaderListView.setHourlyItems(forecastHourly, forecastDaily);
                    break;
                default:
                    handleNoData(view, this.instance);
                    break;
            }
        } catch (ClassCastException ex) {
            // A failed cast is logged and then falls back to the same error text as missing data.
            eventLogger.logDebugWeather("WDTForecastListFragment-onViewCreated", "Cannot cast weather data: " + ex.getMessage());
            handleNoData(view, this.instance);
        }
    }

    @Override
    public void onVResume() {
        super.onVResume();

        // Null when onViewCreated returned early for missing data, so there is no list to refresh.
        if(wdtHeaderListView != null) {
            // Refresh adapter to use the Degrees mode.
            wdtHeaderListView.refreshDegreesMode();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();
    }

    /**
     * Handle no data event on the base of instance.
     */
    private void handleNoData(View view, Instance instance) {
        switch (instance) {
            case DAILY:
                showError(view, getString(R.string.wdt_no_data_daily));
                break;
            case HOURLY:
                showError(view, getString(R.string.wdt_no_data_hourly));
                break;
            case UNKNOWN:
                showError(view, getString(R.string.error_999));
                break;
            default:
                break;
        }
    }

    /**
     * Empty override, so any saved state the host passes in is never applied to this fragment.
     */
    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
    }

    /**
     * Show error text on the fragment.
     */
    private void showError(View view, String text) {
        if (view != null) {
            ViewStub stub = (ViewStub) view.findViewById(R.id.stub_error);
            if (stub != null) {
                // A ViewStub can be inflated only once and then leaves the hierarchy. A second
                // showError finds no stub and keeps the first message.
                View stubView = stub.inflate();

                View errorLayout = stubView.findViewById(R.id.wdt_error_container);
                errorLayout.setVisibility(View.VISIBLE);

                TextView tv = (TextView) errorLayout.findViewById(R.id.wdt_text_error);
                tv.setText(text);
            }
        }
    }

    /**
     * Hide error view.
     */
    private void hideError(View view) {
        if (view != null) {
            // The container exists only after showError has inflated the stub; before that it is
            // null and there is nothing to hide.
            View errorLayout = view.findViewById(R.id.wdt_error_container);
            if (errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
            }
        }
    }

}
