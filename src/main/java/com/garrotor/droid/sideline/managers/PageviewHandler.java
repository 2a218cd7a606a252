/*
 * Declares the sink for the app's analytics reports, with one method per kind of event. About half
 * of the methods take the display block the user was in, and usually the content item concerned,
 * so that an implementation can attribute each event to a section and a story. Besides the report
 * calls, init, setHierarchy and reset give an implementation its setup and its section tree. The
 * two nested enums qualify video and rate-app reports.
 */
package com.garrotor.droid.sideline.managers;

import android.app.Application;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;

/**
 * Receives the app's page views and other reports; implementations are named in config.properties.
 * ContentApiManager calls init once the content API exists, setHierarchy when the hierarchy
 * arrives, reset when it is cleared, and hands every report on.
 */
public interface PageviewHandler {

    /**
     * Tells reportVideoPlay whether the playback that started is the video itself or a preroll ad
     * shown before it.
     */
    enum VideoAction {
        VIDEO_START,
        PREROLL_AD_START
    }

    enum RateAppAction {
    }

    void init(Application app, Verve api);

    void reset();

    /**
     * onSwipe separates an article reached by swiping from one article to the next from an article
     * opened directly.
     */
    void reportPageview(DisplayBlock modeBlock, ContentItem contentItem, boolean onSwipe, DisplayBlock breaking,
            SettingsManager.CategoryLayoutMode categorylayout);

    void reportMediaView(DisplayBlock modeBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryContent,
            int imageDisplayed, boolean isRefresh);

    /**
     * videoPlayer names the player in use, and action says which kind of start is being reported.
     */
    void reportVideoPlay(String videoPlayer, DisplayBlock modeBlock, ContentItem contentItem, MediaItem mediaItem,
            boolean isStoryContent, int videoDisplayed, VideoAction action);

    void reportShare(DisplayBlock modeBlock, ContentItem contentItem, String shareLink);

    void reportMediaThumbsView(DisplayBlock modeBlock, ContentItem contentItem);

    void reportCustomPageview(String pageOrVisit, Integer modeId, Integer adId);

    void setHierarchy(DisplayBlock hierarchy);

    void reportStaticLink(DisplayBlock modeBlock, ContentItem contentItem, String href, DisplayBlock breaking);

    void reportComment(DisplayBlock modeBlock, ContentItem contentItem);

    void reportWeatherIconTapped();

    void reportLiveStreamingTapped();

    void reportSaveStory(DisplayBlock modeBlock, ContentItem item);

    void reportSaveVideo(DisplayBlock modeBlock, ContentItem item, int swipePosition);

    void reportSavePhoto(DisplayBlock modeBlock, ContentItem item, MediaItem media, int swipePosition);

    void reportTappingBreakingNewsBar(DisplayBlock modeBlock, ContentItem item);

    void reportTappingPushNotification();

    void reportRateApp(RateAppAction action);

    void reportSplashAdRequest();

    void reportInterstitialAdRequest(boolean isOnArticle);

    void reportMenuOpen();
}
