/*
 * Callbacks for an asynchronous weather load, reporting success or failure with its exception.
 */
package com.garrotor.droid.sideline.v2.weather;

public interface WeatherDataListener {
	public abstract void onWeatherDataReady();
	public abstract void onWeatherDataFailed(Exception ex);
}
