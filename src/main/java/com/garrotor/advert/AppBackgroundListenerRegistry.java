/*
 * Tracks listeners that want to hear when the app goes to the background or comes back, each with
 * its own delay. Every entry is a handler timer with its own last-reported state, so a listener is
 * told only of real transitions. A foreground dispatch cancels the entry's pending timer and
 * reports at once with the activity. A background dispatch restarts each timer, and its expiry
 * reports background with a null activity. Listeners are held weakly, and adding the same listener
 * twice is ignored.
 */
package com.garrotor.advert;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class AppBackgroundListenerRegistry {

    private class BackgroundListenerEntry extends VerveHandler {
        private int delayMs;
        private WeakReference<AppBackgroundListener> listenerRef;
        /**
         * Overwritten by the constructor with the state the caller passes in, so the first
         * dispatch compares against the app's real state.
         */
        private boolean backgroundState = true;

        BackgroundListenerEntry(AppBackgroundListener listener, int delayMillis, boolean inBackground) {
            listenerRef = new WeakReference<AppBackgroundListener>(listener);
            delayMs = delayMillis;
            backgroundState = inBackground;
        }

        @Override
        public void execute() {
            // Reports background only when foreground was last reported, so repeated timer runs
            // call the listener once.
            if (!backgroundState) {
                backgroundState = true;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAppBackgroundStateChanged(null);
                }
            }
        }

        private void dispatchForeground(Activity activity) {
            // Stops a pending background timer first. For example, with a 500 ms delay, a pause
            // followed by a resume within 500 ms never reports background.
            stopRepeat();
            if (backgroundState) {
                backgroundState = false;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAppBackgroundStateChanged(activity);
                }
            }
        }

        public AppBackgroundListener getListener() {
            // Returns null once the listener has been garbage-collected; such an entry stays in
            // the list.
            return (listenerRef != null) ? listenerRef.get() : null;
        }

        void restartTimer() {
            stopRepeat();
            single(delayMs);
        }
    }

    private List<BackgroundListenerEntry> listeners = new ArrayList<BackgroundListenerEntry>();

    void addListener(AppBackgroundListener listener, int delayMillis, boolean inBackground) {
        // Duplicates are found by reference identity.
        if (!containsListener(listener)) {
            listeners.add(new BackgroundListenerEntry(listener, delayMillis, inBackground));
        }
    }

    private boolean containsListener(AppBackgroundListener listener) {
        for (BackgroundListenerEntry entry : listeners) {
            if (listener == entry.getListener()) {
                return true;
            }
        }
        return false;
    }

    boolean removeListener(AppBackgroundListener listener) {
        for (BackgroundListenerEntry entry : listeners) {
            if (listener == entry.getListener()) {
                // Stops the timer before removal so a removed listener gets no late background
                // call; returning at once avoids iterating further after the list changes.
                entry.stopRepeat();
                listeners.remove(entry);
                return true;
            }
        }
        return false;
    }

    public int getListenerCount() {
        return listeners.size();
    }

    void dispatchForeground(Activity activity) {
        for (BackgroundListenerEntry entry : listeners) {
            entry.dispatchForeground(activity);
        }
    }

    void dispatchBackground() {
        for (BackgroundListenerEntry entry : listeners) {
            entry.restartTimer();
        }
    }
}
