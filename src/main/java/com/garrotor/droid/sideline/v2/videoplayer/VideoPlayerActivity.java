/*
 * Hosts a full-screen video player fragment and answers playback queries and video-play reports
 * for the reporting base class. createIntent packs the player params and the reporting context
 * into extras, and onVCreate reads them back. On recreation onVCreate then overwrites them with
 * the copies saved by onSaveInstanceState. The fragment is built only after the
 * limited-ad-tracking lookup answers, and onNativePlayerFallback swaps it for a new one with the
 * same params and flag. Until a fragment exists, the playback getters return false, zero or an
 * empty point.
 */
package com.garrotor.droid.sideline.v2.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.PageviewHandler;
import com.garrotor.droid.sideline.v2.GetLimitedAdTrackingTask;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveFragmentActivity;
import com.garrotor.droid.sideline.v2.VideoPlayerReportingActivity;

public class VideoPlayerActivity extends VideoPlayerReportingActivity implements VideoPlayerFragment.NativePlayerFallback{
    private static final String INTENT_VIDEO_PARAMS = "video_params";
    private static final String IS_FALLBACK = "VideoPlayerActivity.isFallback";
    private static final String EXTRA_DISPLAY_BLOCK ="display_block";
	private static final String EXTRA_CONTENT_ITEM = "content_item";
	private static final String EXTRA_MEDIA_ITEM = "media_item";
	private static final String EXTRA_SWIPE_POS = "swipe_pos";
	private static final String EXTRA_IS_STORY_MEDIA = "is_story_media";
    private VideoPlayerFragment fragment;
    private boolean isFallback;
	private DisplayBlock displayBlock = null;
	private ContentItem contentItem = null;
	private MediaItem  mediaItem = null;
	private int  swipePosition = 1;
	private boolean isStoryMedia = false;
    private VideoPlayerParams params;

    /**
     * The display block, content item and media item are only carried through to reportVideoPlay.
     * swipePosition and isStoryMedia fall back to 1 and false when read, matching the field
     * defaults.
     */
    public static Intent createIntent(VideoPlayerParams params, Context context, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int swipePosition, boolean isStoryMedia){
        Intent intent = new Intent( context, VideoPlayerActivity.class );
        intent.putExtra( INTENT_VIDEO_PARAMS, params );
        // The transition setting is stored as the enum constant's name string, not as the enum
        // itself.
        intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
        intent.putExtra(EXTRA_DISPLAY_BLOCK, displayBlock);
        intent.putExtra(EXTRA_CONTENT_ITEM, contentItem);
        intent.putExtra(EXTRA_MEDIA_ITEM, mediaItem);
        intent.putExtra(EXTRA_SWIPE_POS, swipePosition);
        intent.putExtra(EXTRA_IS_STORY_MEDIA, isStoryMedia);
        return intent;
    }

    @Override
    protected void onVCreate( Bundle savedInstanceState ){
        super.onVCreate( savedInstanceState );
        setContentView(R.layout.video_player_activity);

        Intent intent = getIntent();
        if(intent != null) {
            // Params are required: without them onVCreate throws, because every getter and both
            // fragment builders dereference them.
            params = intent.getParcelableExtra(INTENT_VIDEO_PARAMS);
            if(params==null) {
                throw new IllegalStateException("Params are not set.");
            }

            displayBlock = intent.getParcelableExtra(EXTRA_DISPLAY_BLOCK);
            contentItem = intent.getParcelableExtra(EXTRA_CONTENT_ITEM);
            mediaItem = intent.getParcelableExtra(EXTRA_MEDIA_ITEM);
            swipePosition = intent.getIntExtra(EXTRA_SWIPE_POS, 1);
            isStoryMedia = intent.getBooleanExtra(EXTRA_IS_STORY_MEDIA, false);
        }

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The fragment is added on first creation, and after a recreation that came before the
        // lookup's result; otherwise the fragment manager restores it and it is looked up below.
        if(savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.video_player_placeholder) == null){
            // The fragment exists only once the limited-ad-tracking result arrives. Until then the
            // getters below return false, 0 or a 0x0 point. A result after the state is saved is
            // still added; one reaching a destroyed activity is dropped.
            handleLimitedAdTracking(new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
                @Override
                public void onSuccess(boolean isLimitedAdTrackingEnabled) {
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    fragment = VideoPlayerFragment.getFragment(params,  false, false, isLimitedAdTrackingEnabled);
                    fragment.setNativePlayerFallback( VideoPlayerActivity.this );

                    FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.video_player_placeholder, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            });

        }

