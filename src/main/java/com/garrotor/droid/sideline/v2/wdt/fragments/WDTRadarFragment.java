/*
 * Shows an animated WDT weather overlay on a Google Map. initMap creates the MapView, registers it
 * with WDTSwarmManager and requests the map asynchronously. onMapReady then sets up the map UI,
 * centers the camera, reads settings and adds the overlay. addOverlay rebuilds the swarm overlay
 * from the current group, base layer and transparency, and reposts itself each minute through a
 * Handler. removeOverlay cancels that timer and removes the overlay; it runs on pause and on
 * overlay failure. The Fragment lifecycle callbacks are forwarded to the MapView, and settings are
 * re-read and the overlay rebuilt on resume.
 */
package com.garrotor.droid.sideline.v2.wdt.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;
import com.garrotor.droid.sideline.v2.wdt.WDTOnOverlayChangedListener;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTRadarSettingsActivity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.wdtinc.android.googlemapslib.WDTSwarmManager;
import com.wdtinc.android.googlemapslib.WDTSwarmOverlay;
import com.wdtinc.android.googlemapslib.WDTSwarmOverlayListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Radar view fragment of the app.
 **/
public class WDTRadarFragment extends VerveFragment implements WDTSwarmOverlayListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    /**
     * The listener for Radar map parent holder
     */
    public interface RadarFragmentInteractionListener {
        /**
         * Receives true when the resize button switches the map to expanded and false when it
         * collapses it. The button is hidden on tablets, so this is never called there.
         */
        void onMapResize(boolean enlarged);
    }

    /**
     * Base layer names passed to overlayForGroup. setWDTSettings shows the radar legend only for
     * the radar name and the clouds legend for any other value.
     */
    public static final String BASE_LAYER_RADAR = "lowaltradarcontours";
    public static final String BASE_LAYER_SATELLITE = "irsatellitegrid";

    public static final String DEFAULT_BASE_LAYER = BASE_LAYER_RADAR;

    /**
     * Zoom used when getZoomForRadius cannot parse a radius.
     */
    public static final float DEFAULT_ANIMATION_ZOOM = 7.0f;
    public static final String DEFAULT_OVERLAY = "overlaynone";
    /**
     * A percentage; stored settings are divided by 100 before use, so 40 becomes 0.4.
     */
    public static final int DEFAULT_TRANSPARENCY = 40;
    public static final boolean DEFAULT_SHOW_LEGEND = true;

    /**
     * Delay between overlay rebuilds, one minute.
     */
    final long REFRESH_INTERVAL_MILLIS = DateUtils.MINUTE_IN_MILLIS;
    /**
     * Frame count given to each new swarm overlay.
     */
    static final int NUM_ANIMATION_FRAMES = 10;

    /**
     * A fraction from 0.0 to 1.0 derived from the percentage setting.
     */
    private float overlayTransparency;
    private String overlayGroup;
    private String baseLayer;

    private WDTOnOverlayChangedListener mOverlayChangedListener;

    private EventLogger eventLogger;

    private MapView mapView;
    private TextView textViewTimer;
    private WDTSwarmOverlay swarmOverlay;
    private GoogleMap googleMap;
    private View contentView;
    private Handler refreshTimer;
    private ImageView imageViewLegend;

    /**
     * Toggled by the resize button and reported to radarFragmentInteractionListener.
     */
    private boolean mapExpanded = false;
    private boolean isTablet = false;

    /**
     * A URI string whose latitude, longitude and radius query parameters override the selected
     * location and the zoom radius.
     */
    private String customLocation = null;

    private RadarFragmentInteractionListener radarFragmentInteractionListener;

    public void setCustomLocation(String location) {
        // Read only when the camera is centered or the zoom computed, so it must be set before
        // onMapReady to affect the first view.
        customLocation = location;
    }

    public void setRadarFragmentInteractionListener(RadarFragmentInteractionListener radarFragmentInteractionListener) {
        this.radarFragmentInteractionListener = radarFragmentInteractionListener;
    }

    /**
     * The runnable to refresh the map's tiles by adding the overlay again on the map
     */
    private Runnable mUpdateFrameTimesRunnable = new Runnable() {
        @Override
        public void run() {
            // addOverlay removes the old overlay and pending post, then posts this runnable again,
            // so the rebuild repeats every minute until removeOverlay runs.
            addOverlay();
        }
    };

    public WDTRadarFragment() {
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        // Screen sizes of LARGE or above count as tablets, comparing enum ordinals, so ScreenSize
        // must be declared from smallest to largest.
        isTablet = VerveUtils.getScreenSize(getContext()).ordinal() >= VerveUtils.ScreenSize.LARGE.ordinal();

        eventLogger = VerveApplication.getInstance().getEventLogger();

        // Settings percentage turned into a fraction, for example 40 into 0.4.
        this.overlayTransparency = SettingsManager.getInstance().getWDTOverlayTransparency() / 100.0f;
        // Only filled when still null, so values already held by this instance are kept here;
        // setWDTSettings overwrites both on each resume.
        if (baseLayer == null)
            this.baseLayer = SettingsManager.getInstance().getWDTMapBaseLayer();
        if (overlayGroup == null)
            this.overlayGroup = SettingsManager.getInstance().getWDTMapOverlay();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.wdt_mapview, null);
        return contentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May fail and leave mapView null, in which case onVStart retries.
        initializeMap(savedInstanceState, view);

        // The listener is kept across view recreation so a later onViewCreated reuses it.
        if (mOverlayChangedListener == null) {
            // Create the overlay changed listener only when it isn't set from a previous call
            // of onViewCreated
            mOverlayChangedListener = new WDTOnOverlayChangedListener() {
                @Override
                public void onOverlayChanged(String inOverlayGroup) {
                    // Add the overlay for current map to the local overlay group
                    if (!overlayGroup.equals(inOverlayGroup))
                        addOverlay();
                }
            };
        }

        // Called with overlayGroup itself, so the equals check succeeds and no overlay is added
        // here; the overlay comes from onMapReady or onVResume.
        mOverlayChangedListener.onOverlayChanged(overlayGroup);
    }

    @Override
    public void onVStart() {
        super.onVStart();

        // Retries a failed initMap, which nulled mapView. No saved state is available here, so
        // null is passed.
        if (mapView == null && contentView != null) {
            initializeMap(null, contentView);
        }
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();

        // MapView needs its host's lifecycle events forwarded. Exceptions from it are printed and
        // swallowed so a map failure does not end the fragment.
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onVResume() {
        super.onVResume();

        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Settings are re-read after returning, for example from WDTRadarSettingsActivity. The
            // addOverlay call below then rebuilds the overlay with the new values.
            setWDTSettings();
        }

        if (googleMap != null) {
            // Re-attached because onVPause clears it.
            googleMap.setOnCameraChangeListener(this);
            addOverlay();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();

        // Stops the refresh timer and removes the overlay before the map pauses, so no rebuild is
        // posted while paused.
        removeOverlay();

        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (googleMap != null) {
            try {
                googleMap.setOnCameraChangeListener(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            try {
                // Stores the map's state in outState so initMap can pass it back to
                // MapView.onCreate.
                mapView.onSaveInstanceState(outState);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            try {
                mapView.onLowMemory();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Callback from SwarmOverlay
     */
    @Override
    public void onOverlayFrameProcessed(int inNumFrames, int inTotalFrames) {
    }

    /**
     * Callback from SwarmOverlay
     */
    @Override
    public void onOverlayDateChanged(Date date) {
        // ----- Display the localized overlay date -----
        if (textViewTimer != null) {
            // %l is the hour without a leading zero, %M the minutes and %p am or pm, giving for
            // example "3:05 PM" after getLocalizedTime uppercases it.
            String localTime = getLocalizedTime(date.getTime(), "%l:%M %p");
            textViewTimer.setText(localTime);
        }
    }

    @Override
    public void onOverlayCreationFailed() {
        // Also stops the refresh timer, so no retry happens until addOverlay is called again, for
        // example on resume.
        removeOverlay();
    }

    // Sets up the map and its controls, or shows an error when the map can't be created
    private void initializeMap(Bundle savedInstanceState, View fragmentView) {
        // Controls are wired and the error hidden only when map setup did not throw.
        if (initMap(savedInstanceState, fragmentView)) {
            initMapControls(fragmentView);
            hideError(fragmentView);
        } else {
            showError(fragmentView, getString(R.string.error_999));
        }
    }

    private boolean initMap(Bundle savedInstanceState, View view) {

        boolean initSuccessful = false;

        // Assigned before the try block so the catch can hide the view.
        mapView = (MapView)view.findViewById(R.id.mapView);

        try {
            // Necessary call to nitialise the MapView
            mapView.onCreate(savedInstanceState);
            // You must inform the library about the MapView before attempting to construct a
            // WDTSwarmOverlay
            WDTSwarmManager.getInstance().setMapView(mapView, this);
            // Provide the WDT API Key to the swarm manager
            WDTSwarmManager.getInstance().setAuthentication(VerveUtils.getWDTApiKey());
            // The map requires initialisation, we register this class to be notified when that is ready
            mapView.getMapAsync(this);
            // True only means setup did not throw; the GoogleMap itself arrives later in
            // onMapReady.
            initSuccessful = true;
        } catch (IllegalStateException |  NullPointerException e) {
            e.printStackTrace();
            // On failure the map is hidden and mapView nulled, which makes onVStart retry.
            if (mapView != null)
                mapView.setVisibility(View.GONE);
            mapView = null;
        }

        return initSuccessful;
    }

    private void initMapControls(View view) {

        textViewTimer = (TextView) view.findViewById(R.id.textViewTimer);
        imageViewLegend = (ImageView) view.findViewById(R.id.imageViewBaseLegend);
        // These views must exist in wdt_mapview, since the listeners below are set without null
        // checks.
        ImageButton buttonSettings = (ImageButton) view.findViewById(R.id.buttonSettings);
        final ImageButton buttonLocation = (ImageButton) view.findViewById(R.id.buttonLocation);
        final ImageButton buttonResize = (ImageButton) view.findViewById(R.id.buttonResize);

        buttonSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        buttonLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                centerToMyLocation();
            }
        });

        if (isTablet)
            buttonResize.setVisibility(View.GONE); // It's not needed on tablets
        else {
            buttonResize.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips the state; the icon shows the collapse arrow while expanded
                    // and the expand arrow otherwise.
                    mapExpanded = !mapExpanded;

                    if (radarFragmentInteractionListener != null)
                        radarFragmentInteractionListener.onMapResize(mapExpanded);

                    if (mapExpanded)
                        buttonResize.setImageResource(R.drawable.arrow_collapse);
                    else
                        buttonResize.setImageResource(R.drawable.arrow_expand);
                }
            });
        }
    }

    private void showError(View view, String text) {
        if (view != null) {
            ViewStub stub = (ViewStub) view.findViewById(R.id.stub_error);
            if (stub != null) {
                // A stub inflates only once, so later calls find no stub and change nothing.
                View stubView = stub.inflate();

                View errorLayout = stubView.findViewById(R.id.wdt_error_container);
                errorLayout.setVisibility(View.VISIBLE);

                TextView tv = (TextView) errorLayout.findViewById(R.id.wdt_text_error);
                tv.setText(text);
            }
        }
    }

    private void hideError(View view) {
        // Null until showError has inflated the stub, so on first setup there is nothing to hide.
        View errorLayout = view.findViewById(R.id.wdt_error_container);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    private void addOverlay() {

        // Clearing first keeps at most one overlay on the map and one pending refresh post.
        removeOverlay();

        if (googleMap != null) {
            // This call grabs the overlay for an overlay group with a base layer
            swarmOverlay = WDTSwarmManager.getInstance().overlayForGroup(overlayGroup, baseLayer);
            // Null when the library has no overlay for this group and base layer. The refresh
            // below is scheduled anyway, so a later rebuild can still succeed.
            if (swarmOverlay != null) {
                // Set the number of animation frames
                swarmOverlay.setNumAnimationFrames(NUM_ANIMATION_FRAMES);
                // Start the animation immediately
                swarmOverlay.setAnimating(true);
                // Set the swarm layer transparency. A value 0.0-1.0 (0% - 100%)
                swarmOverlay.setTransparency(overlayTransparency);
            } else {
                eventLogger.logDebugWeather("WDTRadarFragment-addOverlay", "No overlay for map!");
            }

            if (refreshTimer == null)
                refreshTimer = new Handler();

            // Schedules the runnable, which calls addOverlay again after one minute.
            refreshTimer.postDelayed(mUpdateFrameTimesRunnable, REFRESH_INTERVAL_MILLIS);
        }
    }

    private void removeOverlay() {

        if (refreshTimer != null) {
            // Validate if timer is running and stop it
            refreshTimer.removeCallbacks(mUpdateFrameTimesRunnable);
            // Nulled so the next addOverlay creates a fresh Handler.
            refreshTimer = null;
        }

        if (swarmOverlay != null) {
            // Remove the swarm layer from the map
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Notify swarm overlay each time the camera position changes
        // The camera triggers this callback once it has stopped moving, and remains stationary
        if (swarmOverlay != null) {
            // Forwarded only while an overlay exists; without one camera moves are ignored.
            swarmOverlay.cameraChangedTo(cameraPosition);
        }
    }

    private void setWDTSettings() {
        SettingsManager settingsManager = SettingsManager.getInstance();

        // Takes effect only when the next addOverlay creates an overlay.
        this.overlayTransparency = settingsManager.getWDTOverlayTransparency() / 100.0f;

        if (imageViewLegend != null) {
            if (settingsManager.isWDTLegendEnabled()) {
                imageViewLegend.setVisibility(View.VISIBLE);
            } else {
                imageViewLegend.setVisibility(View.GONE);
            }
        }

        if (googleMap != null) {
            // This setting chooses satellite imagery; otherwise the normal map type is used.
            if (settingsManager.isWDTRMapTypeGPS()) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        this.baseLayer = settingsManager.getWDTMapBaseLayer();
        if (this.baseLayer.equals(BASE_LAYER_RADAR)) {
            // The theme-aware getDrawable overload exists from API 21; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_radar, getContext().getTheme()));
            }  else {
                imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_radar));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_clouds, getContext().getTheme()));
            }  else {
                imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_clouds));
            }
        }

        // Read last; callers such as onVResume and onMapReady call addOverlay afterwards to apply
        // it.
        this.overlayGroup = settingsManager.getWDTMapOverlay();
    }

    private static String getLocalizedTime(long inMillis, String inFormat) {
        // ----- Pull out the time zone token (it is %Z) -----
        String formatString = inFormat;
        // Time.format cannot produce the zone abbreviation used here, so %Z is swapped for a
        // placeholder and filled in later.
        boolean wantsTimeZone = inFormat.contains("%Z");
        final String kTimeZoneToken = "*Z*";
        if (wantsTimeZone) {
            // ----- Replace the time zone token with a weird token -----
            formatString = formatString.replace("%Z", kTimeZoneToken);
        }

        // ----- Use Android Time to format the string -----
        Time time = new Time();
        // A new Time uses the device's default time zone, so inMillis is shown in local time.
        time.set(inMillis);
        String formattedTime = time.format(formatString);

        // Android Time gives lowercase am and pm, so for example "3:05 pm" becomes "3:05 PM".
        if (formatString.contains("%p")) {
            // ----- Android time's format for am / pm is lowercase -----
            if (formattedTime.contains(" am"))
                formattedTime = formattedTime.replace(" am", " AM");

            if (formatString.contains("%p") && formattedTime.contains(" pm"))
                formattedTime = formattedTime.replace(" pm", " PM");
        }

        // ----- Drop a leading 0 (e.g 07 instead of 7) -----
        if (formattedTime.startsWith("0"))
            formattedTime = formattedTime.substring(1);

        // The zone text is formatted from the current moment, new Date(), in the "zzz" short form
        // with US locale.
        if (wantsTimeZone) {
            // ----- Use Java's SimpleDateFormat to get just the time zone portion -----
            SimpleDateFormat simpleFormatter = new SimpleDateFormat("zzz", Locale.US);
            String tzString = simpleFormatter.format(new Date());

            // ----- Replace [weird] token with tz string -----
            formattedTime = formattedTime.replace(kTimeZoneToken, tzString);
        }
        // Strips zeros after slashes in date formats, for example "03/07" becomes "3/07" from the
        // leading-zero step, then "3/7".
        return formattedTime.replaceAll("/0", "/");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(googleMap != null) {
            this.googleMap = googleMap;
            // Initializes the Maps API so factories such as CameraUpdateFactory can be used.
            MapsInitializer.initialize(getContext());
            googleMap.setOnCameraChangeListener(this);
            // For showing a move to my location button
            googleMap.setMyLocationEnabled(true);
            // Set map controls
            UiSettings settings = googleMap.getUiSettings();
            // Built-in zoom and rotate controls are off; the layout's own location button replaces
            // the built-in one.
            settings.setZoomControlsEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setMyLocationButtonEnabled(false); // We implement in another button

            googleMap.setOnCameraChangeListener(this);

            // The camera is moved before settings are read and the overlay is added.
            centerToSelectedLocation();

            // Start with new settings and display overlay (if available)
            setWDTSettings();
            addOverlay();
        }
    }

    private void openSettings() {
        // Changes made in the settings screen are applied when this fragment resumes.
        Intent i = WDTRadarSettingsActivity.createIntent(getActivity());
        startActivity(i);
    }

    private void centerToSelectedLocation() {

        if (googleMap != null) {

            LatLng newLocation = null;

            // Sources in order: customLocation's query parameters, then the saved selected
            // location, then the forecast block URL.
            WDTLocation location = SettingsManager.getInstance().getWDTSelectedLocation();

            if (!TextUtils.isEmpty(customLocation)) {
                double longitude = 0.0;
                double latitude = 0.0;
                try {
                    // A missing parameter makes parseDouble throw NullPointerException and a bad
                    // number throws NumberFormatException. Both are caught, leaving newLocation
                    // null so the fallbacks run.
                    longitude = Double.parseDouble(Uri.parse(customLocation).getQueryParameter("longitude"));
                    latitude = Double.parseDouble(Uri.parse(customLocation)
                            .getQueryParameter("latitude"));
                    newLocation = new LatLng(latitude, longitude);
                } catch (NumberFormatException | NullPointerException e) {
                    Logger.logDebug("Cannot parse coordinates from data block:" + e.getMessage());
                }
            }
            if (newLocation == null && location != null && location.getLocationCoordinates() != null) {
                newLocation = new LatLng(location.getLocationCoordinates().latitude, location.getLocationCoordinates().longitude);
            } else if (newLocation == null) {
                newLocation = revertToHierarchyValues();
            }

            // When every source fails, the camera stays where it is.
            if(newLocation!= null) {
                // Zoom comes from the radius query parameter, so the area shown matches the
                // configured radius.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLocation, getZoomForRadius()));
                googleMap.setOnCameraChangeListener(this);
            }
        }
    }

    private void centerToMyLocation() {
        if (googleMap != null) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Only enabled providers are considered; null means none is enabled and no last fix is
            // asked for.
            String provider = locationManager.getBestProvider(criteria, true);
            Location myLocation = provider != null ? locationManager.getLastKnownLocation(provider) : null;
            if (myLocation == null) {
                // Falls back to the last location saved in settings, then to the forecast block
                // URL.
                myLocation = SettingsManager.getInstance().getLastLocation();
            }

            LatLng newLocation = null;

            if (myLocation != null) {
                newLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                newLocation = revertToHierarchyValues();
            }
            if(newLocation!= null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLocation, getZoomForRadius()));
                googleMap.setOnCameraChangeListener(this);
            }
        }
    }

    // Falls back to the coordinates in the WDT forecast block URL when no other location is available.
    private LatLng revertToHierarchyValues() {
        LatLng hierarchyLocation = null;

        double longitude = 0.0;
        double latitude = 0.0;

        try {
            // Both coordinates come from the forecast block's XML URL. A missing block, URL or
            // parameter throws and is caught, returning null.
            latitude = Double.parseDouble(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl())
                    .getQueryParameter("latitude"));
            longitude = Double.parseDouble(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl())
                    .getQueryParameter("longitude"));

            hierarchyLocation = new LatLng(latitude, longitude);
        } catch (NumberFormatException | NullPointerException e) {
            eventLogger.logDebugWeather("WDTRadarFragment-revertToHierarchyValues", "Cannot parse coordinates from data block:" + e.getMessage());
        }

        return hierarchyLocation;
    }

    private float getZoomForRadius() {

        // Kept when any parse below fails, including a missing radius parameter.
        float zoomLevel = DEFAULT_ANIMATION_ZOOM;

        try {
            int radius;
            // The radius is taken from customLocation when set, otherwise from the forecast block
            // URL.
            if (!TextUtils.isEmpty(customLocation)) {
                radius = Integer.parseInt(Uri.parse(customLocation)
                            .getQueryParameter("radius"));
            } else {
                radius = Integer.parseInt(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock()
                            .getXmlUrl()).getQueryParameter("radius"));
            }

            // The radius is read as kilometers, so 50 becomes 50000 meters.
            double meters = radius * 1000;
            // Zoom is 16 minus log2(meters / 500). For a radius of 50, 50000 / 500 = 100,
            // log2(100) ≈ 6.64, so the zoom is about 9.36; a radius of 1 gives 15.
            zoomLevel = (float) (16.0f - (Math.log(meters / 500.0f) / Math
                    .log(2.0f)));
        } catch (NumberFormatException | NullPointerException ex) {
        }

        return zoomLevel;
    }
}
