package com.garrotor.droid.sideline.v2;

/**
 * The app's shared helpers.
 */
public class VerveUtils {
}
