/*
 * Base screen for a weather provider: the subclass says whether data is cached, starts loading it
 * and fills the views from bindCached through showCurrent and addForecastDay. On resume it loads
 * without forcing. A forced refresh or an empty cache first hides the empty message and shows the
 * progress state. Both the ready and the failed callbacks rebuild the screen from the cache and
 * then show the content. The views are looked up in onVCreateView, so every other method relies on
 * it having run.
 */
package com.garrotor.droid.sideline.v2.weather;

import android.graphics.drawable.Drawable;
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
import com.garrotor.droid.sideline.v2.VerveUtils;

/**
 * A provider's weather screen: the location, its current conditions and the daily forecast,
 * loaded through the content API's cache. Subclasses name the provider's data.
 */
public abstract class ForecastListFragment extends VerveWeatherFragment {

    private TextView location, temperature, text, empty;
    private ImageView icon;
    private LinearLayout forecastList;

    /** Whether the provider's data is in the cache. */
    protected abstract boolean isCached();

    /** Loads the provider's data, reporting to this fragment. */
    protected abstract void load(boolean force);

    /** Fills the screen from the cached data; false when there is none. */
    protected abstract boolean bindCached();

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onVCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.weather_forecast, container, false);
        // These three are inherited fields; the scroll view also serves as contentContainer.
        progressContainer = view.findViewById(R.id.weatherProgress);
        forecastScrollView = (ScrollView) view.findViewById(R.id.weatherScroll);
        contentContainer = forecastScrollView;
        empty = (TextView) view.findViewById(R.id.weatherEmpty);
        location = (TextView) view.findViewById(R.id.weatherLocation);
        icon = (ImageView) view.findViewById(R.id.weatherCurrentIcon);
        temperature = (TextView) view.findViewById(R.id.weatherCurrentTemp);
        text = (TextView) view.findViewById(R.id.weatherCurrentText);
        forecastList = (LinearLayout) view.findViewById(R.id.weatherForecastList);
        // Binds whatever is already cached, so a cached forecast appears before any load finishes.
        refreshView();
        return view;
    }

    @Override
    public void onVResume() {
        super.onVResume();
        refreshData(false);
    }

    @Override
    protected void setOffsets(int p) {
        forecastScrollView.setPadding(0, p, 0, 0);
    }

    @Override
    protected void refreshData(boolean force) {
        // With data cached and no force, the old content stays on screen while load runs.
        if (force || !isCached()) {
            // The spinner alone while loading: the empty message shows only after a failed load.
            empty.setVisibility(View.GONE);
            setContentShown(false);
        }
        load(force);
    }

    @Override
    public void refreshWeatherData() {
        refreshData(true);
    }

    @Override
    public void onWeatherDataReady() {
        // The callback can arrive after the fragment is detached, when the getActivity and
        // getResources calls made during binding are not usable.
        if (isAdded()) {
            refreshView();
            setContentShown(true);
        }
    }

    @Override
    public void onWeatherDataFailed(Exception ex) {
        // A failure still rebuilds from the cache: stale data stays shown, and with nothing cached
        // refreshView reveals the empty message.
        onWeatherDataReady();
    }

    @Override
    public void onNetworkStatusChanged(boolean connected) {
        // Reconnecting loads only when nothing is cached yet; cached data waits for the next
        // resume or a forced refresh.
        if (connected && !isCached()) {
            refreshData(false);
        }
    }

    @Override
    protected void refreshView() {
        // addForecastDay only appends, so old rows are cleared first, or each refresh would list
        // the days again.
        forecastList.removeAllViews();
        boolean shown = bindCached();
        empty.setVisibility(shown ? View.GONE : View.VISIBLE);
        forecastScrollView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    protected void showCurrent(String city, String state, Drawable image, String temperatureText, String conditions) {
        // City "Austin" with state "TX" gives "Austin, TX"; a null or empty state gives just
        // "Austin".
        location.setText(TextUtils.isEmpty(state) ? city : city + ", " + state);
        icon.setImageDrawable(image);
        temperature.setText(temperatureText);
        text.setText(conditions);
    }

    protected void addForecastDay(Drawable image, String dayText) {
        TextView row = new TextView(getActivity());
        row.setTextColor(getResources().getColor(R.color.weather_text));
        row.setCompoundDrawablePadding(VerveUtils.pixFromDip(8, getActivity()));
        row.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
        row.setText(dayText);
        forecastList.addView(row);
    }
}
