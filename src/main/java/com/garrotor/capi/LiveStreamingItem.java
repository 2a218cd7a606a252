package com.garrotor.capi;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live stream: how it is delivered ("m3u8" video URL or "iframe" page URL) and its
 * weekly schedule. It is available while one of its day parts covers the current time; without
 * a schedule it always is.
 */
public class LiveStreamingItem {

    private final String deliveryMethod;
    private final String deliveryValue;
    private final List<LiveStreamingDayPart> dayParts = new ArrayList<LiveStreamingDayPart>();

    public LiveStreamingItem(String deliveryMethod, String deliveryValue) {
        this.deliveryMethod = deliveryMethod;
        this.deliveryValue = deliveryValue;
    }

    public boolean isLiveStreamingAvailable() {
        if (dayParts.isEmpty()) {
            return true;
        }
        long now = System.currentTimeMillis();
        for (LiveStreamingDayPart part : dayParts) {
            if (part.covers(now)) {
                return true;
            }
        }
        return false;
    }

    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    public String getDeliveryValue() {
        return deliveryValue;
    }

    public List<LiveStreamingDayPart> getDayParts() {
        return dayParts;
    }
}
