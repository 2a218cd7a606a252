/*
 * Shows one content item's photos and videos in a swipeable pager. It reads the block, the item,
 * the start position and the story flag from the Intent that createIntent builds. onVCreate wires
 * the pager, the page indicator and the save button. Every page change, and the first page at
 * creation, goes through onMediaShown, which moves the indicator, sets the caption, refreshes the
 * save label and reports a media view. A video is saved as its whole content item and a photo on
 * its own, so isSaved and toggleSaved both branch on isVideo and must stay in step.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.common.ViewPagerIndicatorView;
import com.garrotor.droid.sideline.data.ImageLoadListener;
import com.garrotor.droid.sideline.data.ImageLoader;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.videoplayer.VideoPlayerActivity;
import com.garrotor.droid.sideline.v2.videoplayer.VideoPlayerParams;

import java.util.List;

/**
 * The media gallery: an item's photos and videos in a pager, with a page indicator below. A
 * video opens the video player. The shown video (its item) or photo can be saved and unsaved.
 */
public class MixedMediaActivity extends VerveFragmentActivity {

    /**
     * createIntent writes these keys and onVCreate reads them back, so both sides must use the
     * same constants.
     */
    private static final String EXTRA_DISPLAY_BLOCK = "MixedMediaActivity.DisplayBlock";
    private static final String EXTRA_CONTENT_ITEM = "MixedMediaActivity.ContentItem";
    private static final String EXTRA_POSITION = "MixedMediaActivity.Position";
    private static final String EXTRA_STORY_MEDIA = "MixedMediaActivity.StoryMedia";

    private DisplayBlock displayBlock;
    private ContentItem contentItem;
    /**
     * The one list that the adapter, the indicator and the save toggle all index by pager
     * position.
     */
    private List<MediaItem> mediaItems;
    private boolean isStoryMedia;

    /**
     * The gallery of the item at position in a block's list.
     */
    public static Intent createIntent(DisplayBlock displayBlock, List<ContentItem> contentItems, int position, Context context) {
        // Here position picks the content item, not a media item. The gallery always opens on that
        // item's first media item with the story flag false, so position 2 shows
        // contentItems.get(2) from its media item 0.
        return createIntent(displayBlock, contentItems.get(position), 0, false, context);
    }

    /**
     * The gallery of one item, opened at its media item mediaPosition; isStoryMedia: opened from
     * the item's story.
     */
    public static Intent createIntent(DisplayBlock displayBlock, ContentItem contentItem, int mediaPosition, boolean isStoryMedia, Context context) {
        Intent intent = new Intent(context, MixedMediaActivity.class);
        intent.putExtra(EXTRA_DISPLAY_BLOCK, displayBlock);
        intent.putExtra(EXTRA_CONTENT_ITEM, contentItem);
        intent.putExtra(EXTRA_POSITION, mediaPosition);
        intent.putExtra(EXTRA_STORY_MEDIA, isStoryMedia);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        displayBlock = getIntent().getParcelableExtra(EXTRA_DISPLAY_BLOCK);
        contentItem = getIntent().getParcelableExtra(EXTRA_CONTENT_ITEM);
        isStoryMedia = getIntent().getBooleanExtra(EXTRA_STORY_MEDIA, false);
        // The Intent must carry a content item, since its media list is read right away.
        mediaItems = contentItem.getMediaItems();
        // Defaults to 0 when the extra is absent.
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        setContentView(R.layout.mixed_media_activity);
        ((TextView) findViewById(R.id.textLeft)).setText(contentItem.getTitle());
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, displayBlock);

