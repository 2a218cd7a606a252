/*
 * Supplies an empty View as the content of the fragment that DefaultPublisher returns for the URI
 * path /test/sample, so ConfigurationTest can check that mapping.
 */
package com.garrotor.droid.sideline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

/** A publisher fragment for the path /test/sample. */
public class TestSampleFragment extends VerveFragment {
    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }
}
