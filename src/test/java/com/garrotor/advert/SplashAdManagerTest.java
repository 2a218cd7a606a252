/*
 * Checks that SplashAdManager opens a splash AdActivity when the app first comes to the
 * foreground. It must skip the splash when the app returns soon after one was shown, and ask again
 * once the last splash is old enough. The last-shown time is written straight to the default
 * shared preferences, so the interval is tested without waiting real minutes.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotor.capi.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {

    /** Records a splash ad shown that many minutes ago, as SplashAdActivity does. */
    private static void showSplashAd(Activity activity, int minutesAgo) {
        // 16 minutes ago is now minus 960000 ms; the long factor keeps the product from
        // overflowing an int.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("splashad_last", System.currentTimeMillis() - minutesAgo * 60000L).apply();
    }

    @Test
    public void asksForASplashOnFirstForegroundNotAgainWithinTheInterval() throws Exception {
        ContentServer.reset(VerveAdSDK.class); // a fresh SDK that follows this test's application
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication());
        SplashAd.currentView.clear(); // no splash of an earlier test still open
        SplashAdManager.instance().start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Intent splash = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), splash.getComponent().getClassName());
        showSplashAd(controller.get(), 0);

        controller.pause().stop();
        // Backgrounding, then idling five seconds of main-looper time, lets pending work run
        // before the activity comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.start().resume();
        // A splash shown just now is within the interval, so no activity starts.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        showSplashAd(controller.get(), 16);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.start().resume();
        // Sixteen minutes is past the interval, so the splash is requested again.
        assertEquals(AdActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Stopping the singleton keeps it from reacting to activities in later tests.
        SplashAdManager.instance().stop();
    }
}
