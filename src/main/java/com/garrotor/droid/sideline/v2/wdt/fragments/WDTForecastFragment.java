/*
 * Shows a weather forecast screen built from the cached WDT weather data, with the current
 * conditions, a tab strip that swaps daily, hourly or radar child fragments, and a blurred
 * background picture chosen from the current conditions. Data is requested through the CAPI with
 * this fragment as callback, and onWeatherDataReady or onWeatherDataFailed then calls refreshView,
 * which rebuilds the whole screen through createForecastScreen. Resume chooses between loading for
 * a custom location, loading fresh data, re-rendering only on a units change, and a plain
 * re-render. The selected tab, the current-conditions view type and the custom location survive
 * recreation through the saved instance state.
 */
package com.garrotor.droid.sideline.v2.wdt.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.wdt.WDTTabControl;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.sideline.v2.wdt.helpers.BlurBuilder;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataCurrent;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherLocation;
import com.garrotor.droid.sideline.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.sideline.v2.weather.WeatherActivity;

/**
 * Acts as the callback for the background Bitmap loader and for radar map resize events, besides
 * the weather data callbacks inherited from VerveWeatherFragment.
 */
public class WDTForecastFragment extends VerveWeatherFragment implements LoaderManager.LoaderCallbacks<Bitmap>, WDTRadarFragment.RadarFragmentInteractionListener {

    /**
     * Bundle key under which createForecastScreen passes the chosen background resource id to
     * onCreateLoader.
     */
    private final static String LOADER_VALUE_KEY_ID = "icon_key";

    /**
     * contentView is the inflated forecast screen, replaced on every refreshView; the lookups in
     * setCurrentForecastView and setTopViewsState depend on it being set first.
     */
    private View contentView, contentScrollContainer;
    private LinearLayout forecastContainer;
    private TextView forecastEmpty;

    /**
     * Single loader id shared by getLoader, initLoader and restartLoader, so only one background
     * load exists at a time.
     */
    private final static int LOADER_ID = 0;

    private final static String SPACE = " ";


    private EventLogger eventLogger;

    private WDTTabControl wdtTabControl;
    /**
     * Last data read by refreshView and handed to the daily and hourly list fragments in
     * createFragment.
     */
    private WDTWeatherData forecast;

    /**
     * Units mode read from SettingsManager at view creation; onVResume compares it with the
     * current setting to decide whether a paused screen must be redrawn.
     */
    private int degreesMode;

    // Saved state
    private final String SAVED_STATE_SELECTED_TAB = "SAVED_STATE_SELECTED_TAB";
    private final String SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE = "SAVED_STATE_VIEW_TYPE";
    private final String SAVED_STATE_CUSTOM_LOCATION = "SAVED_STATE_CUSTOM_LOCATION";

    /**
     * -1 is the sentinel for no tab to restore; any other value is applied to the tab control on
     * the next screen build.
     */
    private int savedSelectedTab = -1;

    private ImageView bgView = null;
    private RelativeLayout rootView = null;

    /**
     * Kept across recreation as its enum ordinal, and toggled by tapping the current-conditions
     * area on phones.
     */
    private CurrentForecastViewType currentForecastViewType = CurrentForecastViewType.PRIMARY;
    private WDTControlListener listener = new WDTControlListener();

    /**
     * True for LARGE screens and above, per the ordinal comparison in onVCreate; tablets show both
     * current views side by side and a separate radar pane.
     */
    private boolean isTablet = false;

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        eventLogger = VerveApplication.getInstance().getEventLogger();
        // The comparison relies on ScreenSize constants being declared from smallest to largest,
        // so any ordinal at or past LARGE counts as a tablet.
        isTablet = VerveUtils.getScreenSize(getContext()).ordinal() >= VerveUtils.ScreenSize.LARGE.ordinal();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured before any screen is built so that every conversion in createCurrentView uses
        // the same mode until resume detects a change.
        degreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();

        // Inflated with a null parent, so the layout root gets default layout params rather than
        // ones generated for the container.
        final View view = inflater.inflate(R.layout.wdt_forecast_fragment, null);

        this.contentContainer = view.findViewById(R.id.contentContainer);
        this.contentScrollContainer = view.findViewById(R.id.contentScrollContainer);

