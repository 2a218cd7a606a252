package com.garrotor.droid.sideline.v2;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * InvokeHelper reaches the ad SDK's internal settings by reflection, and each is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class InvokeHelperTest {

    @Test
    public void eachCallStoresTheSdksSetting() {
        Application app = RuntimeEnvironment.getApplication();
        InvokeHelper.setGeofenceEnabled(app, true);
        InvokeHelper.setGimbalAPIKey(app, "gimbal-key");
        InvokeHelper.notifySupportService(app, "region-7");
        assertTrue(app.getSharedPreferences("advattribution", Context.MODE_PRIVATE).getBoolean("geofence_enabled", false));
        assertEquals("gimbal-key", app.getSharedPreferences("gimbal", Context.MODE_PRIVATE).getString("gimbal_api_key", null));
        assertEquals("region-7", app.getSharedPreferences("verve_support_service", Context.MODE_PRIVATE).getString("region_exit_id", null));
    }
}
