/*
 * Shows or hides the parent of a live-stream button, depending on whether the content API holds a
 * live streaming item, and handles taps on it. initialize binds the button from a root view and
 * sets the tap listener. requestLiveStreamingItem fetches the item only when none is cached, and
 * changes visibility in its callback. A tap plays an m3u8 URL in the video player or opens an
 * iframe link. When the stream is off air, the tap instead shows a dialog listing the schedule's
 * day parts, each formatted by getLiveStreamTime. The activity is held weakly, and callers check
 * it for null before they use it.
 */
package com.garrotor.droid.sideline.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import com.garrotor.capi.LiveStreamingDayPart;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.v2.videoplayer.VideoPlayerParams;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class LiveStreamingItemHandler {
	/**
	 * Weak, so this handler does not keep the activity from being garbage collected; read it
	 * through getActivity.
	 */
	private WeakReference<VerveFragmentActivity> activityRef;
	
	/**
	 * Null until initialize finds the button; the callbacks and showLiveStreamingParent check it
	 * before use.
	 */
	private ImageButton liveStreamButton;
	
	public LiveStreamingItemHandler(VerveFragmentActivity activity) {
		activityRef = new WeakReference<VerveFragmentActivity>(activity);
	}

	private VerveFragmentActivity getActivity() {
		// Yields null both when no reference exists and when the activity has already been
		// collected.
		return activityRef != null 
				&& activityRef.get() != null ? activityRef.get() : null;
	}
	
	public void initialize(View rootView) {
		liveStreamButton = (ImageButton) rootView.findViewById(R.id.liveStreamButton);
		if(liveStreamButton != null) {
			// The first visibility comes from whatever item is already cached, before any request
			// made by requestLiveStreamingItem completes.
			showLiveStreamingParent(VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null);
			liveStreamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap is reported before any checks, so it is counted even when nothing
					// else happens.
					VerveApplication.getInstance().getCAPI().reportLiveStreamingTapped();
					
					VerveFragmentActivity activity = getActivity();
					
					// Taps made inside LiveStreamingActivity itself, or after the activity is
					// gone, do nothing more.
					if(!(activity instanceof LiveStreamingActivity) && activity != null){
						LiveStreamingItem liveStreamingItem = VerveApplication.getInstance().getCAPI().getLiveStreamingItem();
						if(liveStreamingItem != null) {
							if(liveStreamingItem.isLiveStreamingAvailable()) {
								// Delivery methods are compared case-insensitively; a method other
								// than m3u8 or iframe does nothing.
								if("m3u8".equalsIgnoreCase(liveStreamingItem.getDeliveryMethod())) {
									String videoUrl = liveStreamingItem.getDeliveryValue();
									if (!TextUtils.isEmpty(videoUrl)) {
										try {
											VerveUtils.playVideo(new VideoPlayerParams("Live Stream", liveStreamingItem.getDeliveryValue()), activity);
										} catch (Exception e) {
											// Any exception from starting the player is logged and
											// turned into a dialog instead of propagating.
											handleVideoPlayerError(activity, e, videoUrl);
										}
									}
								} else if("iframe".equalsIgnoreCase(liveStreamingItem.getDeliveryMethod())) {
									showLiveStreamingIframe(liveStreamingItem.getDeliveryValue());
								}
							} else {
								showLiveStreamingNotAvailableDialog(activity, liveStreamingItem);
							}
						 }
					} 
				}
			});
		}
	}
	
	private void showLiveStreamingIframe(String deliveryValue) {
		VerveFragmentActivity activity = getActivity();
		if(activity != null) {
			// NavigationActivity shows the link itself; any other activity opens
			// LiveStreamingActivity, which is not given deliveryValue here.
			if(activity instanceof NavigationActivity) {
				((NavigationActivity)activity).showLiveStreamingStaticLink(deliveryValue);
			} else {
				activity.startActivity(LiveStreamingActivity.createIntent(activity));
			}
		}
	}
	
	public void requestLiveStreamingItem() {
		// Only requests when nothing is cached; otherwise the visibility set in initialize stands.
		if(VerveApplication.getInstance().getCAPI().getLiveStreamingItem() == null) {
			VerveApplication.getInstance().getCAPI().requestLieStreamingItem(new ContentApiManager.LiveStreamingItemCallback() {
				
				@Override
				public void onLiveStreamingItemRecieved() {
					if(liveStreamButton != null) {
						showLiveStreamingParent(true);
					}
				}

				@Override
				public void onLiveStreamingItemFailed() {
					Logger.logWarning("Live Streaming not available !");
					
					if(liveStreamButton != null) {
						showLiveStreamingParent(false);
					}
				}
			});
		}
	}
	
	private void showLiveStreamingParent(boolean show) {
		if(liveStreamButton != null) {
			((View)liveStreamButton.getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	private void handleVideoPlayerError(VerveFragmentActivity activity, Exception e, String videoUrl) {
		Logger.logWarning("Video player error", e);
		// A well-formed URL gets the failed-video options dialog; anything else gets a plain error
		// dialog.
		if (URLUtil.isValidUrl(videoUrl)) {
			VerveUtils.showDialogVideoFailedOptions(videoUrl, activity);
		} else {
			VerveUtils.showDialogOK(activity.getString(R.string.video_error),
					activity.getString(R.string.video_error_not_valid_url),
					activity);
		}
	}
	
	private void showLiveStreamingNotAvailableDialog(final VerveFragmentActivity activity, LiveStreamingItem liveStreamingItem) {
		StringBuilder builder = new StringBuilder();
		// Each day part with a non-empty day adds one line of the form "from to to"; the list then
		// fills the resource string's format placeholder.
		for(LiveStreamingDayPart dayPart : liveStreamingItem.getDayParts()) {
			String day = dayPart.getDay().toLowerCase();
			if(!TextUtils.isEmpty(day)) {
				builder.append(getLiveStreamTime(activity, dayPart, false) + " to " 
			         + getLiveStreamTime(activity, dayPart, true)+"\n");
			}
		}

    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    	dialogBuilder.setMessage(String.format(activity.getString(R.string.live_streaming_not_available), builder.toString()))
    	       .setCancelable(true)
    	       .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.dismiss();
    	           }
    	       });
    	AlertDialog alert = dialogBuilder.create();
    	alert.show();
	}
	
	/**
	 * Returns "Weekday time" in the device's time zone, or the raw from/to string when it or the
	 * day part's zone string is empty. Example: a day part from 18:30 in GMT-5, shown on a device
	 * in GMT with 24-hour time, gives "Wednesday 23:30 " when its day of week is Wednesday.
	 */
	public String getLiveStreamTime(VerveFragmentActivity activity, LiveStreamingDayPart dayPart, boolean isToTime) {
		String time = isToTime ? dayPart.getToTimeStr() : dayPart.getFromTimeStr();
		
		if(!TextUtils.isEmpty(time) && !TextUtils.isEmpty(dayPart.getGmString())) {

			int hours = isToTime ? dayPart.getToHours() : dayPart.getFromHours();
			int minutes = isToTime ? dayPart.getToMinutes() : dayPart.getFromMinutes();
			
			// The calendar starts at the current instant in the day part's zone; setting
			// DAY_OF_WEEK then moves it within the week, which starts on Sunday.
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar
					.getInstance(TimeZone.getTimeZone(dayPart.getGmString()), Locale.US);
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			
			cal.set(Calendar.DAY_OF_WEEK, dayPart.getDayOfWeek()); 
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		
			StringBuilder timeStringBuilder = new StringBuilder();
			SimpleDateFormat df = new SimpleDateFormat("EEEE", Locale.US);
			timeStringBuilder.append(df.format(cal.getTime()));
			timeStringBuilder.append(" ");


			// The US short time pattern is a 12-hour pattern with an AM/PM marker; it is copied
			// into a formatter that uses the device's zone, which converts the time.
			DateFormat sdf  = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
			String sdfStr =  ((SimpleDateFormat)sdf).toLocalizedPattern();
			SimpleDateFormat formatter = new SimpleDateFormat(sdfStr, Locale.US);
			formatter.setTimeZone(TimeZone.getDefault());

			
			boolean isUsing24Format = android.text.format.DateFormat.is24HourFormat(activity);
			String format = formatter.toPattern();
			// Swapping h and H follows the device's 12/24-hour setting; the AM/PM field stays in
			// the pattern either way.
			if(isUsing24Format) {
				format = format.replace("h", "H");
				formatter = new SimpleDateFormat(format, Locale.US);
			}
			else {
				format = format.replace("H", "h");
				formatter = new SimpleDateFormat(format, Locale.US);
			}

			String hhMMStr = formatter.format(cal.getTime());
			
			// In 24-hour mode the leftover marker text is removed, which leaves a trailing space.
			if(isUsing24Format) {
				hhMMStr = hhMMStr.replace("AM", "");
				hhMMStr = hhMMStr.replace("am", "");
				hhMMStr = hhMMStr.replace("PM", "");
				hhMMStr = hhMMStr.replace("pm", "");
			}
			timeStringBuilder.append(hhMMStr);
			
			time = timeStringBuilder.toString();
		}

		return time;
	}
}
