/*
 * Abstract base for provider-specific weather screens. It records whether the device is in
 * portrait now and whether it was when state was last saved, so subclasses can tell that a
 * rotation happened. It cross-fades between a progress container and a content container, and it
 * passes scroll-offset changes to subclasses only when the value actually changes. onVCreateView
 * returns no view, so each subclass builds its own view.
 */
package com.garrotor.droid.sideline.v2.weather;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

public abstract class VerveWeatherFragment extends VerveFragment implements WeatherDataListener {
	
	private static final String SAVED_ORIENTATION_PORTRAIT = "orientation_portrait";
	
	protected boolean isPaused = false;
	protected boolean contentShown = true;
	
	protected View contentContainer;
	protected View progressContainer;
	
	protected boolean isOrientationNowPortrait;
	protected boolean isOrientationPreviousPortrait;
	/**
	 * Returned by getViewForTouchInteraction, which WeatherActivity hands to the banner ad loader;
	 * it stays null until a subclass assigns it.
	 */
	protected ScrollView forecastScrollView = null;
	protected int scrollableOffset = 0;
	protected String customLocationUrl = null;//custom URL for WDT forecast
	
	public View getViewForTouchInteraction() {
		return forecastScrollView;
	}

	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Compared with isOrientationPreviousPortrait to detect a rotation: if state was saved in
		// portrait and the device is now landscape, now is false and previous is true.
		isOrientationNowPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The previous value comes from the key written in onVSaveInstanceState; on a first
		// creation it falls back to the current orientation, so the two flags match and no
		// rotation is seen.
		if ( (savedInstanceState != null) && savedInstanceState.containsKey(SAVED_ORIENTATION_PORTRAIT) ) {
			isOrientationPreviousPortrait = savedInstanceState.getBoolean(SAVED_ORIENTATION_PORTRAIT);
		} else {
			isOrientationPreviousPortrait = isOrientationNowPortrait;
		}
		
		// Returning null leaves building the view to the subclass.
		return null;
	}
	
	protected abstract void setOffsets(int offset);
	protected abstract void refreshData(boolean force);
	protected abstract void refreshView();
	public abstract void refreshWeatherData();
	
	protected void setContentShown(boolean shown) {
		// Repeated calls with the same value do nothing, so animations are not restarted; because
		// contentShown starts as true, a first setContentShown(true) is also a no-op.
		if (contentShown != shown) {
			contentShown = shown;
			
			if (shown) {
				// Each container is checked separately, so a call made before a subclass assigns
				// the containers animates only those that exist.
				if (progressContainer != null) {
					progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
					progressContainer.setVisibility(View.GONE);
				}
				
				if (contentContainer != null) {
					contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
					contentContainer.setVisibility(View.VISIBLE);
				}
			} else {
				if (progressContainer != null) {
					progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
					progressContainer.setVisibility(View.VISIBLE);
				}
				
				if (contentContainer != null) {
					contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
					contentContainer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);
		// The orientation stored here is read back as the previous orientation in the next
		// onVCreateView.
		outState.putBoolean(SAVED_ORIENTATION_PORTRAIT, isOrientationNowPortrait);
	}
	
	public void setScrollableOffset(int offset){
		// setOffsets runs only on a real change; since scrollableOffset starts at 0,
		// setScrollableOffset(0) on a new fragment never reaches the subclass.
		if (offset != scrollableOffset){
			scrollableOffset = offset;
			setOffsets(offset);
		}
	}
	
	
	/**
	 * Sets custom URL to be used for WDT API call.
	 */
	public void setCustomLocationUrl(String url){
		customLocationUrl = url;
	}
}
