/*
 * Checks that the ad SDK starts a new session only after the app has stayed paused long enough. It
 * swaps the SDK singleton for a fresh one bound to an in-process VerveSupportService. It then
 * pauses and resumes an activity while advancing the main looper's clock: after 2900 ms the
 * session id is kept, and after 3000 ms it changes.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.capi.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerveAdSDKTest {

    @Test
    public void backgroundIsReportedThreeSecondsAfterTheLastPause() throws Exception {
        assertNotNull(VerveAdSDK.instance()); // started by VerveApplication
        Application app = RuntimeEnvironment.getApplication();
        ContentServer.reset(VerveAdSDK.class); // a fresh SDK on this test's application, bound to a real service
        VerveSupportService service = Robolectric.setupService(VerveSupportService.class);
        // Gives the service's binder to any bindService call for this component, so the SDK
        // started below connects to this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VerveSupportService.class),
                service.onBind(new Intent()));
        VerveAdSDK.initialize(app);
        // Runs the main-thread work queued by initialize before the first activity is built.
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // setup has created, started and resumed the activity, so this is the foreground session's
        // id.
        String session = VerveAdSDK.instance().getSessionId();
        activity.pause();
        // 2900 ms is still short of the background threshold, so this resume must keep the
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        activity.resume();
        assertEquals(session, VerveAdSDK.instance().getSessionId());
        activity.pause();
        // 3000 ms reaches the threshold, so the pending background report runs and the next resume
        // gets a new session id.
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        activity.resume();
        assertNotEquals(session, VerveAdSDK.instance().getSessionId());
    }
}
