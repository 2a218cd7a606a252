/*
 * Parses the WSI XML feed in one pass and holds the result: location and current conditions on the
 * forecast itself, plus one Day per Day element in document order. parse is the only code that
 * fills the fields, reaching Day's private fields directly; the getters just return them.
 * Temperatures are kept as the feed's text in both scales and chosen later by a Fahrenheit flag.
 */
package com.garrotor.droid.sideline.v2.wsiweather;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The WSI forecast for one location. Feed: WeatherResponse with Location(City, State),
 * CurrentConditions(IconCode, TempF, TempC, Sky) and DailyForecast/Day(Name, IconCode, Phrase,
 * HiTempF, HiTempC, LoTempF, LoTempC).
 */
public class WsiForecast {

    /**
     * Every field holds the attribute's raw text except the icon code, which is parsed to an int.
     */
    public static class Day {
        private String name, phrase, hiTempF, hiTempC, loTempF, loTempC;
        private int iconCode;

        public String getName() {
            return name;
        }

        public int getIconCode() {
            return iconCode;
        }

        public String getPhrase() {
            return phrase;
        }

        public String getHiTemp(boolean fahrenheit) {
            return fahrenheit ? hiTempF : hiTempC;
        }

        public String getLoTemp(boolean fahrenheit) {
            return fahrenheit ? loTempF : loTempC;
        }
    }

    private String city, state, tempF, tempC, sky;
    private int iconCode;
    private final List<Day> days = new ArrayList<Day>();

    public static WsiForecast parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        WsiForecast data = null;
        // Only start tags matter; text, end tags and other events are skipped until the end of the
        // document.
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("Location".equals(tag)) {
                // Whichever of Location or CurrentConditions comes first creates the forecast; a
                // repeated element overwrites the fields it sets.
                data = data == null ? new WsiForecast() : data;
                data.city = parser.getAttributeValue(null, "City");
                data.state = parser.getAttributeValue(null, "State");
            } else if ("CurrentConditions".equals(tag)) {
                data = data == null ? new WsiForecast() : data;
                // A missing or non-numeric IconCode makes parseInt throw NumberFormatException,
                // which leaves parse unchanged.
                data.iconCode = Integer.parseInt(parser.getAttributeValue(null, "IconCode"));
                data.tempF = parser.getAttributeValue(null, "TempF");
                data.tempC = parser.getAttributeValue(null, "TempC");
                data.sky = parser.getAttributeValue(null, "Sky");
            } else if ("Day".equals(tag) && data != null) {
                Day day = new Day();
                day.name = parser.getAttributeValue(null, "Name");
                day.iconCode = Integer.parseInt(parser.getAttributeValue(null, "IconCode"));
                day.phrase = parser.getAttributeValue(null, "Phrase");
                day.hiTempF = parser.getAttributeValue(null, "HiTempF");
                day.hiTempC = parser.getAttributeValue(null, "HiTempC");
                day.loTempF = parser.getAttributeValue(null, "LoTempF");
                day.loTempC = parser.getAttributeValue(null, "LoTempC");
                data.days.add(day);
            }
        }
        // A feed with neither element, or whose current conditions lack TempF, is rejected even if
        // days were read.
        if (data == null || data.tempF == null) {
            throw new XmlPullParserException("WSI feed without current conditions");
        }
        return data;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getIconCode() {
        return iconCode;
    }

    public String getTempF() {
        return tempF;
    }

    public String getTempC() {
        return tempC;
    }

    public String getSky() {
        return sky;
    }

    public List<Day> getDays() {
        return days;
    }
}
