/*
 * Holds the app's custom Android permission names as string constants, grouped in a nested
 * permission class for use from code.
 */
package com.garrotor.droid.sideline;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.garrotor.droid.sideline.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.garrotor.droid.sideline.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA = "com.garrotor.droid.sideline.permission.UA_DATA";
  }
}
