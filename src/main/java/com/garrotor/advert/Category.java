package com.garrotor.advert;

import java.util.Locale;

/**
 * The content category an ad request targets (sent as "c").
 */
public enum Category {
    NEWS, SPORTS, WEATHER, ENTERTAINMENT, BUSINESS;

    String getAdRequestValue() {
        return name().toLowerCase(Locale.US);
    }
}
