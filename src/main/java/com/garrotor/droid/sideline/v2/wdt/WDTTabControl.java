package com.garrotor.droid.sideline.v2.wdt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.garrotor.droid.sideline.R;

/**
 * WeatherDT tab control - > Radar, DailyForecast , HourlyForecast
 */
public class WDTTabControl extends LinearLayout {

    /**
     * The ids match the phone int mapping in setSelectedTab; the tablet mapping is shifted by one
     * and has no RADAR.
     */
    public enum SelectedTab {
        RADAR(0),
        DAILY(1),
        HOURLY(2);

        private final int id;

        SelectedTab(int id) { this.id = id; }
        public int getValue() { return this.id; }
    }

    public interface WDTTabControlEvents {
        /**
         * Event triggered when any tab is changed.
         * @param selectedTab - SelectedTab (RADAR, DAILY, HOURLY)
         */
        void onTabEvent(SelectedTab selectedTab);
    }

    // Default View settings
    private static final boolean DEFAULT_IS_TABLET = false;

    private RadioGroup radioGroup;
    private WDTTabControlEvents eventListener;
    /**
     * Starts as DAILY and changes only through setSelectedTab or the checked-change listener.
     */
    private SelectedTab selectedTab = SelectedTab.DAILY;
    private boolean isTablet;

    /**
     * Constructor for standard View class
     * @param context App context
     */
    public WDTTabControl(Context context) {
        super(context);
        // Must run before initialize, because isTablet chooses which layout is inflated.
        loadStateFromAttrs(null);
        initialize(context);
    }

    /**
     * Constructor for standard View class
     * @param context App context
     * @param attrs   Attributes of view
     */
    public WDTTabControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStateFromAttrs(attrs);
        initialize(context);
    }

    /**
     * Constructor for standard View class
     * @param context      App context
     * @param attrs        Attributes of view
     * @param defStyleAttr Style defined as attribute
     */
    public WDTTabControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStateFromAttrs(attrs);
        initialize(context);
    }

    /**
     * Initializes appearance of the view based on the isTablet flag and sets the default actions.
     * @param context App context
     */
    private void initialize(Context context) {
        // Both layouts must contain radioGroupWDTControl and the tab button ids used below.
        if(isTablet)
            inflate(context, R.layout.wdt_control_tab_buttons_small, this);
        else
            inflate(context, R.layout.wdt_control_tab_buttons, this);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroupWDTControl);

        setListenerActions();
    }

    /**
     * Loads the isTablet flag from attributes
     */
    private void loadStateFromAttrs(AttributeSet attrs) {
        if (attrs == null) {
            this.isTablet = DEFAULT_IS_TABLET;
        } else {
            TypedArray ar = null;
            try {
                ar = getContext().obtainStyledAttributes(attrs, R.styleable.WDTTabControl);
                // Reads attribute index 0 of the WDTTabControl styleable, defaulting to phone
                // layout.
                this.isTablet = ar.getBoolean(R.styleable.WDTTabControl_isTablet, DEFAULT_IS_TABLET);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading throws.
                if (ar != null) {ar.recycle();}
            }
        }
    }

    /**
     * Set the listener that the view will trigger when any event happen on the view
     * @param listener WDTTabControlEvents object
     */
    public void setEventListener(WDTTabControlEvents listener) {
        this.eventListener = listener;
    }

    /**
     * Returns the current tab that the view is displaying.
     * @return One of (RADAR, DAILY, HOURLY)
     */
    public SelectedTab getSelectedTab() {
        return selectedTab;
    }

    /**
     * Set the currently selected tab
     * @param selectedTab value (0 - RADAR, 1 - DAILY, 2 - HOURLY). With the isTablet flag there is
     *                    no radar tab, so the values are (0 - DAILY, 1 - HOURLY).
     */
    public void setSelectedTab(int selectedTab) {
        if(isTablet) {
            // The range check is wider than the cases: 2 here, 3 on phone, and any other value
            // leave the selection unchanged.
            if (selectedTab > -1 && selectedTab < 3) {
                switch (selectedTab) {
                    case 0: { // DAILY
                        this.selectedTab = SelectedTab.DAILY;
                        // check() fires the checked-change listener when the checked id changes,
                        // so programmatic selection also reaches eventListener; checking the
                        // already checked button fires nothing.
                        radioGroup.check(R.id.radioButtonDaily);
                        break;
                    }
                    case 1: { // HOURLY
                        this.selectedTab = SelectedTab.HOURLY;
                        radioGroup.check(R.id.radioButtonHourly);
                        break;
                    }
                    default: {
                    }
                }
            }
        } else {
            if (selectedTab > -1 && selectedTab < 4) {
                switch (selectedTab) {
                    case 0: { // RADAR
                        this.selectedTab = SelectedTab.RADAR;
                        radioGroup.check(R.id.radioButtonRadar);
                        break;
                    }
                    case 1: { // DAILY
                        this.selectedTab = SelectedTab.DAILY;
                        radioGroup.check(R.id.radioButtonDaily);
                        break;
                    }
                    case 2: { // HOURLY
                        this.selectedTab = SelectedTab.HOURLY;
                        radioGroup.check(R.id.radioButtonHourly);
                        break;
                    }
                    default: {
                    }
                }
            }
        }
        // Replaces the listener with an equivalent one; events from the check above went through
        // the previous listener.
        setListenerActions();
    }

    /**
     * Sets the listener that will trigger events on tab change.
     */
    private void setListenerActions() {
        // selectedTab is updated before eventListener is called, so getSelectedTab inside the
        // callback returns the new tab. Ids not listed, such as -1 after clearCheck, change
        // nothing.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonRadar: {
                        selectedTab = SelectedTab.RADAR;
                        if (eventListener != null) {
                            eventListener.onTabEvent(SelectedTab.RADAR);
                        }
                        break;
                    }
                    case R.id.radioButtonDaily: {
                        selectedTab = SelectedTab.DAILY;
                        if (eventListener != null) {
                            eventListener.onTabEvent(SelectedTab.DAILY);
                        }
                        break;
                    }
                    case R.id.radioButtonHourly: {
                        selectedTab = SelectedTab.HOURLY;
                        if (eventListener != null) {
                            eventListener.onTabEvent(SelectedTab.HOURLY);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }
}
