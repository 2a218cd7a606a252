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
import org.robolectric.RuntimeEnvironment;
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
     * Shows the splash ad in front of the task until it closes, and returns its page. Robolectric's
     * web view loads nothing, so the page's end of loading is signalled here.
     */
    public static String splashAd(Task task) throws Exception {
        Activity splash = task.front();
        if (!(splash instanceof AdActivity)) {
            throw new AssertionError("No splash ad in front but " + splash);
        }
        Field current = SplashAd.class.getDeclaredField("currentView");
        current.setAccessible(true);
        ViewGroup view = (ViewGroup) ((WeakReference<?>) current.get(null)).get();
        WebView[] page = new WebView[1];
        task.waitFor("the splash ad", () -> {
            for (int i = 0; i < view.getChildCount(); i++) {
                page[0] = view.getChildAt(i) instanceof WebView ? (WebView) view.getChildAt(i) : page[0];
            }
            return page[0] != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null;
        });
        shadowOf(page[0]).getWebViewClient().onPageFinished(page[0], "http://template.baseurl/");
        String shown = shadowOf(page[0]).getLastLoadDataWithBaseURL().data;
        task.waitFor("the splash ad to close", () -> splash.isDestroyed());
        return shown;
    }

    /**
     * The app's screens stacked as Android stacks them: a started screen comes in front of the
     * screen in front, which pauses before it and stops after it; a finished screen pauses, and the
     * one below it resumes. The main looper runs between one screen's pause and the next one's
     * resume.
     */
    public static class Task {
        private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        /** The screens in the order they came to the front. */
        public final List<Activity> shown = new ArrayList<>();

        /** Opens the launcher activity as a tap on the app's icon does. */
        public Task(Class<? extends Activity> launcher) throws Exception {
            open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), launcher.getName()));
            follow();
        }

        public Activity front() {
            return top().get();
        }

        /** The controller of the screen in front, null when none is open. */
        private ActivityController<? extends Activity> top() {
            return screens.isEmpty() ? null : screens.get(screens.size() - 1);
        }

        /** Runs the main looper until the condition holds, following the screens that open and close meanwhile. */
        public void waitFor(String what, Callable<Boolean> condition) throws Exception {
            Screens.waitFor(what, () -> {
                follow();
                return condition.call();
            });
        }

        /** The Home button, a while away, then back to the app. */
        public void home(Duration away) throws Exception {
            ActivityController<? extends Activity> front = top();
            front.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(away);
            front.start().resume();
            shown.add(front.get());
            follow();
        }

        /** The back button. */
        public void back() throws Exception {
            front().onBackPressed();
            follow();
        }

        private void follow() throws Exception {
            while (true) {
                List<Intent> started = new ArrayList<>();
                for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (intent.getComponent() != null) {
                        started.add(0, intent);
                    }
                }
                ActivityController<? extends Activity> front = top();
                if (!started.isEmpty()) {
                    for (Intent intent : started) {
                        open(intent);
                    }
                } else if (front == null) {
                    return;
                } else if (front.get().isFinishing()) {
                    front.pause();
                    shadowOf(Looper.getMainLooper()).idle();
                    screens.remove(front);
                    if (top() != null) {
                        top().start().resume();
                        shown.add(front());
                    }
                    front.stop().destroy();
                } else if (front.get().getWindow().getDecorView().getParent() == null) {
                    front.visible();
                } else {
                    return;
                }
            }
        }

        private void open(Intent intent) throws Exception {
            ActivityController<? extends Activity> covered = top();
            if (covered != null) {
                covered.pause();
                shadowOf(Looper.getMainLooper()).idle();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            screens.add(screen);
            shown.add(screen.get());
            screen.create().start().postCreate(null).resume();
            if (covered != null) {
                covered.stop();
                if (covered.get().isFinishing()) {
                    screens.remove(covered);
                    covered.destroy();
                }
            }
        }

        /** The screens' names in the order they came to the front. */
        @Override
        public String toString() {
            List<String> names = new ArrayList<>();
            for (Activity screen : shown) {
                names.add(screen.getClass().getSimpleName());
            }
            return names.toString();
        }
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
