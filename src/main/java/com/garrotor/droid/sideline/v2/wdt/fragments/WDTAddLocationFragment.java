/*
 * Lets the user search for a place by name, lists the geocoded matches and hands the chosen one to
 * the hosting activity. Each change to the search text is passed to the adapter's filter. The
 * filter geocodes the query on a worker thread and then replaces the list rows on the UI thread.
 * Tapping a row or submitting the search passes that location to switchToWDTLocationManager, so
 * the host must be a WDTForecastLocationActivity or the cast fails. The search view field is
 * shared by view setup, both listeners and keyboard hiding.
 */
package com.garrotor.droid.sideline.v2.wdt.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;
import com.garrotor.droid.sideline.v2.wdt.WDTSearchView;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WDTAddLocationFragment extends VerveFragment {

    /*==============================================================================================
    PRIVATE MEMBERS
    ==============================================================================================*/
    private WDTSearchView searchViewLocations;
    /**
     * Taken from the application singleton in onVCreate and used when a row is tapped to log the
     * chosen location.
     */
    private EventLogger eventLogger;

    /*==============================================================================================
    OVERRIDDEN METHODS
    ==============================================================================================*/
    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.wdt_add_location_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchViewLocations = (WDTSearchView) view.findViewById(R.id.searchViewLocations);
        ListView listViewAutocompleteLocations = (ListView) view.findViewById(R.id.listViewAutoCompleteLocationsList);
        // The adapter starts empty and gets rows only from filter results.
        final AutoCompleteLocationsAdapter adapter = new AutoCompleteLocationsAdapter(getContext(), R.layout.wdt_autocomplete_item);
        listViewAutocompleteLocations.setAdapter(adapter);

        // DONE gives the keyboard a done key, and NO_EXTRACT_UI keeps the full-screen landscape
        // editor from hiding the result list.
        searchViewLocations.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchViewLocations.setOnQueryTextListener(new WDTSearchView.OnQueryTextListener() {
            @Override
            public void onQueryTextSubmit(String query) {
                // If we click the search button with text entered, we get the first element of our list and switch to it
                if (adapter.getCount() > 0){
                    // Submitting picks whatever row is first, which is the geocoder's first match
                    // for the latest published query; with no rows nothing happens.
                    WDTLocation selectedLocation = adapter.getItem(0);
                    closeSoftKeyboard();
                    ((WDTForecastLocationActivity)getActivity()).switchToWDTLocationManager(selectedLocation);
                }
            }
            @Override
            public void onQueryTextChange(String newText) {
                // Each change starts an asynchronous filter run, and Android's Filter drops
                // earlier requests that have not yet run, so fast typing does not queue a geocode
                // per keystroke.
                adapter.onQuery(newText);
            }
        });
        listViewAutocompleteLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WDTLocation selectedLocation = adapter.getItem(position);

                // The keyboard is hidden before switching screens so it does not stay open over
                // the next view.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchViewLocations.getWindowToken(), 0);

                eventLogger.logDebugWeather("WDTAddLocationFragment-setOnItemClickListener", "Selected location : " + selectedLocation.getLocationName());

                ((WDTForecastLocationActivity)getActivity()).switchToWDTLocationManager(selectedLocation);
            }
        });
        // Focusing the search view and asking for the keyboard lets the user type as soon as the
        // screen opens. SHOW_IMPLICIT lets the input method decline the request.
        searchViewLocations.setFocusableInTouchMode(true);
        searchViewLocations.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchViewLocations, InputMethodManager.SHOW_IMPLICIT);

    }


    /*==============================================================================================
    PRIVATE METHODS
    ==============================================================================================*/

    private void closeSoftKeyboard() {
        // The field is null if the view was never created, which onVDestroy can meet.
        if (searchViewLocations != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchViewLocations.getWindowToken(), 0);
        }
    }

    @Override
    public void onVDestroy() {
        // The keyboard is closed before teardown so it is not left showing over whatever comes
        // next.
        closeSoftKeyboard();
        super.onVDestroy();
    }


    private class AutoCompleteLocationsAdapter extends ArrayAdapter<WDTLocation> {

        /**
         * Kept so getView can inflate rows from the same layout passed to the superclass.
         */
        private int viewResourceId;

        public AutoCompleteLocationsAdapter(Context context, int resource) {
            super(context, resource);

            viewResourceId = resource;
        }

        public void onQuery(String query) {
            // Call our autocomplete filtering
            nameFilter.filter(query);
        }

        /**
         * performFiltering runs off the UI thread, so the blocking geocoder call there does not
         * freeze the screen. publishResults runs on the UI thread, where changing the adapter is
         * allowed.
         */
        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                return ((WDTLocation)(resultValue)).getLocationName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = null;
                if(constraint != null) {
                    ArrayList<WDTLocation> result = getLocationsForQuery(constraint.toString());
                    results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                } else {
                    // A null constraint gives results with count 0 and null values, which
                    // publishResults ignores.
                    results = new FilterResults();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<WDTLocation> filteredList = (ArrayList<WDTLocation>) results.values;
                // Rows are replaced only when there is at least one match, so a query with no
                // matches leaves the previous rows on screen.
                if(results.count > 0) {
                    clear();
                    for (WDTLocation c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        private ArrayList<WDTLocation> getLocationsForQuery(String query) {
            ArrayList<WDTLocation> locations = new ArrayList<>();
            // Locale.ENGLISH asks for place names in English whatever the device language.
            Geocoder geocoder = new Geocoder(getContext(), Locale.ENGLISH);
            try {
                // Asks for at least one and at most 100 matches. The call blocks and throws
                // IOException when the geocoding service cannot be reached.
                List<Address> addresses = geocoder.getFromLocationName(query, 100);
                for (Address address : addresses) {
                    // Results may lack fields, so each one is handled on its own and
                    // a failing one doesn't stop the rest from being added
                    try {
                        // Only matches with both a locality and a country code become entries, so
                        // regions or countries without a city are dropped.
                        if (!TextUtils.isEmpty(address.getLocality()) && !TextUtils.isEmpty(address.getCountryCode())) {
                            WDTForecastCity city = new WDTForecastCity();
                            city.setCityName(address.getLocality());
                            // A US entry gets its state from the address line. Any other entry
                            // uses its country code in the state slot, so a city in France is
                            // stored with "FR".
                            if (address.getCountryCode().equals("US")) {
                                String usState = getStateFromAddress(address.getAddressLine(0));
                                if (TextUtils.isEmpty(usState)) {
                                    // A US match with no readable state is skipped.
                                    continue;
                                }
                                city.setStateAbbr(usState);
                            } else {
                                city.setStateAbbr(address.getCountryCode());
                            }
                            city.setLatLng(address.getLatitude(), address.getLongitude());
                            locations.add(new WDTLocation(city));
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (IOException ex) {
                // On failure the list stays empty, because the exception comes from the geocoder
                // call before any address is added.
                ex.printStackTrace();
            }
            return locations;
        }

        private String getStateFromAddress(String address)
        {
            if(address != null) {
                // The second comma-separated part is taken as the state. "Austin, TX 78701, USA"
                // splits into "Austin", " TX 78701" and " USA", and trimming the second part and
                // taking two characters gives "TX". A line without a comma returns null.
                String[] parts = address.split(",");
                if (parts.length > 1) {
                    return parts[1].trim().substring(0, 2);
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused, and a new one is inflated only when the list has none
            // to give.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(viewResourceId, null);
            }
            WDTLocation location = getItem(position);

            if (location != null) {
                TextView locationLabel = (TextView) v.findViewById(R.id.textViewItemText);
                if (locationLabel != null) {
                    // The row shows the location name and country joined by a comma.
                    locationLabel.setText(String.format("%s, %s", location.getLocationName(), location.getLocationCountry()));
                }
            }
            return v;
        }
    }
}
