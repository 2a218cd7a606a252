/*
 * Sends article pageviews to the Chartbeat tracker and ignores every other analytics event. init
 * stores the application and API. Each reportPageview call first runs ensureConfiguration, which
 * loads the settings from VerveUtils once user preferences exist and starts the tracker when
 * Chartbeat is active and has an account and domain. The view title is prefix, then the possibly
 * truncated article title, then suffix; the section is the display block's name and the author
 * comes from the item's creator. reset clears the configured flag and stops the tracker, so the
 * next report reloads the settings.
 */
package com.garrotor.droid.sideline.v2.chartbeat;

import android.app.Application;

import com.chartbeat.androidsdk.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.PageviewHandler;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;

public class ChartbeatPageViewHandler implements PageviewHandler
{
	protected Application app;
	protected Verve api;

	/**
	 * All filled by configure; prefix and suffix are used with length() in reportPageview, so they
	 * must be non-null once configured.
	 */
	protected String accountId, domain, subDomain, prefix, suffix;
	protected int truncateValue;
	/**
	 * isConfigured is set only at the end of configure and cleared by reset; active is the
	 * Chartbeat on/off setting.
	 */
	protected boolean isConfigured, active;
	protected EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

	@Override
	public void init(Application app, Verve api)
	{
		this.app = app;
		this.api = api;
	}

	protected boolean ensureConfiguration()
	{
		// Without user preferences nothing is configured or started, so pageviews reported that
		// early are dropped with a warning.
		if(api.getUserPreferences() != null)
		{
			if(!isConfigured)
				configure();

			if(active && !android.text.TextUtils.isEmpty(accountId) && !android.text.TextUtils.isEmpty(domain))
			{
				// This runs on every successful check, so the tracker is started again for each
				// reported pageview, not just the first.
				Tracker.startTrackerWithAccountId(accountId, domain, app);
			}

			// The same conditions as the start call above, so true means the tracker was just
			// started with these settings.
			return isConfigured && active && !android.text.TextUtils.isEmpty(accountId) && !android.text.TextUtils.isEmpty(domain);
		}

		return false;	// Until the config data arrives, always say no.
	}

	protected void configure()
	{
		// Every setting is re-read, so changes only take effect after reset has cleared
		// isConfigured.
		active = VerveUtils.isChartbeatActive();
		accountId = VerveUtils.getChartbeatAccountID();
		prefix = VerveUtils.getPrefix();
		suffix = VerveUtils.getSuffix();
		truncateValue = VerveUtils.getMaxTitleLength();
		domain = VerveUtils.getChartbeatDomain();
		subDomain = VerveUtils.getChartbeatSubDomain();
		
		eventLogger.logDebugConfig("ChartbeatPageViewHandler", "active: " + active + "accountId: " + accountId +
				", domain: " + domain + "sub-domain: " + subDomain +
				", prefix: " + prefix + ", suffix: " + suffix + ", truncateValue: " + truncateValue
		);

		// Set last, after all fields hold their values, so later checks skip reloading.
		isConfigured = true;
	}

	@Override
	public void reset()
	{
		// The next ensureConfiguration call will run configure again and restart the tracker.
		isConfigured = false;
		Tracker.stopTracker();
	}

	@Override
	public void reportPageview(DisplayBlock modeBlock, ContentItem contentItem, boolean onSwipe, DisplayBlock breaking, SettingsManager.CategoryLayoutMode categorylayout)
	{
		if(!ensureConfiguration())
		{
			eventLogger.logWarningAnalytics("ChartbeatPageViewHandler-reportPageview", "Chartbeat not configured, page reporting disabled");
            return;
		}
		
		// A missing block or item returns silently, with no warning logged.
		if(modeBlock != null && contentItem != null)
		{
			String title = contentItem.getTitle();

			// If truncateValue is negative, don't truncate the title.
			if((truncateValue >= 0) && (truncateValue > (suffix.length() + prefix.length())))
			{
				// Adjust the truncation length to account for prefix/suffix (we add that back in below).
				int maxTitleLength = truncateValue - (prefix.length() + suffix.length());
				// The limit covers the whole composed string. For example, truncateValue 40 with a
				// 4-character prefix and a 4-character suffix leaves 32 for the title, so a
				// 50-character title is cut to 32 and the result is 40. If truncateValue is not
				// larger than prefix plus suffix, the title is kept whole.
				title = title.substring(0, Math.min(maxTitleLength, title.length()));
			}
			
			// Use StringBuilder to combine prefix, title and suffix
			StringBuilder composedTitle = new StringBuilder(prefix.length() + title.length() + suffix.length());
			composedTitle.append(prefix).append(title).append(suffix);
			
			// The item's external id is the view key, and the composed title is its display title.
			Tracker.trackView(contentItem.getExternalId(), composedTitle.toString());
			
			// Sections
			Tracker.setSections(modeBlock.getName());
			
			// Authors
			String author = contentItem.getCreator();
			if(!android.text.TextUtils.isEmpty(author))
			{
				//This is to make sure if the author of an article begins with By
				//then the by should be removed from author field
				String strAuthor = author.trim().replaceAll("^(?:B|b)y", "").trim();
				// The regex removes only a leading "By" or "by" after trimming, so "By Staff
				// Writer" becomes "Staff Writer".
				Tracker.setAuthors(strAuthor);
				eventLogger.logDebugAnalytics("ChartbeatPageViewHandler-reportPageview", strAuthor);
			}
		}
	}

	// ALL OTHER REPORTING FUNCTIONS WILL NOT BE IMPLEMENTED WITH CHARTBEAT INTEGRATION
	@Override
	public void reportMediaView(DisplayBlock modeBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryContent, int imageDisplayed, boolean isRefresh) {}

	@Override
	public void reportVideoPlay(String videoPlayer, DisplayBlock modeBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryContent, int videoDisplayed, VideoAction action) {}

	@Override
	public void reportShare(DisplayBlock modeBlock, ContentItem contentItem, String shareLink) {}

	@Override
	public void reportMediaThumbsView(DisplayBlock modeBlock, ContentItem contentItem) {}

	@Override
	public void reportCustomPageview(String pageOrVisit, Integer modeId, Integer adId) {}

	/**
	 * The hierarchy is ignored; the section always comes from the block passed to reportPageview.
	 */
	@Override
	public void setHierarchy(DisplayBlock hierarchy) {}

	@Override
	public void reportStaticLink(DisplayBlock modeBlock, ContentItem contentItem, String href, DisplayBlock breaking){}

	@Override
	public void reportComment(DisplayBlock modeBlock, ContentItem contentItem) {}

	@Override
	public void reportWeatherIconTapped() {}

	@Override
	public void reportLiveStreamingTapped() {}

	@Override
	public void reportSaveStory(DisplayBlock modeBlock, ContentItem item) {}

	@Override
	public void reportSaveVideo(DisplayBlock modeBlock, ContentItem item, int swipePosition) {}

	@Override
	public void reportSavePhoto(DisplayBlock modeBlock, ContentItem item, MediaItem media, int swipePosition) {}

	@Override
	public void reportTappingBreakingNewsBar(DisplayBlock modeBlock, ContentItem contentItem) {}

	@Override
	public void reportTappingPushNotification() {}

	@Override
	public void reportRateApp(RateAppAction action) {}

	@Override
	public void reportSplashAdRequest() {}

	@Override
	public void reportInterstitialAdRequest(boolean isOnArticle) {}

	@Override
	public void reportMenuOpen() {}
}
