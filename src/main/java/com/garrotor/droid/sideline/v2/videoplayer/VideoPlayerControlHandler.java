/*
 * Drives a video control overlay with play/pause, a seek bar, time labels, and full-screen, close
 * and subtitle buttons, hiding it again after a timeout. Clicks go first to a VideoControlCallback
 * and then act directly on a PlayerControlHandlerInterface, which is supplied later through
 * setPlayerControl. Seek-bar drags report their start and end positions to a VideoSeekListener. A
 * weakly bound MessageHandler refreshes the seek bar and times about once per playback second
 * while the overlay is shown and playing. A separate HideRunnable hides the overlay once the
 * timeout passes. showControls chooses which controls a mode (inline, ad, mixed media, close only)
 * makes visible, and destroy stops the refresh loop and any pending hide.
 */
package com.garrotor.droid.sideline.v2.videoplayer;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrotor.droid.sideline.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerControlHandler {

    private static final int UPDATE_PROGRESS = 1;
    /**
     * Auto-hide delay in milliseconds (5000). Every show() restarts it from zero.
     */
    private static final int HIDE_TIMEOUT = 5 * 1000;

    /**
     * TYPE_JUST_CLOSE keeps the close view and hides the whole bottom bar.
     */
    enum ControlsType {
        TYPE_INLINED, /*Normal inlined video playback*/
        TYPE_AD_PLAYING, /*Ad is playing, no seek-bar, play-btn etc.*/
        TYPE_MIXED_MEDIA, /*No fullscreen, no close; subtitles only if available*/
        TYPE_JUST_CLOSE,
    }

    private VideoControlCallback videoControlCallback;

    /**
     * Called from the subtitle toggle's checked-state change, so programmatic changes through
     * setCCButtonOn reach it as well as taps.
     */
    interface OnCCButtonChangeListener
    {
        public void onCCOn();

        public void onCCOff();
    }

    /**
     * Positions and durations are milliseconds, and getBufferPercentage is expected in 0..100
     * because it is scaled by 10 onto the 1000-step seek bar. A negative current position is
     * treated as unknown when a drag starts.
     */
    interface PlayerControlHandlerInterface
    {

        public void start();

        public void pause();

        public int getDuration();

        public int getCurrentPosition();

        public void seekTo(int pos);

        public boolean isPlaying();

        public int getBufferPercentage();

    }

    /**
     * In each click listener the callback runs before the handler's own action. The seek-bar
     * listener is attached only if a callback was already set when initViews ran.
     */
    public interface VideoControlCallback
    {

        public void onTogglePlay();

        public void onCloseVideo();

        public void toggleFullScreen();


    }

    /*
     * ------------------
     * Data
     * ------------------
     */

    private View controlView; /*root of controls*/
    private View bottomControls, topControls;
    /**
     * Visible only in ad mode, where it holds the space of the hidden playback controls.
     */
    private View dummyView; /*layout param holder - view to take space, when controls are hidden.*/
    private ImageView toggleFullScreenButton,togglePlayButton;
    private SeekBar seekBar;
    private TextView timeCurrent,timeDuration;
    private View.OnClickListener subtitleClickListener;
    private ToggleButton subtitleButton;
    private View closeView, exoPlayerLabel;
    private PlayerControlHandlerInterface playerControl;
    /**
     * While false, show() does nothing, so neither the refresh loop nor the hide timer is started.
     */
    private boolean enabled= true;
    /**
     * Set only by setCCButtonVisibility with VISIBLE, and nothing here clears it. It decides
     * whether the inline and mixed-media layouts show the subtitle controls.
     */
    private boolean showSubtitles=false;

    /**
     * Tracked locally and flipped on each full-screen click only to choose the button icon.
     */
    private boolean isFullScreen=false;

    /**
     * One buffer shared by every stringForTime call; the Formatter below writes into it.
     */
    private StringBuilder timeFormat;

    private Formatter timeFormatter;

    /**
     * True from the start to the end of a drag. It makes updateProgress skip its work so the thumb
     * under the finger is not moved.
     */
    private boolean isSeekbarDragging;
    private Handler handler;

    private Handler hideHandler;

    private VideoSeekListener seekListener;

    /**
     * Millisecond target computed while dragging and applied to the player on release.
     */
    private long newSeekPosition;

    private OnCCButtonChangeListener subtitleChangeListener;

    private HideRunnable hideRunnable;

    /**
     * Holds the control handler only weakly, so refresh messages still queued do not keep the
     * control handler and its views alive.
     */
    private static class MessageHandler extends Handler
    {
        private final WeakReference<VideoPlayerControlHandler> playbackControlHandlerRef;

        private MessageHandler(VideoPlayerControlHandler playbackControlHandler)
        {
            //Do not use heavy classes as member fields, in this case this field is weak
            //there is also chance of memory leaks.
            playbackControlHandlerRef = new WeakReference<VideoPlayerControlHandler>(playbackControlHandler);
        }

        private VideoPlayerControlHandler getControlHandler()
        {
            if(playbackControlHandlerRef != null && playbackControlHandlerRef.get() != null)
                return playbackControlHandlerRef.get();
            return null;
        }

        @Override
        public void handleMessage(final Message msg)
        {
            VideoPlayerControlHandler controlHandler = getControlHandler();
            // A message left queued for a collected control handler is dropped.
            if (controlHandler == null)
                return;

            switch (msg.what)
            {
                case UPDATE_PROGRESS:
                    int pos = controlHandler.updateProgress();
                    if (!controlHandler.isSeekbarDragging() && controlHandler.isShowing() && controlHandler.isPlaying())
                    {
                        // Aligns the next refresh to the next whole second of playback. For
                        // example, pos 2350 gives a delay of 650, so the next tick lands near
                        // 3000. The loop stops when dragging, hidden or paused, and show()
                        // restarts it.
                        sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), 1000 - (pos % 1000));
                    }
                    break;

            }
        }
    }

    /*
     * ------------------
     * Constructor
     * ------------------
     */

    public VideoPlayerControlHandler(View parentView, VideoSeekListener videoSeekListener,VideoControlCallback videoControlCallback, boolean isNativePlayer)
    {

        this.seekListener=videoSeekListener;
        // Must run before the label check below, because initViews is what looks up
        // exoPlayerLabel.
        initialize(parentView, videoControlCallback);

        handler = new MessageHandler(this);
        if(isNativePlayer == false) {
            exoPlayerLabel.setVisibility(View.VISIBLE);
        }
    }


    /*
     * ------------------
     * Initialize
     * ------------------
     */

    public void setSubtitleChangeListener(OnCCButtonChangeListener subtitleChangeListener)
    {
        this.subtitleChangeListener = subtitleChangeListener;
    }

    public void setSubtitleClickListener(View.OnClickListener clickListener)
    {
        this.subtitleClickListener = clickListener;
    }


    /**
     * Until this is set, the buttons only notify the callback, and updateProgress returns 0
     * without touching the seek bar.
     */
    public void setPlayerControl(PlayerControlHandlerInterface playerControl)
    {
        this.playerControl = playerControl;
    }

    private void initialize(View parentView, VideoControlCallback videoControlCallback)
    {
        this.videoControlCallback = videoControlCallback;
        this.controlView=parentView;
        // The overlay starts hidden and appears only through show().
        controlView.setVisibility(View.GONE);
        initViews();

        timeFormat= new StringBuilder();
        timeFormatter = new Formatter(timeFormat, Locale.getDefault());

    }



    /**
     * Looks up every control under the root view and wires its listener. Nothing that shows or
     * lays out controls can run before this, because those methods dereference the views found
     * here.
     */
    public void initViews()
    {
        closeView =controlView.findViewById(R.id.close_video);
        closeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VideoControlCallback cb = getVideoControlCallback();
                if(cb != null){
                    cb.onCloseVideo();
                }
            }
        });
        seekBar = (SeekBar) controlView.findViewById(R.id.seekBar);
        // With a maximum of 1000, progress is measured in thousandths of the duration.
        seekBar.setMax(1000);

        VideoControlCallback cb = getVideoControlCallback();
        if(cb != null){
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && playerControl != null)
                    {
                        // No auto-hide while the thumb is dragged.
                        show(isSeekbarDragging ? 0 : HIDE_TIMEOUT);
                        long duration = playerControl.getDuration();
                        // The product is computed in long arithmetic. For example, progress 250
                        // with a 200000 ms duration gives a target of 50000 ms.
                        newSeekPosition = (progress * duration) / 1000L;
                        if (timeCurrent != null)
                            timeCurrent.setText(stringForTime((int) newSeekPosition));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    show(0); // show until hide is called
                    isSeekbarDragging = true;
                    // Stops the periodic refresh so it cannot move the thumb during the drag.
                    handler.removeMessages(UPDATE_PROGRESS);
                    if (seekListener != null && playerControl != null)
                    {
                        int position = playerControl.getCurrentPosition();
                        // Only a known, non-negative position is reported as the seek start.
                        if (position > -1)
                            seekListener.onSeekStart(position);
                    }

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // The flag must be cleared first, or updateProgress would return early and the
                    // loop would not redraw.
                    isSeekbarDragging = false;
                    updateProgress();
                    show();
                    // Restarts the refresh loop that was stopped when the drag began.
                    handler.sendEmptyMessage(UPDATE_PROGRESS);
                    if (playerControl != null)
                    {
                        playerControl.seekTo((int) newSeekPosition);
                    }
                    if (seekListener != null)
                    {
                        seekListener.onSeekEnd((int) newSeekPosition);
                    }
                }
            });
        }

        togglePlayButton = (ImageView) controlView.findViewById(R.id.controlButton);
        togglePlayButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // The callback is notified, then the player is toggled directly when set, then
                // show() refreshes the play/pause icon and restarts the hide timer.
                VideoControlCallback cb = getVideoControlCallback();
                if(cb != null){
                    cb.onTogglePlay();
                }

                if(playerControl!= null)
                {
                    if (playerControl.isPlaying())
                        playerControl.pause();
                    else
                        playerControl.start();
                }
                show();
            }

        });

        toggleFullScreenButton = (ImageView) controlView.findViewById(R.id.toggleFullScreenButton);
        toggleFullScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VideoControlCallback cb = getVideoControlCallback();
                if(cb != null){
                    cb.toggleFullScreen();
                }

                // Flipped after the callback, then used to show the shrink icon in full screen and
                // the expand icon otherwise.
                isFullScreen = !isFullScreen;

                if (isFullScreen)
                {
                    toggleFullScreenButton.setImageResource(R.drawable.video_shrink);
                }
                else
                {
                    toggleFullScreenButton.setImageResource(R.drawable.video_expand);
                }
                show();

            }
        });

        subtitleButton = (ToggleButton) controlView.findViewById(R.id.toggleSubtitleButton);
        subtitleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(subtitleChangeListener!=null)
                {
                    if (isChecked)
                        subtitleChangeListener.onCCOn();
                    else
                        subtitleChangeListener.onCCOff();
                }
                show();
            }
        });

        // Runs in addition to the checked-change listener above, so one tap can notify both
        // listeners.
        subtitleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if(subtitleClickListener!=null)
                    subtitleClickListener.onClick(v);
            }
        });

        exoPlayerLabel = controlView.findViewById(R.id.exoPlayerLabel);

        topControls = controlView.findViewById(R.id.topControls);

        bottomControls = controlView.findViewById(R.id.bottomControls);
        timeCurrent =(TextView) controlView.findViewById(R.id.time_current);
        timeDuration =(TextView) controlView.findViewById(R.id.time_duration);
        dummyView = controlView.findViewById(R.id.dummyView);

        // Must come last, because the inline layout sets the visibility of the views found above.
        showControls(ControlsType.TYPE_INLINED);
    }

    private VideoControlCallback getVideoControlCallback() {
        return videoControlCallback;
    }

    public void destroy()
    {

        // Stops the progress loop and cancels a pending hide, and the seek bar stops calling back
        // into this object.
        handler.removeMessages(UPDATE_PROGRESS);
        handler= null;
        clearHideHandlers();
        if (seekBar != null)
            seekBar.setOnSeekBarChangeListener(null);
    }

    /*
     * ----------------------------------
     * String Representation of Time*
     * ----------------------------------
     */

    private String stringForTime(int timeMs)
    {
        // Example: 3725000 ms is 3725 s, shown as 1:02:05. 65000 ms is shown as 01:05, and
        // anything under an hour leaves out the hour field.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Clears the shared buffer first, since the Formatter appends to it and would otherwise
        // keep earlier text.
        timeFormat.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /*
     * ----------------------------------
     * Progress Refresh*
     * ----------------------------------
     */

    private int updateProgress()
    {
        // Returns 0 in these cases. The message handler does not reschedule then, because it also
        // checks dragging and playing.
        if (isSeekbarDragging || playerControl == null)
        {
            return 0;
        }
        int pos = playerControl.getCurrentPosition();
        int dur = playerControl.getDuration();


        // Seeking is disabled while the reported duration is zero or negative.
        seekBar.setEnabled((dur > 0));

        if (seekBar != null)
        {
            // use long to avoid overflow
            if (dur > 0)
            {
                // Multiplying by 1000 in int would overflow once pos passes 2147483 ms, about 35.8
                // minutes. Example: pos 90000 with dur 180000 gives progress 500.
                long scaledPosition = 1000L * pos;
                int progress = (int) (scaledPosition / dur);
                seekBar.setProgress(progress);
            }
            int percent = playerControl.getBufferPercentage();
            // Scales the 0..100 buffer percentage onto the 0..1000 secondary progress.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (timeDuration != null)
            timeDuration.setText(stringForTime(dur));

        if (timeCurrent != null)
            timeCurrent.setText(stringForTime(pos));

           // The current position is returned so the message handler can align its next tick.
           return pos;
    }

    /**
     * Refreshes the icon and times without showing the overlay or starting any timer.
     */
    public void update()
    {
        updatePlayPauseButton();
        updateProgress();
    }

    /**
     * Each mode sets only the views it lists, and every other view keeps its previous visibility.
     * For example, ad mode leaves the full-screen button and bottom bar as they were, and
     * close-only mode touches just two views.
     */
    public void showControls(ControlsType type) {

        switch (type) {
            case TYPE_INLINED:
                showInlinedControls();
                break;

            case TYPE_AD_PLAYING:
                showAdPlayingControls();
                break;

            case TYPE_MIXED_MEDIA:
                showMixedMediaControls();
                break;
            case TYPE_JUST_CLOSE:
                showJustClose();
                break;
            default:
        }
    }

    private void showInlinedControls() {
        closeView.setVisibility(View.VISIBLE);
        togglePlayButton.setVisibility(View.VISIBLE);
        toggleFullScreenButton.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        // The subtitle button appears only after setCCButtonVisibility(VISIBLE) has set
        // showSubtitles.
        subtitleButton.setVisibility(showSubtitles ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(View.VISIBLE);
        timeCurrent.setVisibility(View.VISIBLE);
        timeDuration.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.GONE);
    }

    private void showAdPlayingControls() {
        closeView.setVisibility(View.VISIBLE);
        togglePlayButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        subtitleButton.setVisibility(View.GONE);
        timeCurrent.setVisibility(View.GONE);
        timeDuration.setVisibility(View.GONE);
        dummyView.setVisibility(View.VISIBLE);
    }

    private void showMixedMediaControls() {
        closeView.setVisibility(View.GONE);
        togglePlayButton.setVisibility(View.VISIBLE);
        toggleFullScreenButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.VISIBLE);
        subtitleButton.setVisibility(showSubtitles ? View.VISIBLE : View.GONE);
        // The top bar holds the subtitle controls, so in this mode it appears only when subtitles
        // are available.
        topControls.setVisibility(showSubtitles ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(View.VISIBLE);
        timeCurrent.setVisibility(View.VISIBLE);
        timeDuration.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.GONE);
    }

    private void showJustClose() {
        closeView.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.GONE);
    }

    private void updatePlayPauseButton()
    {
        if (playerControl != null)
        {
            togglePlayButton.setImageResource(playerControl.isPlaying() ? R.drawable.video_pause : R.drawable.video_play);
        }
    }

    /**
     * Disabling hides the overlay and blocks show(). Enabling again does not show it by itself.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if (!enabled)
            hide();
    }

    /*
     * ----------------
     * Public Functions
     * ----------------
     */

    public boolean isShowing()
    {
        // Based only on the root's visibility; the refresh loop stops at its next tick once this
        // is false.
        return controlView.getVisibility() == View.VISIBLE;
    }

    public boolean isPlaying()
    {
        return playerControl!=null && playerControl.isPlaying();
    }

    public boolean isSeekbarDragging() {
		return isSeekbarDragging;
	}

	/**
	 * Any visibility value is applied to the button. Only VISIBLE also sets the subtitle flag,
	 * centers the player label and shows the top bar, and hiding the button does not undo any of
	 * these.
	 */
	public void setCCButtonVisibility(int vis)
    {
        subtitleButton.setVisibility(vis);
        if (vis == View.VISIBLE)
        {
            showSubtitles = true;
            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) exoPlayerLabel.getLayoutParams();
            labelParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

            exoPlayerLabel.setLayoutParams(labelParams);
            topControls.setVisibility(View.VISIBLE);
        }
    }

    ToggleButton getSubtitleButton(){
        return subtitleButton;
    }

    public void setCCButtonOn(boolean on)
    {
        // Fires the checked-change listener if the state actually changes.
        subtitleButton.setChecked(on);
    }

    public void show()
    {
        show(HIDE_TIMEOUT);
    }

    /**
     * msec 0 or below keeps the controls up with no auto-hide timer, and clears a pending one.
     */
    private void show(int msec)
    {
        if (!enabled)
            return;
        updateProgress();
        updatePlayPauseButton();
        controlView.setVisibility(View.VISIBLE);

        // cause the progress bar to be updated even if mIsDragging
        // is true. This happens, for example, if we're paused with the
        // progress bar showing the user hit play.
        handler.sendEmptyMessage(UPDATE_PROGRESS);

        Message msg = handler.obtainMessage();
        if (msec > 0)
        {
            // Restarts the hide countdown on each call, so any interaction keeps the overlay up
            // another five seconds.
            startHideTimeout(msec);
            handler.sendMessageDelayed(msg, msec);
        }
        else clearHideHandlers();
    }

    public void hide()
    {
        // Changes only visibility and leaves a pending hide timer in place. The progress loop
        // notices at its next tick and stops rescheduling.
        controlView.setVisibility(View.GONE);
    }

    /*
     * ----------------
     * Hiding Timeout
     * ----------------
     */

    private void startHideTimeout(int msec)
    {
        // Cancels any earlier timer first, so at most one hide is pending.
        clearHideHandlers();
        // A new Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        hideHandler = new Handler();
        hideRunnable = new HideRunnable();
        hideHandler.postDelayed(hideRunnable, msec);
    }

    private void clearHideHandlers()
    {
        if(hideRunnable!= null)
            hideRunnable.cancel();
        if (hideHandler != null && hideRunnable!= null)
            hideHandler.removeCallbacks(hideRunnable);
        hideRunnable= null;
        hideHandler = null;
    }

    private class HideRunnable implements Runnable {

        /**
         * The flag is volatile so a cancel is seen by the run() call.
         */
        private volatile boolean running = true;
        @Override
        public void run()
        {
            if(running){
                hide();
            }
        }

        public void cancel(){
            running=false;
        }
    }
}