        final ViewPagerIndicatorView indicator = (ViewPagerIndicatorView) findViewById(R.id.mediaIndicator);
        // The indicator gets the count and the start position, so it matches the pager before any
        // swipe.
        indicator.initialize(this, mediaItems.size(), getResources().getDisplayMetrics().widthPixels, position);
        final ViewPager pager = (ViewPager) findViewById(R.id.mediaPager);
        pager.setAdapter(new MediaPagerAdapter());
        // The listener is added after the start page is set, so it does not report that page. The
        // explicit call at the end of onVCreate reports it once.
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onMediaShown(indicator, position);
            }
        });
        findViewById(R.id.mediaSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager is read at click time, so the toggle applies to the page being shown.
                toggleSaved(pager.getCurrentItem());
            }
        });
        onMediaShown(indicator, position);
    }

    /** A video's item goes to Saved Videos, a photo to Saved Photos; each save is reported. */
    private void toggleSaved(int position) {
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        MediaItem media = mediaItems.get(position);
        // The new state is the inverse of the stored state, not of the button's label.
        boolean saved = !isSaved(media);
        if (isVideo(media)) {
            capi.setVideoSaved(contentItem, saved);
            // Only video saves record a last-change time.
            SettingsManager.getInstance().setSavedVideosLastChange(System.currentTimeMillis());
            if (saved) {
                // Reports go out only on saving, never on unsaving.
                capi.reportSaveVideo(displayBlock, contentItem, position);
            }
        } else {
            capi.setPhotoSaved(media, saved);
            if (saved) {
                capi.reportSavePhoto(displayBlock, contentItem, media, position);
            }
        }
        // The label is set from the new state rather than queried again.
        showSaved(saved);
    }

    private boolean isSaved(MediaItem media) {
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        // A video's saved state belongs to the content item, so every video of one item shows the
        // same state.
        return isVideo(media) ? capi.isVideoSaved(contentItem) : capi.isPhotoSaved(media);
    }

    /**
     * The label names the action on offer: "unsave" while saved, "save" otherwise.
     */
    private void showSaved(boolean saved) {
        ((TextView) findViewById(R.id.mediaSave)).setText(saved ? R.string.article_unsave : R.string.article_save);
    }

    private void onMediaShown(ViewPagerIndicatorView indicator, int position) {
        indicator.selectIndicator(position);
        MediaItem media = mediaItems.get(position);
        ((TextView) findViewById(R.id.mediaCaption)).setText(media.getCaption());
        showSaved(isSaved(media));
        // The view is reported each time a page becomes current, revisits included.
        VerveApplication.getInstance().getCAPI().reportMediaView(displayBlock, contentItem, media, isStoryMedia, position, false);
    }

    private static boolean isVideo(MediaItem media) {
        // A null type counts as a photo. For example, "video/mp4" is a video and "image/jpeg" is a
        // photo.
        return media.getMediaType() != null && media.getMediaType().startsWith("video/");
    }

    private class MediaPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the view is its own key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final MediaItem media = mediaItems.get(position);
            View page = LayoutInflater.from(MixedMediaActivity.this).inflate(R.layout.mixed_media_item, container, false);
            final ImageView image = (ImageView) page.findViewById(R.id.mediaImage);
            // A video page shows its thumbnail and a photo page shows the full image. A null URL
            // skips loading and leaves the image empty.
            String url = isVideo(media) ? media.getThumbnailUrl() : media.getUrl();
            if (url != null) {
                // The listener holds this page's ImageView. A failed load is only logged, and the
                // page stays without an image.
                ImageLoader.getInstance(MixedMediaActivity.this).load(url, -1, -1, new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(String url, Drawable drawable) {
                        image.setImageDrawable(drawable);
                    }

                    @Override
                    public void onImageLoadFailed(String url, Throwable t) {
                        Logger.logWarning("MixedMediaActivity - image not loaded: " + url, t);
                    }
                });
            }
            if (isVideo(media)) {
                View play = page.findViewById(R.id.mediaPlay);
                // Pages are inflated fresh for each position, so the play button is shown only on
                // video pages and never needs hiding again.
                play.setVisibility(View.VISIBLE);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The player gets the item's title and the media URL, plus the block,
                        // item, position and story flag it reports with.
                        startActivity(VideoPlayerActivity.createIntent(new VideoPlayerParams(contentItem.getTitle(), media.getUrl()),
                                MixedMediaActivity.this, displayBlock, contentItem, media, position, isStoryMedia));
                    }
                });
            }
            // The page must be added to the container here, and destroyItem removes the same view.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
