/*
 * Adapts the base Chartbeat handler to report both category pages and articles. configure also
 * reads a producer and a section. ensureConfiguration starts the tracker on the sub-domain when
 * one is set, otherwise on the domain. reportPageview sends a category view, keyed by the block
 * name, whenever a layout mode is given. Otherwise it sends an article view keyed by the link's
 * path, with the fixed section and two producer-based author labels. An empty suffix is replaced
 * by the app label and kept in the shared field until configure runs again.
 */
package com.garrotor.droid.sideline.v2.chartbeat;

import android.text.TextUtils;

import com.chartbeat.androidsdk.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ChartbeatPageViewHandlerRaycom extends ChartbeatPageViewHandler
{
	/**
	 * Read in configure and sent as the section and author labels for every view.
	 */
	private String producer, section;

	@Override
	protected void configure()
	{
		prefix = VerveUtils.getPrefix();
		suffix = VerveUtils.getSuffix();
		truncateValue = VerveUtils.getMaxTitleLength();
		active = VerveUtils.isChartbeatActive();
		accountId = VerveUtils.getChartbeatAccountID();
		domain = VerveUtils.getChartbeatDomain();
		subDomain = VerveUtils.getChartbeatSubDomain();
		producer = VerveUtils.getProducer();
		section = VerveUtils.getSection();

		eventLogger.logDebugAnalytics("ChartbeatPageViewHandlerRaycom", "producer: " + producer + " section: " + section);
		
		isConfigured = true;
	}
	
	protected boolean ensureConfiguration()
	{
		if(api.getUserPreferences() != null)
		{
			if(!isConfigured)
				configure();

			if(active && !android.text.TextUtils.isEmpty(accountId) && !android.text.TextUtils.isEmpty(domain))
			{				
				// The domain still gates the start even when the sub-domain is what gets passed.
				Tracker.startTrackerWithAccountId(accountId, getTrackerDomain(), app);
			}

			return isConfigured && active && !android.text.TextUtils.isEmpty(accountId) && !android.text.TextUtils.isEmpty(domain);
		}

		return false;	// Until the config data arrives, always say no.
	}
	
	private String getTrackerDomain(){
		// An empty or null sub-domain falls back to the domain.
		return (TextUtils.isEmpty(subDomain)) ? (domain) : (subDomain);
	}

	@Override
	public void reportPageview(DisplayBlock modeBlock, ContentItem contentItem, boolean onSwipe, DisplayBlock breaking, SettingsManager.CategoryLayoutMode categorylayout)
	{
		if(!ensureConfiguration())
		{
			Logger.logWarning("Chartbeat not configured, page reporting disabled");
			return;
		}
		
		if(modeBlock != null)
		{	
			//Report as category pageview
			if(categorylayout != null)
			{	
				// Assigning the field makes the app label persist as the suffix for later views
				// too.
				if(suffix.isEmpty())
					suffix = app.getResources().getString(app.getApplicationInfo().labelRes);
				
				// A null name gives the key "null", and string concatenation also makes the title
				// start with "null".
				String uid = (modeBlock.getName() == null)?("null"):(modeBlock.getName());
				Tracker.trackView(uid, modeBlock.getName() + suffix);
				
				Tracker.setSections(section);
			}
			//Report as Article pageview
			else if(contentItem != null)
			{
				String title = contentItem.getTitle();
				
				if(suffix.isEmpty())
					suffix = app.getResources().getString(app.getApplicationInfo().labelRes);
				
				String link = contentItem.getLink();
				link = (link == null)?("null"):(formatUrl(link));
					
				Tracker.trackView(link, title + suffix);
								
				ArrayList<String> authors = new ArrayList<String>();
				ArrayList<String> sections = new ArrayList<String>();
				
				sections.add(section);
				Tracker.setSections(sections);
				
				// Every article is credited to the producer's label and to a shared "all-articles"
				// label.
				authors.add(producer + "-articles");
				authors.add("all-articles");
				Tracker.setAuthors(authors);
			}
		}
	}
	
	private String formatUrl(String url)
	{
		try
		{
			URL aURL = new URL(url);
			// String.replace removes every occurrence, so host text that also appears in the path
			// is removed there as well.
			url = url.replace(aURL.getAuthority(), "");
			url = url.replace(aURL.getHost(), "");
			url = url.replace(aURL.getProtocol(), "");
			url = url.replace("://", "");
		}
		catch (MalformedURLException e)
		{
			// A link that is not a valid URL is returned unchanged as the view key.
			eventLogger.logWarningAnalytics("formatUrl", "Cannot format url, returning original!");
		}
		
		return url;
	}
}
