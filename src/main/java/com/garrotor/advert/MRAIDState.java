package com.garrotor.advert;

/**
 * The MRAID state of an ad, as told to an app's MRAIDListener.
 */
public enum MRAIDState {
    LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
}
