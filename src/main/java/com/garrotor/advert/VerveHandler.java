package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute() on the main thread, once after a delay (single) or every ms until stopRepeat
 * (repeatDelayed). Starting again replaces what was scheduled.
 */
public abstract class VerveHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int repeatMs;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (repeatMs > 0) {
                handler.postDelayed(this, repeatMs);
            }
            execute();
        }
    };

    public abstract void execute();

    public void stopRepeat() {
        repeatMs = 0;
        handler.removeCallbacks(runnable);
    }

    public void repeatDelayed(int ms) {
        stopRepeat();
        repeatMs = ms;
        handler.postDelayed(runnable, ms);
    }

    public void single(int ms) {
        stopRepeat();
        handler.postDelayed(runnable, ms);
    }
}
