/*
 * Hosts the WDT locations screen in one container, swapping a location manager fragment and an
 * add-location search fragment. The manager is placed first and is the root, and the search is
 * pushed on the back stack so that Back returns to the manager. When a search ends,
 * switchToWDTLocationManager clears that back stack entry and puts in a fresh manager that carries
 * the chosen place. startLoader sends a drawable id through the loader arguments to
 * onCreateLoader, which blurs it off the main thread, and onLoadFinished shows the result behind
 * the screen. refreshTitle reads the selected location from SettingsManager.
 */
package com.garrotor.droid.sideline.v2.wdt.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveFragmentActivity;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTAddLocationFragment;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.sideline.v2.wdt.helpers.BlurBuilder;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;

/**
 * The WDT locations screen: the location manager, and the search for a location to add. Ends with
 * result 1330 when the selected location changed.
 */
public class WDTForecastLocationActivity extends VerveFragmentActivity implements LoaderManager.LoaderCallbacks<Bitmap> {

    public enum StartType {
        FROM_FORECAST
    }

    public static final int RESULT_LOCATION_CHANGED = 1330;

    private static final String EXTRA_START_TYPE = "wdt_start_type";
    private static final String KEY_BACKGROUND = "background";

    private ImageView background;

    /**
     * The enum is Serializable, so it travels in the intent as a serializable extra.
     */
    public static Intent createIntent(Context context, StartType startType) {
        return new Intent(context, WDTForecastLocationActivity.class).putExtra(EXTRA_START_TYPE, startType);
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.wdt_forecast_location_activity);
        background = (ImageView) findViewById(R.id.wdt_location_background);
        refreshTitle();
        // On recreation the fragment manager restores the current fragment itself, and replacing
        // it here would throw away its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wdt_location_container, new WDTLocationManagerFragment()).commit();
        }
    }

    /**
     * Shows the location manager again, adding the location found by the search (if any).
     */
    public void switchToWDTLocationManager(WDTLocation location) {
        FragmentManager fragments = getSupportFragmentManager();
        // Pops the search transaction synchronously so the back stack is empty before the new
        // manager goes in. Otherwise Back would undo the search entry over the new manager.
        fragments.popBackStackImmediate();
        WDTLocationManagerFragment manager = new WDTLocationManagerFragment();
        // The location may be null when the search found nothing to add, and it is passed on as it
        // is.
        manager.setNewlyAddedLocation(location);
        fragments.beginTransaction().replace(R.id.wdt_location_container, manager).commit();
    }

    public void switchToWDTAddLocation() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wdt_location_container, new WDTAddLocationFragment()).addToBackStack(null).commit();
    }

    /**
     * Shows the given background drawable, blurred, behind the screen.
     */
    public void startLoader(int backgroundRes) {
        Bundle args = new Bundle();
        args.putInt(KEY_BACKGROUND, backgroundRes);
        // Loader id 0 is reused, so restartLoader drops any running load and its old arguments.
        // BlurBuilder does not start itself when started, so forceLoad is what runs
        // loadInBackground.
        getSupportLoaderManager().restartLoader(0, args, this).forceLoad();
    }

    /**
     * Titles the screen with the selected location.
     */
    public void refreshTitle() {
        WDTLocation selected = SettingsManager.getInstance().getWDTSelectedLocation();
        // The GPS row uses getDisplayName, which falls back to the current-location text when no
        // place name is known. Saved places use their stored name. With nothing selected the name
        // is null, and a null or empty name gives the generic title.
        String name = selected == null ? null : selected.getViewType() == WDTLocationManagerFragment.ViewType.LOCATION_GPS
                ? selected.getDisplayName() : selected.getLocationName();
        ((TextView) findViewById(R.id.wdt_location_title)).setText(
                name == null || name.isEmpty() ? getString(R.string.wdt_locations_title) : name);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // getInt gives 0 when the key is missing, and BlurBuilder turns 0 into a null bitmap.
        return new BlurBuilder(this, args.getInt(KEY_BACKGROUND));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // A null bitmap, from a missing drawable, clears the image.
        background.setImageBitmap(bitmap);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }
}
