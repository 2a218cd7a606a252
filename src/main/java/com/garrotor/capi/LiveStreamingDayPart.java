package com.garrotor.capi;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One weekly slot of the live stream's schedule: a weekday and a from/to time ("HH:mm") in a
 * time zone.
 */
public class LiveStreamingDayPart {

    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private final String day;
    private final String fromTimeStr;
    private final String toTimeStr;
    private final String gmString;

    public LiveStreamingDayPart(String day, String fromTimeStr, String toTimeStr, String gmString) {
        this.day = day == null ? "" : day;
        this.fromTimeStr = fromTimeStr;
        this.toTimeStr = toTimeStr;
        this.gmString = gmString;
    }

    public String getDay() {
        return day;
    }

    public String getFromTimeStr() {
        return fromTimeStr;
    }

    public String getToTimeStr() {
        return toTimeStr;
    }

    /** The schedule's time zone id, e.g. "America/New_York" or "GMT-5". */
    public String getGmString() {
        return gmString;
    }

    public int getFromHours() {
        return part(fromTimeStr, 0);
    }

    public int getFromMinutes() {
        return part(fromTimeStr, 1);
    }

    public int getToHours() {
        return part(toTimeStr, 0);
    }

    public int getToMinutes() {
        return part(toTimeStr, 1);
    }

    /** The day as a Calendar constant (Calendar.SUNDAY...), or -1 for an unknown day. */
    public int getDayOfWeek() {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equalsIgnoreCase(day.trim())) {
                return Calendar.SUNDAY + i;
            }
        }
        return -1;
    }

    /** Whether the given moment falls inside this slot, read in the slot's time zone. */
    boolean covers(long timeMillis) {
        if (getDayOfWeek() < 0 || !VerveUtils.isValid(fromTimeStr) || !VerveUtils.isValid(toTimeStr)) {
            return false;
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(gmString == null ? "GMT" : gmString));
        now.setTimeInMillis(timeMillis);
        if (now.get(Calendar.DAY_OF_WEEK) != getDayOfWeek()) {
            return false;
        }
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return minute >= getFromHours() * 60 + getFromMinutes() && minute < getToHours() * 60 + getToMinutes();
    }

    private static int part(String time, int index) {
        String[] parts = time == null ? new String[0] : time.trim().split(":");
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
