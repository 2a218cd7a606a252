/*
 * Lists a weather forecast in one of two modes chosen by setAdapter: daily, one row per day, or
 * hourly, with a header row before each new date. setAdapter must run before setDailyItems or
 * setHourlyItems, which cast and notify the adapter it installs. The place's current date is
 * computed once from its UTC offset and matched against row dates to show "Today". Temperatures go
 * through the unit mode read from SettingsManager, which refreshDegreesMode reloads.
 */
package com.garrotor.droid.sideline.v2.wdt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataHourly;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The forecast list: one row a day, or one row an hour under a header for each day (the day's
 * name with its high and low). The place's own day is named "Today".
 */
public class WDTHeaderListView extends ListView {

    /**
     * Holds daily items, hourly items, and in hourly mode the headers, each a daily item or a bare
     * date string.
     */
    private final List<Object> rows = new ArrayList<>();
    private boolean hourly;
    private String today = "";
    private int degreesMode;

    public WDTHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param hourly    hourly rows under day headers, else daily rows
     * @param utcOffset the place's offset from UTC in hours, which tells its own day
     */
    public void setAdapter(boolean hourly, Double utcOffset) {
        this.hourly = hourly;
        degreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
        // With no offset today stays empty and no row date is ever named "Today".
        if (!WDTWeatherData.isEmpty(utcOffset)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The offset in hours is added to the current time and the result formatted in UTC,
            // giving the place's local date: at an offset of -5.0 the time is moved back 5 ×
            // 3600000 ms before formatting.
            today = format.format(new Date(System.currentTimeMillis() + (long) (utcOffset * 3600000)));
        }
        setAdapter(new RowAdapter());
    }

    public void setDailyItems(List<WDTWeatherDataDaily> daily) {
        rows.clear();
        rows.addAll(daily);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public void setHourlyItems(List<WDTWeatherDataHourly> hours, List<WDTWeatherDataDaily> daily) {
        rows.clear();
        String date = null;
        for (WDTWeatherDataHourly hour : hours) {
            // A header is added each time the date differs from the previous hour's, so hours must
            // come grouped by date; a date that reappears later gets a second header.
            if (!hour.getDate().equals(date)) {
                date = hour.getDate();
                // Uses that date's daily entry if one exists, else the bare date string, which
                // shows as a header without high and low.
                rows.add(dayOf(date, daily));
            }
            rows.add(hour);
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Shows the values again in the units now chosen.
     */
    public void refreshDegreesMode() {
        degreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
        if (getAdapter() != null) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private static Object dayOf(String date, List<WDTWeatherDataDaily> daily) {
        for (WDTWeatherDataDaily day : daily) {
            if (date.equals(day.getDate())) {
                return day;
            }
        }
        return date;
    }

    /**
     * Example: today's date gives the "Today" string; any other date is reparsed and formatted in
     * the device locale, long form in hourly mode and short day plus number in daily mode; an
     * unparsable date is shown as it stands.
     */
    private String dayName(String date) {
        if (date.equals(today)) {
            return getContext().getString(R.string.wdt_today);
        }
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat(hourly ? "EEEE, MMM d" : "EEE d", Locale.getDefault()).format(day);
        } catch (ParseException e) {
            return date;
        }
    }

    private String degrees(Double value) {
        // A missing value shows the no-data string instead of a converted number.
        return WDTWeatherData.isEmpty(value) ? getContext().getString(R.string.wdt_no_data)
                : WDTUnitConvertBuilder.toDegrees(getContext(), value, degreesMode);
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a forecast row and type 1 a header, so ListView recycles each into its own
            // kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // In daily mode every row is type 0; in hourly mode anything not an hourly item is a
            // header.
            return hourly && !(rows.get(position) instanceof WDTWeatherDataHourly) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row can be selected or clicked.
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (getItemViewType(position) == 1) {
                // The recycled view is the right kind because ListView matches it to the view
                // type.
                TextView header = (TextView) (view != null ? view : inflater.inflate(R.layout.wdt_day_header, parent, false));
                if (row instanceof WDTWeatherDataDaily) {
                    WDTWeatherDataDaily day = (WDTWeatherDataDaily) row;
                    header.setText(dayName(day.getDate()) + "   "
                            + getContext().getString(R.string.wdt_high_low, degrees(day.getMax_temp()), degrees(day.getMin_temp())));
                } else {
                    header.setText(dayName((String) row));
                }
                return header;
            }
            View v = view != null ? view : inflater.inflate(R.layout.wdt_forecast_row, parent, false);
            String when, wx, icon, temp;
            Integer pop;
            if (row instanceof WDTWeatherDataHourly) {
                WDTWeatherDataHourly hour = (WDTWeatherDataHourly) row;
                // Keeps the text from index 11 on, so a time in the form yyyy-MM-dd'T'HH:mm shows
                // only HH:mm; strings of 11 characters or fewer show whole.
                when = hour.getTime().length() > 11 ? hour.getTime().substring(11) : hour.getTime();
                wx = hour.getWx();
                icon = hour.getIcon_code();
                temp = degrees(hour.getTemp());
                pop = hour.getPop();
            } else {
                WDTWeatherDataDaily day = (WDTWeatherDataDaily) row;
                when = dayName(day.getDate());
                wx = day.getWx();
                icon = day.getIcon_code();
                temp = getContext().getString(R.string.wdt_high_low, degrees(day.getMax_temp()), degrees(day.getMin_temp()));
                pop = day.getPop();
            }
            ((TextView) v.findViewById(R.id.wdt_row_when)).setText(when);
            ((TextView) v.findViewById(R.id.wdt_row_wx)).setText(wx);
            ((TextView) v.findViewById(R.id.wdt_row_temp)).setText(temp);
            ((TextView) v.findViewById(R.id.wdt_row_pop)).setText(pop == null || pop == 0 ? ""
                    : getContext().getString(R.string.wdt_precipitation, pop));
            // Stays -1 when the icon code is null or not a number, since parseInt throws
            // NumberFormatException in both cases; -1 is what getDefaultWdtWeatherIcon then
            // receives.
            int code = -1;
            try {
                code = Integer.parseInt(icon);
            } catch (NumberFormatException e) {
                // no icon code: the default icon
            }
            ((ImageView) v.findViewById(R.id.wdt_row_icon)).setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(code, getContext()));
            return v;
        }
    }
}
