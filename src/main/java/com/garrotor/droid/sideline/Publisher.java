package com.garrotor.droid.sideline;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

import java.util.List;

/**
 * The Publisher class is responsible for the custom behavior and/or look of an app.
 */
public interface Publisher {

    /**
     * Returns fragment for given item URI.
     *
     * @param uri The URI for the fragment. Used to find class name of the custom fragment.
     *
     * @return Fragment specific for this publisher.
     */
    public VerveFragment getFragmentFor(Uri uri);

    /**
     * Gets the list of settings which can be changed by the user.
     *
     * @param context Context from the activity which will contain the settings.
     *
     * @return list containing a number of views which are custom settings.
     */
    public List<View> getPublisherSpecificSettings(Context context);

    /**
     * Resets custom preference settings to default.
     */
    public void resetPublisherSpecificSettings();

}
