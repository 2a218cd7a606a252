package com.garrotor.droid.sideline;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

import java.util.Collections;
import java.util.List;

/**
 * The DefaultPublisher returns safe defaults.
 */
public class DefaultPublisher implements Publisher {

    /**
     * Builds a class name in this package from the URI path. Each non-empty segment gets an
     * upper-case first letter, and "Fragment" is appended. Example: path /news/top gives
     * com.garrotor.droid.sideline.NewsTopFragment.
     */
    @Override
    public VerveFragment getFragmentFor(Uri uri) {
        // Create publisher specific fragment
        StringBuilder builder = new StringBuilder(getClass().getPackage().getName());
        builder.append(".");

        for (String segment : uri.getPathSegments()) {
            if (segment.length() >= 1) {
                builder.append(Character.toUpperCase(segment.charAt(0))).append(segment.substring(1));
            }
        }
        builder.append("Fragment");

        String clazzName = builder.toString();

        VerveApplication.getInstance().getEventLogger()
        .logDebugOther("Configuration", "Looking for fragment: " + ", for Uri: " + uri);

        Class<?> clazz;
        VerveFragment fragment = null;
        try {
            clazz = Class.forName(clazzName);
            fragment = (VerveFragment) clazz.newInstance();
        } catch (Exception e) {
            VerveApplication
            .getInstance()
            .getEventLogger()
            .logWarningOther("Configuration",
                    "Could not create custom fragment. Missing publisher customization?: " + e.getMessage());
        }
        return fragment;
    }

    @Override
    public List<View> getPublisherSpecificSettings(Context context) {
       // Immutable empty list: there are no extra settings.
       return Collections.emptyList();
    }

    @Override
    public void resetPublisherSpecificSettings() {
    }
}
