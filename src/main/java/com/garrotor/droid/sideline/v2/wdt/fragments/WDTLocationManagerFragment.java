package com.garrotor.droid.sideline.v2.wdt.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.garrotor.droid.sideline.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;
import com.garrotor.droid.sideline.v2.wdt.ItemTouchHelperAdapter;
import com.garrotor.droid.sideline.v2.wdt.ItemTouchHelperViewHolder;
import com.garrotor.droid.sideline.v2.wdt.OnStartDragListener;
import com.garrotor.droid.sideline.v2.wdt.OnWDTLocationListener;
import com.garrotor.droid.sideline.v2.wdt.WDTException;
import com.garrotor.droid.sideline.v2.wdt.WDTWeatherDataListener;
import com.garrotor.droid.sideline.v2.wdt.WDTWeatherDownloader;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.sideline.v2.wdt.helpers.AnimationHelper;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.weather.WeatherDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WDTLocationManagerFragment extends VerveFragment implements OnStartDragListener
{
    /** Enum which specifies the types of view in this fragment (saved locations, gps location, add new location item) */
    public enum ViewType{LOCATION, LOCATION_GPS, ADD_LOCATION_ITEM}
    
    /** Value of animation duration in milliseconds for the recycler view */
    private static final int RECYCLER_ANIMATION_DURATION = 500;

    /** Value of 300 ms that should wait user to be able to again click on item */
    private static final int CLICK_WAIT = 300;

    /** Adapter for manipulating our locations */
    private WdtLocationsAdapter adapter;
    
    /** Touch helper that handles the logic for moving the items inside the recycler view */
    private ItemTouchHelper touchHelper;
    
    /** The location that was added last time */
    private WDTLocation addedLocation = null;
    
    /** The currently selected location for the weather data */
    private WDTLocation selectedLocation;
    
    /** Event logger, for logging debug or error messages */
    private EventLogger eventLogger;
    
    /** Variable that holds the last clicked timestamp. It is looked out for quick consecutive clicks */
    private long lastClicked = 0;

    @Override
    public void onVCreate(Bundle savedInstanceState)
    {
        super.onVCreate(savedInstanceState);
        
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's layout params are not applied from a container.
        final View view = inflater.inflate(R.layout.wdt_location_fragment, null);

        SettingsManager settingsManager = SettingsManager.getInstance();
        selectedLocation = settingsManager.getWDTSelectedLocation();
        List<WDTLocation> savedLocations = settingsManager.getWDTAddedLocations();

        RecyclerView rvList = (RecyclerView)view.findViewById(R.id.recyclerViewLocationsList);
        rvList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(RECYCLER_ANIMATION_DURATION);
        animator.setRemoveDuration(RECYCLER_ANIMATION_DURATION);
        rvList.setItemAnimator(animator);

        // Built before addedLocation is handled, since the position lookup and the insert both go
        // through the adapter.
        adapter = new WdtLocationsAdapter(selectedLocation, savedLocations, this);
        adapter.setWDTLocationItemsListener(new OnWDTLocationListener()
        {
            @Override
            public void onWDTAddLocationClicked()
            {
                WDTForecastLocationActivity activity = (WDTForecastLocationActivity)getActivity();
                activity.switchToWDTAddLocation();
            }

            @Override
            public void onWDTLocationClicked(int position)
            {
                // The click is ignored unless more than CLICK_WAIT ms have passed since the last
                // accepted click or drag start. The drag handle updates the same lastClicked, so a
                // tap and a drag within 300 ms of each other block each other.
                if (lastClicked + CLICK_WAIT < System.currentTimeMillis())
                {
                    adapter.onItemMove(position, 0);
                    // The drop makes onItemDrop notify the receiver, which then saves the item now
                    // on top. Moving from 0 to 0 does no swaps, so a tap on the top row still
                    // re-saves it and reloads weather.
                    adapter.onItemDrop(position, 1);
                    lastClicked = System.currentTimeMillis();
                }
            }

            @Override
            public void onWDTLocationChanged()
            {
                WDTLocation selectedLocation = adapter.getFirstItem();
                SettingsManager settingsManager = SettingsManager.getInstance();
                eventLogger.logDebugWeather("WDTLocationManagerFragment-onWDTLocationChanged", "New selected location: " + selectedLocation.getLocationName());
                // The add-location item is never saved as the selection, but weather is still
                // reloaded.
                switch(selectedLocation.getViewType())
                {
                    case LOCATION:
                    case LOCATION_GPS:
                        settingsManager.setWDTSelectedLocation(selectedLocation);
                        getActivity().setResult(WDTForecastLocationActivity.RESULT_LOCATION_CHANGED);
                        break;
                    case ADD_LOCATION_ITEM:
                        break;
                }

                VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, weatherDataListenerImpl);
            }
        });

        if (addedLocation != null)
        {
            // contains alone cannot find the selected location here: the adapter constructor just
            // removed it from this same savedLocations list, so it is compared against
            // selectedLocation explicitly.
            if (savedLocations.contains(addedLocation) || (selectedLocation != null && addedLocation.equals(selectedLocation)))
            {
                final int pos = adapter.getPositionForItem(addedLocation);
                // pos 0 means the location is already on top and -1 means it is not in the
                // adapter. In both cases nothing moves, no toast is shown and addedLocation stays
                // set.
                if (pos > 0)
                {
                    adapter.onItemMove(pos, 0);
                    adapter.onItemDrop(pos, 1);
                    addedLocation = null;
                    Toast.makeText(getContext(), getString(R.string.wdt_toast_added_existing_location), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                checkNewLocation(addedLocation, adapter);
            }
        }

        final ItemTouchHelper.Callback callback = new LocationsItemTouchHelperCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);

        rvList.setAdapter(adapter);
        // Attaching the touch helper connects swipe and drag gestures to
        // LocationsItemTouchHelperCallback.
        touchHelper.attachToRecyclerView(rvList);

        startLoader();

        return view;
    }

    @Override
    public void onVDestroy()
    {
        super.onVDestroy();
        // Persists the user's locations in their current order, without the GPS and add-location
        // rows.
        SettingsManager.getInstance().setWDTAddedLocations(adapter.getLocationItems());
    }

    public void setNewlyAddedLocation(WDTLocation newlyAdded)
    {
        addedLocation = newlyAdded;
    }

    private void startLoader()
    {
        int iconCode = -1;
        String sunrise = "";
        String sunset = "";
        double utcOffset = 0.0;

        WDTWeatherData loadedData = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();

        // Defaults used when nothing is cached: icon -1, empty sunrise and sunset, and UTC offset
        // 0.0.
        if (loadedData != null && loadedData.getWdtCurrentForecast() != null)
        {
            String iconText = loadedData.getWdtCurrentForecast().getIcon_code();
            // Sunrise, sunset and offset are read only when an icon text exists. If parsing fails,
            // the icon stays -1 but those values are still used.
            if (!WDTWeatherData.isEmpty(iconText))
            {
                try
                {
                    iconCode = Integer.parseInt(iconText);
                }
                catch (NumberFormatException nfe)
                {
                    eventLogger.logDebugWeather("WDTLocationManagerFragment-startLoader",
                                                "Cannot parse weather icon!");
                }
                if (loadedData.getWdtCurrentForecast() != null &&
                    !WDTWeatherData.isEmpty(loadedData.getWdtCurrentForecast().getSunrise()) &&
                    !WDTWeatherData.isEmpty(loadedData.getWdtCurrentForecast().getSunset()))
                {
                    sunrise = loadedData.getWdtCurrentForecast().getSunrise();
                    sunset = loadedData.getWdtCurrentForecast().getSunset();
                }
                if (loadedData.getLocation() != null &&
                    !WDTWeatherData.isEmpty(loadedData.getLocation().getUtc_offset()) )
                {
                    utcOffset = loadedData.getLocation().getUtc_offset();
                }
            }
        }
        ((WDTForecastLocationActivity)getActivity()).startLoader(VerveUtils.getWDTWeatherBG(iconCode, sunrise, sunset, utcOffset));
    }

    private void checkNewLocation(final WDTLocation newLocation, final WdtLocationsAdapter adapter)
    {
        // Without coordinates no request is made and addedLocation stays set.
        if (newLocation != null && newLocation.getLocationCoordinates() != null)
        {
            VerveUtils.showProgressDialog(getString(R.string.wdt_progress_location_title),
                                          getString(R.string.wdt_progress_location_message),
                                          getContext());
            WDTWeatherDownloader newLocationWeatherDownloader = new WDTWeatherDownloader(getContext());
            newLocationWeatherDownloader.fetchWDTWeatherData(newLocation, new WDTWeatherDataListener()
            {
                @Override
                public void onSuccess(WDTWeatherData data)
                {
                    VerveUtils.closeProgressDialog();
                    // The user may have left the screen during the download.
                    if (getActivity() == null)
                    {
                        return;
                    }
                    if (data != null && data.getUnits() != null &&
                        data.getLocation() != null &&
                        newLocation.selfCheckOK())
                    {
                        // If the service returned a different city than the one requested, the
                        // stored name and country are replaced by the returned ones. For US
                        // results the region is stored in the country field.
                        if (!data.getLocation().getCity().equals(newLocation.getLocationName()))
                        {
                            // addedLocation is the same object passed in as newLocation, because
                            // checkNewLocation is only called with addedLocation.
                            addedLocation.setLocationName(data.getLocation().getCity());
                            if("US".equals(data.getLocation().getCountry()))
                            {
                                addedLocation.setCountry(data.getLocation().getRegion());
                            }
                            else
                            {
                                addedLocation.setCountry(data.getLocation().getCountry());
                            }
                            Toast.makeText(getContext(), getString(R.string.wdt_toast_added_closest_location), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(getContext(), getString(R.string.wdt_toast_added_location), Toast.LENGTH_LONG).show();
                        }
                        adapter.addNewLocation(addedLocation);
                        // Cleared so the location is not processed again the next time the view is
                        // created.
                        addedLocation = null;
                    }
                    else
                    {
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_could_not_retrieve), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailed(WDTException ex)
                {
                    VerveUtils.closeProgressDialog();
                    if (getActivity() != null)
                    {
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_could_not_retrieve), Toast.LENGTH_LONG).show();
                    }
                    addedLocation = null;
                }
            });
        }
    }

    private void removeFromCache(WDTLocation removeLocation)
    {
        // GPS items are never removed from the cache, and a null location is ignored.
        if (removeLocation != null && removeLocation.getViewType() != ViewType.LOCATION_GPS)
        {
            WDTWeatherDownloader downloader = new WDTWeatherDownloader(getContext());
            String compositeURL = downloader.constructUrl(removeLocation);
            WDTCacheHandler wdtCacheHandler = WDTCacheHandler.getInstance(getContext());
            wdtCacheHandler.remove(compositeURL);
        }
    }

    public WDTLocation getSelectedLocation()
    {
        return selectedLocation;
    }

    private WeatherDataListener weatherDataListenerImpl = new WeatherDataListener()
    {
        @Override
        public void onWeatherDataReady()
        {
            // The weather callback can arrive after the fragment is detached, when getActivity()
            // returns null.
            if (getActivity() != null)
            {
                ((WDTForecastLocationActivity)getActivity()).refreshTitle();
                startLoader();
            }
        }

        @Override
        public void onWeatherDataFailed(Exception e)
        {
        }
    };

    private class LocationsItemTouchHelperCallback extends ItemTouchHelper.Callback
    {
        private final WdtLocationsAdapter adapter;
        private Integer fromPosition = null;
        private Integer toPosition = null;

        public LocationsItemTouchHelperCallback(WdtLocationsAdapter adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            // Drags start only from the handle's touch listener, through onStartDrag.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // Called only for rows that getMovementFlags lets swipe.
            if (viewHolder.getItemViewType() != ViewType.ADD_LOCATION_ITEM.ordinal() ||
                viewHolder.getItemViewType() != ViewType.LOCATION_GPS.ordinal())
            {
                adapter.onItemDismiss((WdtLocationsAdapter.LocationItemViewHolder) viewHolder);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            int swipeFlags;
            int dragFlags;
            int movementFlags = 0;
            // LOCATION rows can be dragged vertically and swiped toward the end edge. GPS rows can
            // only be dragged. The add-location row gets 0 and cannot be dragged or swiped.
            if (viewHolder.getItemViewType() == ViewType.LOCATION.ordinal())
            {
                dragFlags =  ItemTouchHelper.DOWN | ItemTouchHelper.UP;
                swipeFlags = ItemTouchHelper.END;
                movementFlags = makeMovementFlags(dragFlags, swipeFlags);
            }
            else if (viewHolder.getItemViewType() == ViewType.LOCATION_GPS.ordinal())
            {
                dragFlags =  ItemTouchHelper.DOWN | ItemTouchHelper.UP;
                swipeFlags = 0;
                movementFlags = makeMovementFlags(dragFlags, swipeFlags);
            }
            return movementFlags;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
        {
            boolean canMove = false;
            // Refusing any move that involves the add-location row keeps it pinned as the last
            // element.
            if (source.getItemViewType() != ViewType.ADD_LOCATION_ITEM.ordinal() &&
                target.getItemViewType() != ViewType.ADD_LOCATION_ITEM.ordinal())
            {
                // Only the first onMove of a gesture records fromPosition, while toPosition
                // follows every step. Dragging from 3 over 2 onto 1 gives fromPosition 3 and
                // toPosition 1, which clearView reports once as a single drop. Both are read
                // before the move, which changes the rows' adapter positions.
                if (fromPosition == null)
                {
                    fromPosition = source.getAdapterPosition();
                }
                toPosition = target.getAdapterPosition();
                adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                canMove = true;
            }
            return canMove;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            // Any active drag or swipe gives the row its pressed look. clearView removes it when
            // the gesture ends.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
            {
                if (viewHolder instanceof ItemTouchHelperViewHolder)
                {
                    ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ItemTouchHelperViewHolder)
            {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }
            // The drop is reported only if onMove accepted at least one step. Both fields are
            // reset afterwards so the next gesture starts fresh.
            if (fromPosition != null && toPosition != null)
            {
                adapter.onItemDrop(fromPosition, toPosition);
            }
            toPosition = null;
            fromPosition = null;
        }
    }
    
    /** Implementation for the adapter for the recycler view that handles locations operations (add, remove, change index order, etc.) */
    public class WdtLocationsAdapter extends RecyclerView.Adapter<WdtLocationsAdapter.LocationItemViewHolder>
                                     implements ItemTouchHelperAdapter
    {
        /** Reference to the view holder that is marked for deletion. Only one open at time.
         * This is used as a weak reference because we don't want to hold this memory for nothing, just we want to address this view. */
        private WeakReference<LocationItemViewHolder> openedForDelete;
        
        /** A flag that signals (true), or not (false) that a WDT swipe animation is in progress */
        boolean isAnimationInProgress;
        
        /** Listener for the state of the clicked WDT or delete item. The clicked locations and delete operation must notify the receiver about its type */
        private OnWDTLocationListener receiver;
        /** Drawable representing the non selected state - no ripple (just background) */
        private final RoundRectangleDrawable normalState;
        /** Drawable representing the pressed state - with ripple */
        private final RoundRectangleDrawable pressedDrawable;
        /** Color resource for the ripple */
        private final int pressedColor = R.color.appv2_wdt_ripple_color;
        /** Color resource for the background */
        private final int defaultColor = R.color.appv2_wdt_white;
        /** Instance of model object that represents "add new location" flow item */
        private final WDTLocation addLocationItem;
        /** Listener that starts dragging of the elements inside our recycler view */
        private final OnStartDragListener dragStartListener;
        /** Instance of model object that represents "gps" item, although the real coordinates will change over time based on GPS position */
        private WDTLocation gpsLocationItem;
        /** Container of our locations */
        private List<WDTLocation> locationList;
        /** default selection - if any */
        private WDTLocation defaultSelectedLocation;

        /** Constructor of this adapter
         *  @param defSelected the currently selected location
         *  @param savedLocations the locations that are already saved
         *  @param dragListener a reference to this fragment, just so we can reference it from here */
        public WdtLocationsAdapter(WDTLocation defSelected, List<WDTLocation> savedLocations, OnStartDragListener dragListener)
        {
            defaultSelectedLocation = null;
            addLocationItem = new WDTLocation(getContext(), ViewType.ADD_LOCATION_ITEM);
            gpsLocationItem = new WDTLocation(getContext(), ViewType.LOCATION_GPS);
            isAnimationInProgress = false;

            // Both branches resolve the same color resources. Only the color lookup call differs
            // by API level.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            {
                normalState = new RoundRectangleDrawable(getContext().getResources().getColor(defaultColor), 0, 0, 0);
                pressedDrawable = new RoundRectangleDrawable(getContext().getResources().getColor(pressedColor), 0, 0, 0);
            }
            else
            {
                normalState = new RoundRectangleDrawable(ContextCompat.getColor(getContext(), defaultColor), 0, 0, 0);
                pressedDrawable = new RoundRectangleDrawable(ContextCompat.getColor(getContext(), pressedColor), 0, 0, 0);
            }

            locationList = new ArrayList<>();

            defaultSelectedLocation = defSelected;
            dragStartListener = dragListener;

            // add default location here if it exists
            if (defaultSelectedLocation == null)
            {
                locationList.add(gpsLocationItem);
            }
            else
            {
                // This removes the selected location from the caller's list itself, not from a
                // copy, so it is not repeated further down.
                if (savedLocations.contains(defaultSelectedLocation)){savedLocations.remove(defaultSelectedLocation);}
                // A saved GPS selection replaces the placeholder GPS item, so the list holds only
                // one GPS row, and it is on top.
                if (defaultSelectedLocation.getViewType() == ViewType.LOCATION_GPS)
                {
                    gpsLocationItem = defSelected;
                    locationList.add(gpsLocationItem);
                }
                else
                {
                    locationList.add(defaultSelectedLocation);
                    locationList.add(gpsLocationItem); // gps is always second, after the default location
                }
            }

            // add the saved locations here if they exist
            if (!savedLocations.isEmpty())
            {
                // Items in both lists are removed from the current list and re-added at the saved
                // list's positions. For example, [S, G] merged with [G, B] gives [S, G, B].
                locationList = clearDuplicates(locationList, savedLocations);
            }

            // The add-location row must stay last: onMove refuses to move it or move anything onto
            // it, and getLocationItems strips it by identity.
            locationList.add(addLocationItem); // add the add location item as last element always!

            notifyDataSetChanged();
        }

        /** Retrieves the list of locations that were saved, because the real list also contains the GPS location item and the add location item
         * @return a list of locations that contains the locations added by user */
        public List<WDTLocation> getLocationItems()
        {
            // This is the adapter's own list, not a copy, so after this call the adapter no longer
            // holds the GPS and add-location items.
            List<WDTLocation> returnItems = locationList;
            returnItems.remove(gpsLocationItem);
            returnItems.remove(addLocationItem);
            return returnItems;
        }

        /** Adds a new location at the top of the list and notifies the receiver as if it was clicked
         * @param location the new location used for retrieving weather forecast */
        public void addNewLocation(WDTLocation location)
        {
            locationList.add(0, location);
            notifyItemInserted(0);
            if (receiver != null)
            {
                // Treating the insert as a click at 0 ends in onItemDrop(0, 1), so the new
                // location becomes the saved selection and its weather is loaded. This is skipped
                // if the click throttle in onWDTLocationClicked rejects it.
                receiver.onWDTLocationClicked(0);
            }
        }

        /** Getter for the top item in our list
         * @return the top item in the locations list */
        public WDTLocation getFirstItem()
        {
            return locationList.get(0);
        }
        
        /** Setter for the {@link OnWDTLocationListener} instance that handles location manipulation in this object
         * @param receiver a reference to the instance that implements the interface */
        public void setWDTLocationItemsListener(OnWDTLocationListener receiver)
        {
            this.receiver = receiver;
        }

        /** Method that returns the enum ViewType as an integer
         * @param position the position of the item we need the viewtype for
         * @return the ViewType of the item under position parameter as an integer */
        @Override
        public int getItemViewType(int position)
        {
            // ViewType ordinals are the RecyclerView view type ids. The touch callback compares
            // against the same ordinals.
            return locationList.get(position).getViewType().ordinal();
        }

        /** Method that returns the correct ViewHolder used in this instance of {@link android.support.v7.widget.RecyclerView}
         * @param parent the container of the ViewHolder object
         * @param viewType integer representation of the viewtype of our ViewHolder
         * @return the ViewHolder that suits the viewtype from parameter */
        @Override
        public LocationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LocationItemViewHolder holder = null;

            // This relies on getItemViewType returning the enum ordinal, so the two must keep
            // using the same mapping.
            ViewType viewTypeOfView = ViewType.values()[viewType];

            switch (viewTypeOfView)
            {
                case LOCATION:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_location_item, parent, false);
                    holder = new LocationItemViewHolder(view, viewTypeOfView);
                    break;
                case LOCATION_GPS:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_location_item, parent, false);
                    // The GPS row uses the location layout but hides the remove control, so it
                    // cannot be opened for delete.
                    view.findViewById(R.id.imageViewRemoveCircle).setVisibility(View.INVISIBLE);
                    holder = new LocationItemViewHolder(view, viewTypeOfView);
                    break;
                case ADD_LOCATION_ITEM:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_add_location_item, parent, false);
                    holder = new LocationItemViewHolder(view, viewTypeOfView);
                    break;
            }

            return holder;
        }

        /** Method that binds the contents of the item with the ViewHolder
         * @param holder ViewHolder instance for the location item
         * @param position index position of the element inside our list of elements */
        @Override
        public void onBindViewHolder(LocationItemViewHolder holder, int position)
        {
            switch (holder.holderViewType)
            {
                case LOCATION_GPS:
                    holder.textViewLocationName.setText(locationList.get(position).getDisplayName());
                    break;
                case LOCATION:
                    // LOCATION rows show "name, country". The GPS row shows its display name
                    // instead.
                    holder.textViewLocationName.setText(String.format("%s, %s",
                            locationList.get(position).getLocationName(),
                            locationList.get(position).getLocationCountry()));
                    break;
                case ADD_LOCATION_ITEM:
                    break;
            }
        }

        /** Method that returns the count of how many elements are inside our recycler view
         * @return the count of the elements in our recycler view (from the container of this adapter) */
        @Override
        public int getItemCount()
        {
            return locationList.size();
        }

        /** Method that moves an item to a different place and notifies the {@link RecyclerView} about this
         * @param fromPosition the source (elevated) position of the element that will be dropped
         * @param toPosition the target (dropped-on) position of the element that will be dropped */
        @Override
        public void onItemMove(int fromPosition, int toPosition)
        {
            // Adjacent swaps shift the items in between by one instead of exchanging the two ends.
            // Moving 3 to 1 swaps (3,2) then (2,1): the item from 3 lands at 1, and the items that
            // were at 1 and 2 move to 2 and 3.
            if (fromPosition < toPosition)
            {
                for (int i = fromPosition; i < toPosition; i++)
                {
                    Collections.swap(locationList, i, i + 1);
                }
            }
            else
            {
                for (int i = fromPosition; i > toPosition; i--)
                {
                    Collections.swap(locationList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /** Method that is called when dropping the moved element behind another elements. It checks that if the item is dropped on position 0 or 1 (the top two), or was the top item, a notification is
         * sent to the receiver that the selected location changed
         * @param fromPosition the source (elevated) position of the element that will be dropped
         * @param toPosition the target (dropped-on) position of the element that will be dropped */
        @Override
        public void onItemDrop(int fromPosition, int toPosition)
        {
            // A drop onto index 0 or 1, or of the top item, changes the top item, so the receiver
            // saves it. Any other drop leaves the saved selection unchanged.
            if (receiver != null && (toPosition <= 1 || fromPosition == 0))
            {
                receiver.onWDTLocationChanged(); // this will get the new location item (always on top) and save it to settings manager
            }
        }

        /** Method that is called when removing an element from our list. Clears the default selection if the removed element was it, removes it from the cache and notifies the receiver
         * @param viewHolder ViewHolder of the element that is removed from our list */
        @Override
        public void onItemDismiss(LocationItemViewHolder viewHolder)
        {
            int position = viewHolder.getAdapterPosition();

            // Compared by identity, so only the exact instance passed in as the default is
            // cleared.
            if (defaultSelectedLocation != null && locationList.get(position) == defaultSelectedLocation)
            {
                defaultSelectedLocation = null;
            }

            // If the dismissed row was the open one, the open state is cleared so later taps are
            // not swallowed by a close of a removed row.
            if (openedForDelete != null && openedForDelete.get() != null && viewHolder.equals(openedForDelete.get()))
            {
                openedForDelete = null;
                isAnimationInProgress = false;
            }

            // The item is read for the cache key before it is removed from the list. After removal
            // the receiver saves whatever is now on top.
            removeFromCache(locationList.get(position));
            locationList.remove(position);
            notifyItemRemoved(position);

            if (receiver != null)
            {
                receiver.onWDTLocationChanged();
            }
        }

        /** Search method that identifies if a WDTLocation object is inside this adapter
         * @param location a reference to an instance of model class of this adapter that represents a single location
         * @return -1 if no match was found, else 0 or greater for the index of the found location */
        public int getPositionForItem(WDTLocation location)
        {
            int foundPos = -1;

            // Matching uses equals, so an equal but different instance is found. The first match
            // wins, and -1 means no match.
            if (locationList.contains(location))
            {
                for (int i = 0; i < locationList.size(); i++)
                {
                    if (locationList.get(i).equals(location))
                    {
                        foundPos = i;
                        break;
                    }
                }
            }
            return foundPos;
        }

        /** Closes an animation that made the delete layout (normally under the actual layout that displays the text of each item) visible */
        private boolean closePreviouslyOpenedForDelete()
        {
            // Returns true when a close animation was started. Callers then treat the tap as used
            // up by the close and do nothing else with it.
            boolean closed = false;
            if (openedForDelete != null && openedForDelete.get() != null)
            {
                // Set before the animation starts so every tap handler ignores input until
                // onAnimationEnd clears it.
                isAnimationInProgress = true;
                AnimationHelper.applyCloseTranslationAnimation(openedForDelete.get().swipeLayout, new AnimationHelper.EndAnimationListener()
                {
                    @Override
                    public void onAnimationEnd()
                    {
                        isAnimationInProgress = false;
                        openedForDelete = null;
                    }
                });
                closed = true;
            }
            return closed;
        }

        /** Merges two collections (implemented only for WDTLocation type). This is because we need to insert all the elements from
         * saved location list into our current list so there are no forgotten items that normally wouldn't appear.
         * @param oldList current items in our adapter
         * @param newList items from the list that contains the preferences of user of already selected WDT models from the list
         * @return the oldList with all the items of newList parameter appended as new elements, but without duplicates */
        private List<WDTLocation> clearDuplicates(List<WDTLocation> oldList, List<WDTLocation> newList)
        {
            // Removes every element of oldList that equals an item, not only the first, so an item
            // is not listed twice after addAll.
            for (WDTLocation item : newList)
            {
                if (oldList.contains(item))
                {
                    oldList.remove(item);
                }
            }

            oldList.addAll(newList);
            return oldList;
        }

        public class LocationItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder
        {
            TextView textViewLocationName;
            RelativeLayout swipeLayout;
            ViewType holderViewType;
            private ImageView imageViewHamburger;
            private ImageView imageViewDelete;
            private TextView layoutDelete;

            public LocationItemViewHolder(View itemView, ViewType viewType)
            {
                super(itemView);
                this.holderViewType = viewType;

                textViewLocationName = (TextView)itemView.findViewById(R.id.textViewLocationName);
                swipeLayout = (RelativeLayout)itemView.findViewById(R.id.swipeLayout);

                if (holderViewType == ViewType.ADD_LOCATION_ITEM)
                {
                    swipeLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (receiver != null)
                            {
                                receiver.onWDTAddLocationClicked();
                            }
                        }
                    });
                }
                else
                {
                    imageViewHamburger = (ImageView)itemView.findViewById(R.id.imageViewHamburger);
                    imageViewHamburger.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            // if the item has open delete and we try to drag it, close animation, because this has priority
                            // (dragging will be performed only when animation is finished)
                            if (!isAnimationInProgress && !closePreviouslyOpenedForDelete())
                            {
                                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                                {
                                    // make sure to avoid quick consecutive taps here, because it gets out of sync
                                    if (lastClicked + CLICK_WAIT < System.currentTimeMillis())
                                    {
                                        dragStartListener.onStartDrag(LocationItemViewHolder.this);
                                        lastClicked = System.currentTimeMillis();
                                    }
                                }
                            }
                            // Always consumes the touch so the row's click listener does not also
                            // fire from the handle.
                            return true;
                        }
                    });

                    imageViewDelete = (ImageView)itemView.findViewById(R.id.imageViewRemoveCircle);
                    imageViewHamburger.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                    if (holderViewType == ViewType.LOCATION_GPS)
                    {
                        imageViewDelete.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        imageViewDelete.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                        imageViewDelete.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (!isAnimationInProgress)
                                {
                                    boolean justClosed = closePreviouslyOpenedForDelete();

                                    // Only one row is open for delete at a time. A tap that just
                                    // closed another row does not open this one.
                                    if (!justClosed)
                                    {
                                        isAnimationInProgress = true;
                                        // Held weakly so a recycled holder can be collected. Every
                                        // reader checks get() for null.
                                        openedForDelete = new WeakReference<>(LocationItemViewHolder.this);
                                        AnimationHelper.applyOpenTranslationAnimation(swipeLayout, new AnimationHelper.EndAnimationListener()
                                        {
                                            @Override
                                            public void onAnimationEnd()
                                            {
                                                isAnimationInProgress = false;
                                            }
                                        });
                                    }
                                }
                            }
                        });

                        layoutDelete = (TextView)itemView.findViewById(R.id.ViewDelete);
                        layoutDelete.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (openedForDelete != null && openedForDelete.get().equals(LocationItemViewHolder.this))
                                {
                                    // The open reference is dropped before dismissal so no later
                                    // close animation targets the removed row.
                                    openedForDelete = null;
                                }
                                onItemDismiss(LocationItemViewHolder.this);
                            }
                        });
                    }

                    swipeLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!isAnimationInProgress)
                            {
                                boolean justClosed = closePreviouslyOpenedForDelete();
                                // A tap that only closes an open delete row does not also select
                                // the location.
                                if (!justClosed && receiver != null)
                                {
                                    // Uses the current adapter position, which reflects earlier
                                    // moves and removals.
                                    receiver.onWDTLocationClicked(LocationItemViewHolder.this.getAdapterPosition());
                                }
                            }
                        }
                    });

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    {
                        RippleHelper.applyRipple(normalState, pressedDrawable, null,
                                                 getContext().getResources().getColor(R.color.appv2_wdt_ripple_color),
                                                 swipeLayout);
                    }
                    else
                    {
                        RippleHelper.applyRipple(normalState, pressedDrawable, null,
                                                 ContextCompat.getColor(getContext(), R.color.appv2_wdt_ripple_color),
                                                 swipeLayout);
                    }
                }
            }

            @Override
            public void onItemSelected()
            {
                // Reuses the pressed state of the ripple background as the highlight while the row
                // is being dragged.
                swipeLayout.setPressed(true);
            }

            @Override
            public void onItemClear()
            {
                swipeLayout.setPressed(false);
            }
        }
    }
}
