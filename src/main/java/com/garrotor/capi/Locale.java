package com.garrotor.capi;

/**
 * The content edition the app reads (e.g. "en_US"); the local store keeps each edition's items
 * apart.
 */
public class Locale {

    private final String name;

    public Locale(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