        this.forecastContainer = (LinearLayout) view.findViewById(R.id.forecastContainer);
        this.forecastEmpty = (TextView) view.findViewById(R.id.forecastEmpty);
        rootView = (RelativeLayout) view.findViewById(R.id.rootView);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_STATE_SELECTED_TAB)) {
                savedSelectedTab = savedInstanceState.getInt(SAVED_STATE_SELECTED_TAB);
            }
            if (savedInstanceState.containsKey(SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE)) {
                // Restores the enum by index, so the order of CurrentForecastViewType must not
                // change or a saved 1 would map to a different view.
                currentForecastViewType = CurrentForecastViewType.values()[savedInstanceState.getInt(SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE)];
            }
            if (savedInstanceState.containsKey(SAVED_STATE_CUSTOM_LOCATION)) {
                customLocationUrl = savedInstanceState.getString(SAVED_STATE_CUSTOM_LOCATION);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onVResume() {
        super.onVResume();

        int checkDegreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();

        // A custom location takes priority and always forces a reload with cleared cache for that
        // location; loading the default location is only reached when customLocationUrl is null or
        // empty.
        if (!TextUtils.isEmpty(customLocationUrl)) {
            setContentShown(false);
            VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, this, customLocationUrl);
        } else if (VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData() == null) {
            refreshData(true);
        } else if (isPaused && forecastContainer.getChildCount() != 0){
            if (degreesMode != checkDegreesMode) {
                degreesMode = checkDegreesMode;
                refreshView();
            }
        } else {
            refreshView();
        }

        // The breaking news block shown by either host activity is reported together with the
        // forecast block; for any other host it stays null.
        DisplayBlock visibleBreakingBlock = null;
        if (getActivity() instanceof NavigationActivity) {
            visibleBreakingBlock = ((NavigationActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        } else if (getActivity() instanceof WeatherActivity) {
            visibleBreakingBlock = ((WeatherActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        }

        final DisplayBlock block = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
        VerveApplication.getInstance().getCAPI().reportStaticLinking(block, null, block.getXmlUrl(), visibleBreakingBlock);

        // Cleared only after the refresh decision above, because that decision reads the value
        // left by onVPause.
        isPaused = false;
    }

    @Override
    public void onVPause() {
        super.onVPause();
        // While paused, the data callbacks skip refreshView, so a result arriving in the
        // background only becomes visible through the next onVResume.
        isPaused = true;
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // 1329 is the request code used when the location picker is opened from the top-right
        // area; a changed location triggers a reload with cleared cache.
        if (requestCode == 1329 && resultCode == WDTForecastLocationActivity.RESULT_LOCATION_CHANGED) {
            refreshData(true);
        }
    }

    @Override
    protected void refreshData(boolean clearCachedData) {
        // Hides the content until a callback calls refreshView, which shows it again.
        setContentShown(false);
        VerveApplication.getInstance().getCAPI().loadWDTWeatherData(clearCachedData, this);
    }

    @Override
    public void onWeatherDataFailed(final Exception ex) {
        // Failure is rendered the same way as success: refreshView reads the cache and shows the
        // empty message if nothing is cached.
        if (!isPaused && getActivity() != null && !getActivity().isFinishing()) {
            refreshView();
        }
    }

    @Override
    public void onWeatherDataReady() {
        if (!isPaused && getActivity() != null && !getActivity().isFinishing()) {
            refreshView();
        }
    }

    @Override
    protected void refreshView() {
        // Any previous screen is removed first, so the container holds at most one forecast
        // screen.
        forecastContainer.removeAllViews();
        forecast = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();
        if (forecast != null) {
            forecastContainer.addView(createForecastScreen(forecast));
            contentScrollContainer.setVisibility(View.VISIBLE);
            forecastEmpty.setVisibility(View.GONE);
        } else {
            contentScrollContainer.setVisibility(View.GONE);
            forecastEmpty.setVisibility(View.VISIBLE);
        }

        // Any host other than NavigationActivity is treated as a WeatherActivity.
        if (getActivity() instanceof NavigationActivity) {
            ((NavigationActivity)getActivity()).refreshTitle();
        } else {
            ((WeatherActivity)getActivity()).refreshTitle();
        }
        setContentShown(true);

        // Reapplies the current scroll offset because the screen was rebuilt.
        setOffsets(scrollableOffset);
    }

    private View createForecastScreen(WDTWeatherData forecast) {
        // -1 stays the icon code when the current conditions lack an icon or it fails to parse,
        // and the same value then goes to both the icon lookup and the background choice.
        int iconCode = -1;
        String sunrise = "", sunset = "";
        WDTWeatherDataCurrent weatherCurrent;
        WDTWeatherLocation weatherLocation;
        String iconText;
        double utcOffset = 0;
        ImageView imageViewLocationIcon;
        int backgroundImage;
        Bundle bundle;

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.wdt_forecast, null);

        wdtTabControl = (WDTTabControl) contentView.findViewById(R.id.wdtTabControl);
        // -1 means no tab was restored or set, so the tab control keeps its own default. The
        // tablet control has no radar tab and counts from DAILY = 0.
        if (savedSelectedTab != -1) {
            wdtTabControl.setSelectedTab(isTablet ? savedSelectedTab - 1 : savedSelectedTab);
        }

        wdtTabControl.setEventListener(listener);

        LinearLayout llTopRight = (LinearLayout) contentView.findViewById(R.id.wdt_forecast_topRight);
        llTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a location from the screen discards the custom location, so later
                // resumes load the default location again.
                customLocationUrl = null;

                getActivity().startActivityForResult(WDTForecastLocationActivity.createIntent(getActivity(), WDTForecastLocationActivity.StartType.FROM_FORECAST),
                        1329);
            }
        });

        bgView = (ImageView) contentView.findViewById(R.id.imageViewBackground);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        weatherLocation = forecast.getLocation();
        final StringBuilder stringBuilder = new StringBuilder();
        // The label is "city, region" only for US locations, otherwise "city, country"; e.g. city
        // Austin, region TX, country US gives "Austin, TX", while Paris with country FR gives
        // "Paris, FR". Without a city the select-location prompt is shown and the UTC offset stays
        // 0.
        if (weatherLocation != null && !WDTWeatherData.isEmpty(weatherLocation.getCity())) {
            stringBuilder.append(weatherLocation.getCity());
            final String state = weatherLocation.getRegion();
            final String country = weatherLocation.getCountry();
            if (!WDTWeatherData.isEmpty(weatherLocation.getUtc_offset())) {
                utcOffset = weatherLocation.getUtc_offset();
            }
            if (!WDTWeatherData.isEmpty(state) && "US".equals(country)) {
                stringBuilder.append(", ");
                stringBuilder.append(state);
            } else if (!WDTWeatherData.isEmpty(country)) {
                stringBuilder.append(", ");
                stringBuilder.append(country);
            }
        } else {
            stringBuilder.append(getResources().getString(R.string.wdt_select_location));
        }

        final TextView tvLocation = (TextView) contentView.findViewById(R.id.wdt_forecast_tvLocation);
        tvLocation.setText(stringBuilder.toString());

        imageViewLocationIcon = (ImageView) contentView.findViewById(R.id.wdt_forecast_ivLocation);
        imageViewLocationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        weatherCurrent = forecast.getWdtCurrentForecast();
        if (weatherCurrent != null) {
            iconText = weatherCurrent.getIcon_code();
            if (!WDTWeatherData.isEmpty(iconText)) {
                try {
                    iconCode = Integer.parseInt(iconText);
                } catch (NumberFormatException e) {
                    eventLogger.logDebugWeather("WDTForecastFragment-createForecastScreen", "Cannot parse forecast icon code!");
                }
            }
            // Sunrise and sunset are taken as a pair; if either is empty both stay empty strings
            // for the background choice.
            if (!WDTWeatherData.isEmpty(weatherCurrent.getSunrise()) && !WDTWeatherData.isEmpty(weatherCurrent.getSunset())) {
                sunrise = weatherCurrent.getSunrise();
                sunset = weatherCurrent.getSunset();
            }

            setCurrentForecastView(weatherCurrent, iconCode, currentForecastViewType);
        }

        // set bg image
        backgroundImage = VerveUtils.getWDTWeatherBG(iconCode, sunrise, sunset, utcOffset);

        bundle = new Bundle();
        bundle.putInt(LOADER_VALUE_KEY_ID, backgroundImage);

        // initLoader on an existing id would keep the old loader and its old arguments, so a live
        // loader is restarted to pick up the new resource id; initLoader is used only when none
        // exists or it was reset.
        Loader<Bitmap> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(LOADER_ID, bundle, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, bundle, this);
        }

        // Clears the previous blurred picture so it is not shown over the new conditions while the
        // new one loads.
        if (bgView != null) {
            bgView.setImageDrawable(null);
        }

        // Starts the load explicitly; the bitmap arrives in onLoadFinished.
        getLoaderManager().getLoader(LOADER_ID).forceLoad();

        // initialize our tabs
        setForecastViews(wdtTabControl.getSelectedTab());

        setRadarView();

        return contentView;
    }

    private void setCurrentForecastView(WDTWeatherDataCurrent weatherCurrent, int iconCode, CurrentForecastViewType viewType) {
        FrameLayout currentForecastView = (FrameLayout) contentView.findViewById(R.id.currentForecastHolder);
        // Removes the previous view so that toggling replaces content rather than stacking views.
        if (currentForecastView.getChildCount() > 0) {
            currentForecastView.removeAllViews();
        }

        if (isTablet) {
            FrameLayout currentForecastViewSecondary = (FrameLayout) contentView.findViewById(R.id.currentForecastHolderSecondary);
            if (currentForecastView.getChildCount() > 0) {
                currentForecastView.removeAllViews();
            }

            // Tablets always show both views at once and ignore viewType, so tapping does nothing
            // there.
            View view = createCurrentView(CurrentForecastViewType.PRIMARY, iconCode, weatherCurrent);
            currentForecastView.addView(view);

            view = createCurrentView(CurrentForecastViewType.SECONDARY, iconCode, weatherCurrent);
            currentForecastViewSecondary.addView(view);
        } else {
            View view = createCurrentView(viewType, iconCode, weatherCurrent);
            currentForecastView.addView(view);
            // On phones each tap flips the stored view type and rebuilds this holder with the same
            // weather data and icon code, e.g. PRIMARY becomes SECONDARY showing humidity, dew
            // point, wind and pressure.
            currentForecastView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentForecastViewType == CurrentForecastViewType.PRIMARY) {
                        currentForecastViewType = CurrentForecastViewType.SECONDARY;
                    } else {
                        currentForecastViewType = CurrentForecastViewType.PRIMARY;
                    }

                    setCurrentForecastView(weatherCurrent, iconCode, currentForecastViewType);
                }
            });
        }
    }

    private View createCurrentView(CurrentForecastViewType type, int iconCode, WDTWeatherDataCurrent weatherCurrent) {
        // Returns null only for a type matched by no case; both current enum constants are
        // handled.
        View view = null;

        TextView tvTemperature, tvPrognosis, tvFeelsLike, textViewWDTHumidity, textViewWDTDew, textViewWDTWind, textViewWDTPressure;

        ImageView ivNow = null;

        switch (type) {
            case PRIMARY:
                view = LayoutInflater.from(getContext()).inflate(R.layout.wdt_current_primary, null);

                tvTemperature = (TextView) view.findViewById(R.id.wdt_forecast_tvTemperature);
                tvPrognosis = (TextView) view.findViewById(R.id.wdt_forecast_tvSky);
                tvFeelsLike = (TextView) view.findViewById(R.id.wdt_forecast_tvFeelsLike);
                ivNow = (ImageView) view.findViewById(R.id.wdt_forecast_ivNow);
                ivNow.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(iconCode, getActivity()));

                // In the primary view empty values leave the layout's default text in place,
                // unlike the secondary view, which writes a no-data string.
                if (!WDTWeatherData.isEmpty(weatherCurrent.getTemp())) {
                    tvTemperature.setText(WDTUnitConvertBuilder.toDegrees(getContext(), weatherCurrent.getTemp(), degreesMode));
                }
                if (!WDTWeatherData.isEmpty(weatherCurrent.getApparent_temp())) {
                    // Builds e.g. the feels-like label, a space, then the converted apparent
                    // temperature.
                    StringBuilder stringBuilder = new StringBuilder(getResources().getString(R.string.wdt_feels_like));
                    stringBuilder.append(SPACE);
                    stringBuilder.append(WDTUnitConvertBuilder.toDegrees(getContext(), weatherCurrent.getApparent_temp(), degreesMode));

                    tvFeelsLike.setText(stringBuilder.toString());
                }
                if (!WDTWeatherData.isEmpty(weatherCurrent.getWx())) {
                    tvPrognosis.setText(weatherCurrent.getWx());
                }

                break;

            case SECONDARY:
                view = LayoutInflater.from(getContext()).inflate(R.layout.wdt_current_secondary, null);

                textViewWDTHumidity = (TextView) view.findViewById(R.id.textViewWDTHumidity);
                textViewWDTDew = (TextView) view.findViewById(R.id.textViewWDTDew);
                textViewWDTWind = (TextView) view.findViewById(R.id.textViewWDTWind);
                textViewWDTPressure = (TextView) view.findViewById(R.id.textViewWDTPressure);

                // Humidity is shown as the raw value followed by the percent string; each missing
                // value falls back to the no-data text.
                if (!WDTWeatherData.isEmpty(weatherCurrent.getRh())) {
                    StringBuilder stringBuilder = new StringBuilder(String.valueOf(weatherCurrent.getRh()));
                    stringBuilder.append(getResources().getString(R.string.wdt_percent));
                    textViewWDTHumidity.setText(stringBuilder.toString());
                } else {
                    textViewWDTHumidity.setText(getResources().getString(R.string.wdt_no_data));
                }
                if (!WDTWeatherData.isEmpty(weatherCurrent.getDewp())) {
                    textViewWDTDew.setText(WDTUnitConvertBuilder.toDegrees(getContext(), weatherCurrent.getDewp(), degreesMode));
                } else {
                    textViewWDTDew.setText(getResources().getString(R.string.wdt_no_data));
                }
                if (!WDTWeatherData.isEmpty(weatherCurrent.getWnd_dir()) && !WDTWeatherData.isEmpty(weatherCurrent.getWnd_spd())) {
                    // The wind direction is upper-cased and followed by the speed converted with
                    // the same mode used for degrees.
                    StringBuilder stringBuilder = new StringBuilder(weatherCurrent.getWnd_dir().toUpperCase());
                    stringBuilder.append(SPACE);
                    stringBuilder.append(WDTUnitConvertBuilder.toSpeed(getContext(), weatherCurrent.getWnd_spd(), degreesMode));
                    textViewWDTWind.setText(stringBuilder.toString());
                } else {
                    textViewWDTWind.setText(getResources().getString(R.string.wdt_no_data));
                }
                if (!WDTWeatherData.isEmpty(weatherCurrent.getSfc_press())) {
                    textViewWDTPressure.setText(WDTUnitConvertBuilder.toPressure(getContext(), weatherCurrent.getSfc_press(), degreesMode));
                } else {
                    textViewWDTPressure.setText(getResources().getString(R.string.wdt_no_data));
                }

                break;
        }

        return view;
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);

        if (wdtTabControl != null) {
            // The tab is saved by its value and restored into savedSelectedTab, which
            // createForecastScreen passes to setSelectedTab.
            outState.putInt(SAVED_STATE_SELECTED_TAB, wdtTabControl.getSelectedTab().getValue());
        }

        // A null custom location is not saved, so after restore customLocationUrl keeps whatever
        // value it had.
        if (customLocationUrl != null) {
            outState.putString(SAVED_STATE_CUSTOM_LOCATION, customLocationUrl);
        }

        // Stored by ordinal and read back with values()[index] in onVCreateView.
        outState.putInt(SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE, currentForecastViewType.ordinal());
    }

    @Override
    public void onNetworkStatusChanged(boolean connected) {
        // Reconnecting only reloads when nothing is cached, and then keeps the cache rather than
        // clearing it.
        if (connected && VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData() == null) {
            eventLogger.logDebugWeather("WDTForecastFragment-onNetworkStatusChanged", "Network status changed - refresh data.");
            refreshData(false);
        }
    }

    private void setForecastViews(WDTTabControl.SelectedTab selectedTab) {
        // Does nothing until refreshView has built a forecast screen.
        if (forecastContainer == null || contentView == null) {
            return;
        }

        // On phones a tab change restores the top views that an expanded radar map may have hidden
        // through onMapResize.
        if (!isTablet) {
            setTopViewsState(true);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);

        Fragment contentFragment = createFragment(selectedTab);
        // Replacing the child fragment in layoutWDTContent drops the previous tab's fragment, so
        // only one tab's content is attached.
        fragmentTransaction.replace(R.id.layoutWDTContent, contentFragment);

        // Commit to view
        fragmentTransaction.commit();
    }

    private void setRadarView() {
        // Only tablets have the separate map pane, which holds its own radar fragment next to the
        // tab content.
        if (!isTablet || forecastContainer == null || contentView == null) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);

        WDTRadarFragment contentFragment = new WDTRadarFragment();
        contentFragment.setRadarFragmentInteractionListener(this);
        // Passes the custom location so the radar follows the same place as the forecast.
        contentFragment.setCustomLocation(customLocationUrl);

        fragmentTransaction.replace(R.id.layoutWDTMap, contentFragment);

        // Commit to view
        fragmentTransaction.commit();
    }

    private Fragment createFragment(WDTTabControl.SelectedTab selectedTab) {
        Fragment fragment = null;

        switch (selectedTab) {
            case RADAR:
                WDTRadarFragment wdtRadarFragment = new WDTRadarFragment();
                wdtRadarFragment.setRadarFragmentInteractionListener(this);
                wdtRadarFragment.setCustomLocation(customLocationUrl);
                fragment = wdtRadarFragment;

                break;

            case DAILY:
                WDTForecastListFragment dailyListFragment = new WDTForecastListFragment();
                // Both list fragments receive the forecast last read by refreshView, so they show
                // the data of the current screen build.
                dailyListFragment.setInstance(WDTForecastListFragment.Instance.DAILY, forecast);
                fragment = dailyListFragment;

                break;

            case HOURLY:
                WDTForecastListFragment hourlyListFragment = new WDTForecastListFragment();
                hourlyListFragment.setInstance(WDTForecastListFragment.Instance.HOURLY, forecast);
                fragment = hourlyListFragment;

                break;

            default:
                break;
        }

        return fragment;
    }

    public int getSelectedTab() {
        // Returns the tab's value, or -1 when no screen has been built, matching the sentinel used
        // by savedSelectedTab.
        return wdtTabControl != null ? wdtTabControl.getSelectedTab().getValue() : -1;
    }

    /**
     * Only takes effect on the next forecast screen build, when savedSelectedTab is applied to the
     * tab control.
     */
    public void setSelectedTab(int selectedTab) {
        this.savedSelectedTab = selectedTab;
    }

    @Override
    public void refreshWeatherData() {
    }

    /**
     * Shows or hides both the current-conditions holder and the location picker area together.
     */
    private void setTopViewsState(boolean visible) {
        if (contentView == null) {
            eventLogger.logDebugWeather("WDTForecastFragment-setTopViewsState", "Cannot set top views state - contentView is null!");
            return;
        }

        if (visible) {
            contentView.findViewById(R.id.currentForecastHolder).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.wdt_forecast_topRight).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.currentForecastHolder).setVisibility(View.GONE);
            contentView.findViewById(R.id.wdt_forecast_topRight).setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapResize(boolean stateExpanded) {
        // An expanded map hides the top views to give the radar more room; collapsing shows them
        // again.
        setTopViewsState(!stateExpanded);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Each loader blurs the drawable resource whose id was put in the bundle by
        // createForecastScreen.
        return new BlurBuilder(getContext(), args.getInt(LOADER_VALUE_KEY_ID));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // bgView is null until the first forecast screen is built.
        if (null != bgView) {
            bgView.setImageBitmap(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    /**
     * Every tab change from the tab control swaps the child fragment shown under the tabs.
     */
    private class WDTControlListener implements WDTTabControl.WDTTabControlEvents {
        @Override
        public void onTabEvent(WDTTabControl.SelectedTab selectedTab) {
            setForecastViews(selectedTab);
        }
    }

    private enum CurrentForecastViewType {
        PRIMARY,
        SECONDARY
    }

    @Override
    protected void setOffsets(int offsetY) {
        // Pushes the root view down by a top margin equal to the offset, e.g. an offset of 120
        // places the content 120 pixels lower.
        if (rootView != null) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
            params.setMargins(0, offsetY, 0, 0);
            rootView.setLayoutParams(params);
            rootView.requestLayout();
        }
    }
}
