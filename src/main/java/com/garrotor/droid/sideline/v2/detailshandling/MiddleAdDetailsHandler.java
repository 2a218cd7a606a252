/*
 * Tracks an element inside a DetailsWebView as the enclosing scroll view moves, reports its screen
 * position and visibility, and triggers refreshes of the middle MRAID ad. updateObjectRect runs
 * the page's getInlineFragmentOffset script. onImageSizeKnown takes a JSON rectangle in CSS
 * pixels, scales it by screen density and stores it. recalculateWebObjectVisibility then compares
 * the scroll origin with that rectangle, sends the position on each pass, and sends visibility (0
 * or 1) only when it changes. When the element becomes visible, one ad refresh is fired per arming
 * by setShouldRefreshMiddleAd. clearCallbacks detaches all three listeners.
 */
package com.garrotor.droid.sideline.v2.detailshandling;

import android.graphics.Rect;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.DetailsScrollView;
import com.garrotor.droid.sideline.common.DetailsWebView;
import com.garrotor.droid.sideline.v2.VerveApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MiddleAdDetailsHandler implements DetailsWebView.DetailsWebViewSizeChangedForJS, JSWebInterface.OnImageSizeKnown, DetailsScrollView.OnDetailsScrollViewListener
{
	private WebObjectPosChangedCallback positionChangeListener;
	private WebObjectVisibilityChangeCallback visibilityChangeListener;
	private RefreshMiddleMraidAdCallback refreshMiddleMraidAdListener;
	/**
	 * Starts at -1 so the first computed 0 or 1 always differs and is reported.
	 */
	private int imageVisibility = -1;
	/**
	 * Stays false until a rectangle with positive height arrives; until then each scroll asks the
	 * page for the rectangle again.
	 */
	boolean isSizeOK = false;
	private DetailsWebView webView;
	private int pagePosition;
	private int offsetYToWebView;
	private int offsetYToScrollView;
	private Rect imageRectInPx;
	/**
	 * Starts true so the first time the element becomes visible triggers a refresh.
	 */
	private boolean shouldRefreshMiddleMraidAd = true;
	private float screenDensity;
	private int currentVerticalScrollOrigin;
	private int maxVisibleHeightOfScrollView;
	private boolean isMiddleMraidAdVisible;
	private boolean isVideoPlaying;
	/**
	 * Subtracted from the reported y while a video plays.
	 */
	private int indicatorHeight;
	private boolean headerAboveOffsetAdded;
	//Indicates if the user can scroll the details content in order to see the ads.
	private boolean isScrollable = true;

	public MiddleAdDetailsHandler(DetailsWebView webView, int offsetYToWebView, int offsetYToScrollView)
	{
		this.webView = webView;
		this.offsetYToWebView = offsetYToWebView;
		this.offsetYToScrollView = offsetYToScrollView;
		screenDensity = webView.getContext().getResources().getDisplayMetrics().density;
		indicatorHeight = webView.getContext().getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_height);
	}

	public void updateCoordinates()
	{
		if(imageRectInPx != null)
		{
			// y converts the element top into scroll-view coordinates. For example, web offset
			// 300, scroll offset 100, top 800 and a 40-pixel indicator during video give 960.
			if(positionChangeListener != null)
				positionChangeListener.onWebObjectPositionChanged(imageRectInPx.left, offsetYToWebView - offsetYToScrollView + imageRectInPx.top - (isVideoPlaying ? indicatorHeight : 0), false);
		}
	}

	@Override
	public void onDetailsWebViewSizeChanged(int w, int h, int ow, int oh)
	{
		if(w > 0 && h > 0)
			updateObjectRect();
	}

	@Override
	public void onImageSizeKnown(String imgRectInJson)
	{
		try
		{
			JSONObject json = new JSONObject(imgRectInJson);
			// JSON integers in CSS pixels; getInt throws JSONException for a missing key, and the
			// exception is logged below.
			float top = json.getInt("top");
			float bottom = json.getInt("bottom");
			float right = json.getInt("right");
			float left = json.getInt("left");

			isSizeOK = bottom - top > 0;	// Do this before multiplying by density, because we use this as a boolean, not as a meaningful number

			// For example, at density 2 a top of 100 becomes 200 physical pixels.
			top *= screenDensity;
			bottom *= screenDensity;
			right *= screenDensity;
			left *= screenDensity;

			// The casts drop any fraction of a pixel.
			imageRectInPx = new Rect((int)left, (int)top, (int)right, (int)bottom);

			recalculateWebObjectVisibility();
		}
		catch(JSONException e)
		{
			VerveApplication.getInstance().getEventLogger().logErrorContent("MiddleAdDetailsHandler-onImageSizeKnown", e.getMessage());
		}
	}

	@Override
	public void onScrollChanged(int x, int y, int oldX, int oldY)
	{
		currentVerticalScrollOrigin = y;

		if(!isSizeOK)
			updateObjectRect();

		else recalculateWebObjectVisibility();
	}

	public void updateObjectRect()
	{
		if (webView != null)
			webView.loadUrl("javascript: getInlineFragmentOffset();");
	}

	@Override
	public void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int ow, int oh)
	{
		if(w > 0 && h > 0)
		{
			Rect out = new Rect();
			scrollView.getLocalVisibleRect(out);

			// Uses the visible rectangle's height, or its top when that height is not positive.
			maxVisibleHeightOfScrollView = out.bottom - out.top > 0 ? (out.bottom - out.top) : out.top;
			recalculateWebObjectVisibility();
		}
	}

	private void recalculateWebObjectVisibility()
	{
		// Nothing is computed until a rectangle, both offsets and a visible height are known.
		if(imageRectInPx != null && offsetYToScrollView > 0 && offsetYToWebView > 0 && maxVisibleHeightOfScrollView > 0)
		{
			// The scroll origin shifted into web-view coordinates, including the indicator while a
			// video plays.
			int top = currentVerticalScrollOrigin + offsetYToScrollView - offsetYToWebView + (isVideoPlaying ? indicatorHeight : 0);
			boolean isTopInsideFromAbove = top >= imageRectInPx.top - maxVisibleHeightOfScrollView;

			// The position is sent on every pass, even when the visibility does not change.
			if(positionChangeListener != null)
				positionChangeListener.onWebObjectPositionChanged(imageRectInPx.left, offsetYToWebView - offsetYToScrollView + imageRectInPx.top - (isVideoPlaying ? indicatorHeight : 0), false);

			boolean isTopInsideFromBelow = top < imageRectInPx.bottom;
			// For example, with scroll offset 100, web offset 300, a rectangle from 1000 to 1250
			// and visible height 800, the element counts as visible for a scroll y from 400 up to
			// but not including 1450.
			int newVisibility = isTopInsideFromAbove && isTopInsideFromBelow ? 1 : 0;

			if(newVisibility != imageVisibility)
			{
				onWebObjectVisibilityChanged(imageVisibility, newVisibility);
				imageVisibility = newVisibility;
			}
		}
	}

	private void onWebObjectVisibilityChanged(int oldVisibilityStatus, int newVisibilityStatus)
	{
		if(visibilityChangeListener != null)
			visibilityChangeListener.onWebObjectVisibilityChanged(newVisibilityStatus, pagePosition);

		if(newVisibilityStatus == 1)
		{
			isMiddleMraidAdVisible = true;

			// getLocalVisibleRect returns true when any part of the ad view is on screen.
			if (shouldRefreshMiddleMraidAd && webView.getMiddleMraidAd() != null && webView.getMiddleMraidAd().getLocalVisibleRect(new Rect()))
			{
				// Cleared even when no listener is set or scrolling is off, so the pending refresh
				// is used up either way.
				shouldRefreshMiddleMraidAd = false;

				if(refreshMiddleMraidAdListener != null && isScrollable)
					refreshMiddleMraidAdListener.refreshMiddleMraidAd(pagePosition);
			}
		}
		else isMiddleMraidAdVisible = false;
	}

	/**
	 * Sets the listener that will receive notifications when the visibility of the Object changes, together with the
	 * given swipePosition.
	 * @param listener The listener to set.
	 * @param swipePosition The position passed along with each notification.
	 */
	public void setWebObjectVisibilityListener(WebObjectVisibilityChangeCallback listener, int swipePosition)
	{
		this.visibilityChangeListener = listener;
		this.pagePosition = swipePosition;
	}

	public void setPositionChangeListener(WebObjectPosChangedCallback listener)
	{
		this.positionChangeListener = listener;
	}

	public void setRefreshMiddleMraidAdListener(RefreshMiddleMraidAdCallback refreshMiddleMraidAdListener)
	{
		this.refreshMiddleMraidAdListener = refreshMiddleMraidAdListener;
	}

	public void clearCallbacks()
	{
		visibilityChangeListener = null;
		refreshMiddleMraidAdListener = null;
		positionChangeListener = null;
	}

	public void setShouldRefreshMiddleAd()
	{
		// Refreshes the middle ad right away if it is already visible, otherwise when it next becomes visible.

		if(isMiddleMraidAdVisible)
		{
			// Here the flag is not cleared, so a later transition to visible can still trigger a
			// refresh.
			if(refreshMiddleMraidAdListener != null && isScrollable)
				refreshMiddleMraidAdListener.refreshMiddleMraidAd(pagePosition);
		}

		else shouldRefreshMiddleMraidAd = true;
	}

	public void setVideoPlaying(boolean videoPlaying)
	{
		// Nothing is recalculated now; the offset applies on the next scroll or position update.
		isVideoPlaying = videoPlaying;
	}

	public void setAdditionalHeaderAboveOffset(int offset)
	{
		if(!headerAboveOffsetAdded)
		{
			//	offsetYToWebView gets additionally compensated by the header height, only once.
			offsetYToWebView += offset;
			headerAboveOffsetAdded = true;
		}
	}

	public void setIsScrollable(boolean isScrollable)
	{
		this.isScrollable = isScrollable;

		// Turning scrolling off only stores the flag, which suppresses refresh callbacks.
		if(isScrollable)
			webView.loadUrl("javascript: canShowAd();");
	}

	public interface WebObjectPosChangedCallback
	{
		void onWebObjectPositionChanged(int xPos, int yPos, boolean animate);
	}

	public interface WebObjectVisibilityChangeCallback
	{
		/**
		 * isVisible is 1 when the element is within the visible band and 0 otherwise.
		 */
		void onWebObjectVisibilityChanged(int isVisible, int swipePosition);
	}

	public interface RefreshMiddleMraidAdCallback
	{
		void refreshMiddleMraidAd(int swipePosition);
	}
}
