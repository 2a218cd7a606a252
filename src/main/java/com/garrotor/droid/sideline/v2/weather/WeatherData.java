/*
 * Immutable pair of an update time and an untyped payload that callers must cast themselves.
 */
package com.garrotor.droid.sideline.v2.weather;

import java.util.Date;

public class WeatherData {
	
	private Date lastUpdate;
	private Object data;
	
	public WeatherData(Date lastUpdate, Object data){
		this.lastUpdate = lastUpdate;
		this.data = data;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}

	public Object getData() {
		return data;
	}
}
