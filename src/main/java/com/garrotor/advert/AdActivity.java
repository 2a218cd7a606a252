/*
 * Hosts a delegate screen, chosen by an enum name in the intent, and hands it an in-memory object
 * through a static map. createIntent stores the object under a fresh integer key and puts only
 * that key in the intent. onCreate removes the entry again, so each object reaches at most one
 * activity instance. Lifecycle callbacks run the superclass first and then the delegate. Key and
 * touch events go to the delegate first and fall back to the superclass when it does not consume
 * them.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdActivityBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ad SDK's one activity. It hosts the AdActivityBase screen named in its intent (expanded ad,
 * splash ad) and forwards its lifecycle to it. Live objects for the screen (createIntent's data)
 * are handed over in memory, keyed by an id in the intent.
 */
public class AdActivity extends Activity {
    private static final String EXTRA_ACTIVITY = "AdActivity.activity";
    private static final String EXTRA_DATA_KEY = "AdActivity.dataKey";
    /**
     * Keys start at 1 because incrementAndGet is used. onCreate reads 0 when the extra is absent,
     * and 0 never matches a stored key.
     */
    private static final AtomicInteger dataKeys = new AtomicInteger();
    /**
     * Shared by every AdActivity instance and by any thread that calls createIntent, hence the
     * synchronized blocks. Entries are removed only in onCreate.
     */
    private static final Map<Integer, Object> pendingData = new HashMap<Integer, Object>();

    /**
     * Assigned in onCreate. The null checks in the other callbacks cover any call that arrives
     * before then.
     */
    private AdActivityBase delegate;

    /**
     * @param noAnimation start and finish without a window animation
     */
    public static Intent createIntent(Context context, Activities activity, Object data, boolean noAnimation) {
        Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra(EXTRA_ACTIVITY, activity.name());
        if (data != null) {
            // The key is taken outside the lock; the atomic counter alone keeps keys unique across
            // threads.
            int key = dataKeys.incrementAndGet();
            synchronized (pendingData) {
                pendingData.put(key, data);
            }
            intent.putExtra(EXTRA_DATA_KEY, key);
        }
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Starting an activity from a context that is not an activity, such as the application,
        // needs the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Object data;
        synchronized (pendingData) {
            // A missing key reads as 0, and remove then returns null, so the delegate is attached
            // with null data. The same happens if the map no longer holds the entry, for example
            // after the process was recreated.
            data = pendingData.remove(getIntent().getIntExtra(EXTRA_DATA_KEY, 0));
        }
        // valueOf throws if the activity extra is missing or names no constant.
        delegate = Activities.valueOf(getIntent().getStringExtra(EXTRA_ACTIVITY)).createDelegate();
        // Attaching before super.onCreate lets the delegate hold the activity and its data before
        // the platform's creation work and the delegate's own onCreate run.
        delegate.attach(this, data);
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (delegate != null) {
            delegate.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (delegate != null) {
            delegate.onPause();
        }
    }

    @Override
    public void finish() {
        // The delegate is told only after the activity has been marked as finishing.
        super.finish();
        if (delegate != null) {
            delegate.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            delegate.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The delegate sees the key first. Only when it returns false does the default handling
        // run, such as back closing the activity.
        return (delegate != null && delegate.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (delegate != null && delegate.onTouchEvent(event)) || super.onTouchEvent(event);
    }
}
