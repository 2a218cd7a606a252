package com.garrotor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.SplashAd;
import com.garrotor.droid.sideline.common.StaticTextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for driving the app under Robolectric (used by the start command and the tests): waits
 * for the app's background work, and reads what a screen shows.
 */
public class Screens {

    /** Runs the main looper until the condition holds (at most 20 s, for slow machines). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Shows the splash ad that the app opened over screen until it closes, and returns its page.
     * Robolectric's web view loads nothing, so the page's end of loading is signalled here.
     */
    public static String splashAd(Activity screen) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent == null || !AdActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("No splash ad in front but " + intent);
        }
        ActivityController<AdActivity> splash = Robolectric.buildActivity(AdActivity.class, intent).setup();
        Field current = SplashAd.class.getDeclaredField("currentView");
        current.setAccessible(true);
        ViewGroup view = (ViewGroup) ((WeakReference<?>) current.get(null)).get();
        WebView[] page = new WebView[1];
        waitFor("the splash ad", () -> {
            for (int i = 0; i < view.getChildCount(); i++) {
                page[0] = view.getChildAt(i) instanceof WebView ? (WebView) view.getChildAt(i) : page[0];
            }
            return page[0] != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null;
        });
        shadowOf(page[0]).getWebViewClient().onPageFinished(page[0], "http://template.baseurl/");
        String shown = shadowOf(page[0]).getLastLoadDataWithBaseURL().data;
        waitFor("the splash ad to close", () -> splash.get().isFinishing());
        splash.pause().stop().destroy();
        return shown;
    }

    /** The texts of the shown text views under view (its laid-out rows for lists), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof StaticTextView ? ((StaticTextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
