/*
 * Compact widget showing the current-condition icon and temperature. On construction it picks the
 * first provider whose display block exists, checking AccuWeather, then WSI, then WDT, builds an
 * image child and a text child, and renders from cached data. refreshWeatherIcon asks the CAPI to
 * load data for that provider with this view as listener, and both the success and the failure
 * callback redraw from the cache. showWeatherScreen opens WeatherActivity for the same provider.
 */
package com.garrotor.droid.sideline.v2.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.sideline.v2.flexibleui.CSSElement;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.sideline.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.sideline.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.wsiweather.WsiForecast;

public class WeatherIconView extends CssLinearLayout implements WeatherDataListener {
	
	/**
	 * Travels as a Serializable intent extra, which works because Java enums are Serializable.
	 */
	public enum WeatherProvider {
		UNKNOWN,
		ACCUWEATHER,
		WSI,
		WDT;
	}
	
	private CssImageView imgCurrentCondWeather;
	private CssTextView textCurrentCondTemperature;
	
	/**
	 * Fixed at construction; later changes to the display blocks do not change it.
	 */
	private WeatherProvider provider;
	
	public WeatherIconView(Context context) {
		super(context);
		initialize();
	}
	
	public WeatherIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize() {
		// The check order sets the priority: if both the AccuWeather and WDT blocks exist, the
		// provider is ACCUWEATHER.
		if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock() != null) {
			this.provider = WeatherProvider.ACCUWEATHER;
		}else if(VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null){
			this.provider = WeatherProvider.WSI;
		}else if(VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null){
			this.provider = WeatherProvider.WDT;
		}
		else {
			this.provider = WeatherProvider.UNKNOWN;
		}
		
		// init layout
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		// weather icon
		imgCurrentCondWeather = new CssImageView(getContext());
		imgCurrentCondWeather.setId(VerveUtils.generateViewId());
		// The icon is 30 by 30 dp, converted to pixels for the current display.
		LinearLayout.LayoutParams paramsW = new LinearLayout.LayoutParams(VerveUtils.pixFromDip(30, getContext()), VerveUtils.pixFromDip(30, getContext()));
		addView(imgCurrentCondWeather, paramsW);
		imgCurrentCondWeather.setElement(CSSElement.createWithClass("imageView", "weather-icon"));
		
		// text color
		final int colorPrimary = getResources().getColor(R.color.appv2_primary);
		final boolean isColorDark = VerveUtils.isColorDark(colorPrimary);
		
		// weather temperature
		textCurrentCondTemperature = new CssTextView(getContext());
		textCurrentCondTemperature.setId(VerveUtils.generateViewId());
		textCurrentCondTemperature.setPadding(VerveUtils.pixFromDip(5, getContext()), 0, 0, 0);
		textCurrentCondTemperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textCurrentCondTemperature.setTextColor(getResources().getColor(isColorDark ? R.color.solid_white : R.color.solid_black));
		addView(textCurrentCondTemperature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textCurrentCondTemperature.setElement(CSSElement.createWithClass("label", "weather-temperature"));
		
		// The first render uses only cached data; no load is requested here.
		refreshView();
	}
	
	public WeatherProvider getWeatherProvider() {
		return this.provider;
	}
	
	public void refreshWeatherIcon() {
		switch (this.provider) {
		case ACCUWEATHER:
			VerveApplication.getInstance().getCAPI().loadAccuWeatherData(false, this);
			
			break;
		case WSI:
			VerveApplication.getInstance().getCAPI().loadWsiWeatherData(false, this);
			
			break;
		case WDT:
			VerveApplication.getInstance().getCAPI().loadWDTWeatherData(false, this);
			
			break;
		default:
			break;
		}
	}
	
	public void refreshWeatherIconFromCache(){
		refreshView();
	}
	
	@Override
	public void onWeatherDataReady() {
		refreshView();
	}
	
	@Override
	public void onWeatherDataFailed(Exception ex) {
		// A failed load still redraws, so the last cached data stays visible or the view hides if
		// there is none.
		refreshView();
	}
	
	private void refreshView() {
		switch (this.provider) {
		case ACCUWEATHER:
			AccuWeatherData weatherDataAccu = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
			
			// With no cached data the whole widget is hidden.
			if (weatherDataAccu == null) {
				setVisibility(View.GONE);
			} else {
				imgCurrentCondWeather.setImageDrawable(VerveUtils.getAccuWeatherSmallIcon(weatherDataAccu.getCurrentCondWeatherIcon(), getContext()));
				textCurrentCondTemperature.setText(String.format(getResources().getString(R.string.accu_weather_temperature), weatherDataAccu.getCurrentCondTemperature()));
				setVisibility(View.VISIBLE);
			}
			break;
		case WSI:
			WsiForecast weatherDataWsi = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();
			
			if (weatherDataWsi == null) {
				setVisibility(View.GONE);
			} else {
				int tempMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
				imgCurrentCondWeather.setImageDrawable(VerveUtils.getWsiWeatherIcon(weatherDataWsi.getIconCode(), getContext()));
				// A units mode of 0 shows Fahrenheit; any other value shows Celsius.
				textCurrentCondTemperature.setText(String.format(getResources().getString(R.string.accu_weather_temperature), ( (tempMode == 0) ? weatherDataWsi.getTempF() : weatherDataWsi.getTempC() )));
				setVisibility(View.VISIBLE);
			}
			break;
		case WDT:
			WDTWeatherData weatherDataWdt = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();
			
			if (weatherDataWdt == null) {
				setVisibility(View.GONE);
			} else {
				int tempMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
				
				// The view becomes visible only when the current forecast, the icon code and the
				// temperature are all present and the code is numeric; in any other case its
				// visibility is left unchanged.
				if(weatherDataWdt.getWdtCurrentForecast() != null) {					
					String iconCode = weatherDataWdt.getWdtCurrentForecast().getIcon_code();
					if(!TextUtils.isEmpty(iconCode) && !WDTWeatherData.isEmpty(weatherDataWdt.getWdtCurrentForecast().getTemp())) {
						try{
							// For example, "12" gives 12; "12a" throws, the error is logged, and
							// the image and text keep their previous content.
							int code = Integer.parseInt(iconCode);
							imgCurrentCondWeather.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(code, getContext()));
							textCurrentCondTemperature.setText(WDTUnitConvertBuilder.toDegrees(getContext(),weatherDataWdt.getWdtCurrentForecast().getTemp(), tempMode));
							setVisibility(View.VISIBLE);
						} catch(NumberFormatException e){
							Logger.logDebug("WeatherIconView - WDT weather icon cannot be shown.");
						}
					}
				}
				
			}
			break;
		default:
			// UNKNOWN hides the widget.
			setVisibility(View.GONE);
			break;
		}
	}
	
	public void showWeatherScreen(Context context) {
		switch (this.provider) {
		case ACCUWEATHER:
		case WSI:
		case WDT:
			// No custom location is passed, so a WDT screen opened from here uses no custom URL.
			Intent intent = WeatherActivity.createIntent(this.provider, null, context);
			context.startActivity(intent);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns image view for weather icon.
	 */
	public CssImageView getWeatherImage(){
		return imgCurrentCondWeather;
	}
	
	/**
	 * Returns text view for temperature.
	 */
	public CssTextView getWeatherTemperature(){
		return textCurrentCondTemperature;
	}
}
