/*
 * A Runnable that detaches the held view when run, so the removal can be queued as a task.
 */
package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes a view from its parent, when run.
 */
public class RemoveParentTask implements Runnable {
    private final View view;

    public RemoveParentTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        // A view without a ViewGroup parent is left as is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
