/*
 * Exposes onImageSizeKnown to page JavaScript and forwards the JSON rectangle string to the
 * listener given at construction; with a null listener the call is dropped.
 */
package com.garrotor.droid.sideline.v2.detailshandling;

import android.webkit.JavascriptInterface;

public class JSWebInterface
{
	private OnImageSizeKnown listener;

	public JSWebInterface(OnImageSizeKnown listener)
	{
		this.listener = listener;
	}

	@JavascriptInterface
	public void onImageSizeKnown(String imgRectInJson)
	{
		if(listener != null)
			listener.onImageSizeKnown(imgRectInJson);
	}

	public static interface OnImageSizeKnown
	{
		void onImageSizeKnown(String imgRectInJson);
	}
}
