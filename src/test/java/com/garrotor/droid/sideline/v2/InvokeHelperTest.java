package com.garrotor.droid.sideline.v2;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * InvokeHelper reaches the ad SDK's internal settings by reflection, and the setting is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class InvokeHelperTest {

    @Test
    public void aCallStoresTheSdksSetting() {
        Application app = RuntimeEnvironment.getApplication();
        InvokeHelper.setGeofenceEnabled(app, true);
        assertTrue(app.getSharedPreferences("advattribution", Context.MODE_PRIVATE).getBoolean("geofence_enabled", false));
    }
}
