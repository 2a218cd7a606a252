/*
 * Builds an AccuWeatherData from an AccuWeather XML stream in one pull-parser pass. parse walks
 * the events and opens a ForecastDay at each day element, appending it when that day closes; while
 * inside currentconditions it fills the current-condition fields instead. Leaf values are read
 * with nextText and trimmed, and city and state are taken only outside those two sections. The
 * getters then expose the parsed values and the forecast days in feed order.
 */
package com.garrotor.droid.sideline.v2.accuweather;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The AccuWeather feed for one location: current conditions and the daily forecast.
 * Feed: weather/local(city, state), currentconditions(temperature, weathertext, weathericon),
 * forecast/day(daycode, weathericon, txtshort, hightemperature, lowtemperature).
 */
public class AccuWeatherData {

    /**
     * One forecast entry; parse sets its fields directly, so a field whose tag is missing stays
     * null and the icon stays 0.
     */
    public static class ForecastDay {
        private String dayCode, text, high, low;
        private int icon;

        public String getDayCode() {
            return dayCode;
        }

        public int getWeatherIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public String getHighTemperature() {
            return high;
        }

        public String getLowTemperature() {
            return low;
        }
    }

    private String city, state;
    private String currentCondTemperature, currentCondText;
    private int currentCondWeatherIcon;
    /**
     * Holds the days in the order their day elements close in the feed; getForecast returns this
     * list itself.
     */
    private final List<ForecastDay> forecast = new ArrayList<ForecastDay>();

    public static AccuWeatherData parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        AccuWeatherData data = new AccuWeatherData();
        ForecastDay day = null;
        // True between the start and end of currentconditions, so that its temperature,
        // weathertext and weathericon are stored as current conditions.
        boolean current = false;
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            // getName is null for text events, which is why every comparison puts the constant
            // first.
            String tag = parser.getName();
            if (e == XmlPullParser.END_TAG) {
                if ("day".equals(tag)) {
                    data.forecast.add(day);
                    day = null;
                } else if ("currentconditions".equals(tag)) {
                    current = false;
                }
            } else if (e == XmlPullParser.START_TAG) {
                if ("day".equals(tag)) {
                    day = new ForecastDay();
                } else if ("currentconditions".equals(tag)) {
                    current = true;
                } else if (day != null) {
                    // nextText consumes through the element's end tag, so the loop sees END_TAG
                    // only for enclosing elements such as day and currentconditions.
                    String text = parser.nextText().trim();
                    if ("daycode".equals(tag)) day.dayCode = text;
                    else if ("weathericon".equals(tag)) day.icon = Integer.parseInt(text);
                    else if ("txtshort".equals(tag)) day.text = text;
                    else if ("hightemperature".equals(tag)) day.high = text;
                    else if ("lowtemperature".equals(tag)) day.low = text;
                } else if (current) {
                    String text = parser.nextText().trim();
                    if ("temperature".equals(tag)) data.currentCondTemperature = text;
                    else if ("weathertext".equals(tag)) data.currentCondText = text;
                    else if ("weathericon".equals(tag)) data.currentCondWeatherIcon = Integer.parseInt(text);
                } else if ("city".equals(tag)) {
                    data.city = parser.nextText().trim();
                } else if ("state".equals(tag)) {
                    data.state = parser.nextText().trim();
                }
            }
        }
        // A feed without a temperature inside currentconditions is rejected, so a returned object
        // always has a non-null current temperature.
        if (data.currentCondTemperature == null) {
            throw new XmlPullParserException("AccuWeather feed without current conditions");
        }
        return data;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getCurrentCondWeatherIcon() {
        return currentCondWeatherIcon;
    }

    public String getCurrentCondTemperature() {
        return currentCondTemperature;
    }

    public String getCurrentCondText() {
        return currentCondText;
    }

    public List<ForecastDay> getForecast() {
        return forecast;
    }
}