        // On recreation the saved-state values replace the ones just read from the intent, so the
        // saved copies win. A fragment restored by the fragment manager needs its fallback
        // listener set again, since the listener is not carried over.
        if(savedInstanceState != null){
            fragment = (VideoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.video_player_placeholder);
            if (fragment != null) {
                fragment.setNativePlayerFallback(this);
            }
            isFallback = savedInstanceState.getBoolean(IS_FALLBACK);

            displayBlock = savedInstanceState.getParcelable(EXTRA_DISPLAY_BLOCK);
            contentItem = savedInstanceState.getParcelable(EXTRA_CONTENT_ITEM);
            mediaItem = savedInstanceState.getParcelable(EXTRA_MEDIA_ITEM);
            swipePosition = savedInstanceState.getInt(EXTRA_SWIPE_POS, 1);
            isStoryMedia = savedInstanceState.getBoolean(EXTRA_IS_STORY_MEDIA, false);

            // The lookup callback above reads the params field only when it runs. If it runs after
            // this line, it builds the fragment from these restored params.
            params = savedInstanceState.getParcelable(INTENT_VIDEO_PARAMS);
        }

    }

    @Override
    public void onNativePlayerFallback(VerveFragmentActivity activity) {
        // No swap once the activity is finishing, so no fragment transaction is started on an
        // activity that is going away.
        if(isFinishing() == false) {
            // The flag is read from the old fragment before removal, so the replacement keeps the
            // same ad-tracking setting without a second lookup.
            boolean limitedAdTracking = fragment.isLimitedAdTracking();
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            supportFragmentManager.beginTransaction().remove(fragment).commit();
            // Running the removal immediately means the placeholder never holds the old and new
            // fragments at the same time.
            supportFragmentManager.executePendingTransactions();

            // Built like the first fragment except that the third argument is true here instead of
            // false.
            fragment = VideoPlayerFragment.getFragment(params, false, true, limitedAdTracking);
            supportFragmentManager.beginTransaction().add(R.id.video_player_placeholder, fragment).commit();
            supportFragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each value is saved under the same key used for its intent extra, and onVCreate reads
        // them back with those keys after recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_FALLBACK, isFallback);
        outState.putParcelable(EXTRA_DISPLAY_BLOCK, displayBlock);
        outState.putParcelable(EXTRA_CONTENT_ITEM, contentItem);
        outState.putParcelable(EXTRA_MEDIA_ITEM, mediaItem);
        outState.putInt(EXTRA_SWIPE_POS, swipePosition);
        outState.putBoolean(EXTRA_IS_STORY_MEDIA, isStoryMedia);

        outState.putParcelable(INTENT_VIDEO_PARAMS, params);
    }



    @Override
    public String getVideoUrl() {
        return params.getVideoUrl();
    }

    @Override
    public String getVideoTitle() {
        return params.getTitle();
    }

    @Override
    public boolean isLiveStream() {
        return params.isLiveStream();
    }

    /**
     * These getters can be called before the asynchronous lookup has added the fragment, so each
     * one falls back to a neutral value.
     */
    @Override
    public boolean isVideoPlaying() {
        return fragment != null ? fragment.isVideoPlaying() : false;
    }

    @Override
    public float getVideoCurrentPosition() {
        return fragment != null ? fragment.getVideoCurrentPosition() : 0;
    }

    @Override
    public float getVideoDration() {
        return fragment != null ? fragment.getVideoDuration() : 0;
    }

    @Override
    public Point getVideoSize() {
        // A new zero point is made on each call, so callers can change the returned object without
        // side effects.
        return  (fragment != null ? fragment.getVideoSize() : new Point(0, 0));
    }

    @Override
    public Point getVideoViewSize() {
        return  (fragment != null ? fragment.getVideoViewSize() : new Point(0, 0));
    }

	@Override
	protected void reportVideoPlay(final PageviewHandler.VideoAction action) {
		// Uses the current params URL together with the context that came from the intent or the
		// restored state.
		VerveApplication.getInstance().getCAPI().reportVideoPlay(
			params.getVideoUrl(),
			displayBlock,
			contentItem,
			mediaItem,
			isStoryMedia,
			swipePosition,
			action);
	}
}
