/*
 * Turns each fragment lifecycle callback into an onV* hook that subclasses override, with every
 * hook empty by default except onVCreateView, which each subclass must supply. Start and creation
 * hooks run after the framework's super call and the pause and destroy hooks before it, so
 * subclasses still have a live fragment when tearing down. onNetworkStatusChanged is not tied to
 * the lifecycle.
 */
package com.garrotor.droid.sideline.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: each lifecycle method hands on to its onV* hook.
 */
public abstract class VerveFragment extends Fragment {

    public VerveFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the hook sees a created fragment and its arguments.
        onVCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No super call: the subclass hook supplies the whole view.
        return onVCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        onVStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        onVResume();
    }

    @Override
    public void onPause() {
        // The hook runs before super.onPause so subclasses can pause work while the fragment is
        // still resumed.
        onVPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown in the hook happens before the framework finishes destroying the fragment.
        onVDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The subclass writes into the same bundle after the framework's own state.
        onVSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onVActivityResult(requestCode, resultCode, data);
    }

    public void onVCreate(Bundle savedInstanceState) {
    }

    public abstract View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onVStart() {
    }

    public void onVResume() {
    }

    public void onVPause() {
    }

    public void onVDestroy() {
    }

    public void onVSaveInstanceState(Bundle outState) {
    }

    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called by the hosting activity when the device goes on or offline.
     */
    public void onNetworkStatusChanged(boolean connected) {
    }
}
