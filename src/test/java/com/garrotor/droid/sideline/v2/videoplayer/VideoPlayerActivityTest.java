/*
 * Tests VideoPlayerActivity, VideoPlayerView and VideoPlayerControlHandler with Robolectric's
 * ShadowVideoView. The areas covered are play, pause and seek, completion and replay, a second
 * player after an error and a dialog after a repeated error, recreation, rotation, and a control
 * handler that has been collected. setUp clears the static Recording.PLAYS, loads Recording as the
 * page view handler, starts the content stub and builds the activity for an mp4 served by the
 * stub. The player view appears only after an asynchronous lookup, so tests wait for it with
 * awaitPlayer.
 */
package com.garrotor.droid.sideline.v2.videoplayer;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.capi.ContentServer;
import com.garrotor.droid.sideline.ConfigurationTest.Recording;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.stubs.Screens;
import com.garrotor.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private StubServer stub;
    private String url;
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;

    @Before
    public void openPlayer() throws Exception {
        // PLAYS is static, so it is cleared to keep starts recorded by earlier tests out of the
        // checks.
        Recording.PLAYS.clear();
        VerveApplication.getInstance().getConfiguration().loadPageviewHandler(Recording.class.getName());
        stub = ContentServer.start();
        url = stub.base() + "/capi/media/a10401.mp4";
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, VideoPlayerActivity.createIntent(
                new VideoPlayerParams("Storm", url), VerveApplication.getInstance(), null, null, null, 1, false)).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        stub.stop();
    }

    /** The player fragment comes after the limited-ad-tracking lookup; returns its video view. */
    private VideoPlayerView awaitPlayer(VideoPlayerView previous) throws Exception {
        // Passing the previous view makes the wait end only on a replacement view; null accepts
        // the first one found.
        Screens.waitFor("the player", () -> activity.findViewById(R.id.video_view) != null
                && activity.findViewById(R.id.video_view) != previous);
        return (VideoPlayerView) activity.findViewById(R.id.video_view);
    }

    @Test
    public void playsPausesSeeksCompletesAndReportsTheStart() throws Exception {
        VideoPlayerView view = awaitPlayer(null);
        ShadowVideoView video = shadowOf(view);
        assertEquals(url, video.getVideoPath());
        assertEquals(Arrays.asList("VIDEO_START " + url), Recording.PLAYS);

        // Sets a duration of 200000 ms, which scales the seek bar below.
        video.setDuration(200000);
        // Firing onPrepared starts playback; the control button then toggles between pause and
        // play.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(activity.isVideoPlaying());
        activity.findViewById(R.id.controlButton).performClick();
        assertFalse(activity.isVideoPlaying());
        activity.findViewById(R.id.controlButton).performClick();
        assertTrue(activity.isVideoPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Progress 250 maps to 50000 ms, which is 250 of a bar range of 1000 applied to the 200000
        // ms duration, as the check after release confirms.
        drag.onProgressChanged(seekBar, 250, true);
        // Six seconds of main-looper time pass while the touch is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("no auto-hide mid-drag", View.VISIBLE, activity.findViewById(R.id.video_controls).getVisibility());
        drag.onStopTrackingTouch(seekBar);
        assertEquals(50000f, activity.getVideoCurrentPosition(), 0);

        // The callback is added after playback began, so only later events are recorded.
        List<String> events = events(view);
        video.getOnCompletionListener().onCompletion(null);
        // A start after completion reports "play" and puts the position back at 0.
        view.start();
        assertEquals(Arrays.asList("completed", "play"), events);
        assertEquals(0, view.getCurrentPosition()); // a start after the end rewinds
    }

    /** The player's callbacks, as they come. */
    private static List<String> events(VideoPlayerView view) {
        final List<String> events = new ArrayList<>();
        view.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override public void onPlay() { events.add("play"); }
            @Override public void onPause() { events.add("pause"); }
            @Override public void onResume() { events.add("resume"); }
            @Override public void onCompleted() { events.add("completed"); }
            @Override public void onError() { events.add("error"); }
        });
        return events;
    }

    @Test
    public void aVideoEndingWithNoCompletionListenerReportsItAndPlaysAgain() {
        // A bare view with no activity listeners, to check that completion and replay work on the
        // view alone.
        VideoPlayerView view = new VideoPlayerView(activity);
        List<String> events = events(view);
        view.start();
        view.onCompletion(null);
        view.start();
        assertEquals(Arrays.asList("play", "completed", "play"), events);
    }

    @Test
    public void aProgressTickLeftForACollectedControlHandlerIsDropped() throws Exception {
        // Inflated on its own, not attached to the activity, so nothing but the locals below
        // refers to the player and controls.
        View root = LayoutInflater.from(activity).inflate(R.layout.video_player_fragment, null);
        VideoPlayerView player = (VideoPlayerView) root.findViewById(R.id.video_view);
        player.start();
        player.seekTo(300); // the progress ticks 700 ms past each whole second
        VideoPlayerControlHandler controls = new VideoPlayerControlHandler(root.findViewById(R.id.video_controls), null, null, true);
        controls.setPlayerControl(player);
        controls.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // hidden, one tick still queued
        // A weak reference lets the test see whether the control handler can be collected while
        // its tick is still queued.
        WeakReference<VideoPlayerControlHandler> ref = new WeakReference<>(controls);
        // Drops every strong local reference, so only the queued tick could keep the controls
        // alive.
        root = player = null;
        controls = null;
        // Makes up to 50 collection attempts, 10 ms apart, stopping as soon as the handler is
        // gone.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(ref.get());
        // Running the leftover tick after the handler is gone must not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aFailingPlayerFallsBackOnceThenOffersOtherApps() throws Exception {
        VideoPlayerView first = awaitPlayer(null);
        // The first error gives no dialog; a fallback player with the same video path replaces the
        // view.
        shadowOf(first).getOnErrorListener().onError(null, 1, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        VideoPlayerView fallback = awaitPlayer(first);
        assertNotSame(first, fallback);
        assertEquals(url, shadowOf(fallback).getVideoPath());

        // A second error on the fallback shows the dialog.
        shadowOf(fallback).getOnErrorListener().onError(null, 1, 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void afterRecreationTheRestoredPlayerStillFallsBack() throws Exception {
        awaitPlayer(null);
        // Recreation builds a new activity, so its player is found again from scratch.
        activity = controller.recreate().get();
        VideoPlayerView restored = awaitPlayer(null);
        assertEquals(url, shadowOf(restored).getVideoPath());
        shadowOf(restored).getOnErrorListener().onError(null, 1, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The restored player still gets one fallback: an error leads to a different view, with no
        // dialog.
        assertNotSame(restored, awaitPlayer(restored));
    }

    @Test
    public void recreatedBeforeTheAdTrackingAnswerThePlayerStillComes() throws Exception {
        List<Runnable> lookups = new ArrayList<>();
        // Async tasks are queued instead of run, so the ad-tracking lookup cannot finish before
        // the recreation.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, VideoPlayerActivity.createIntent(
                new VideoPlayerParams("Storm", url), VerveApplication.getInstance(), null, null, null, 1, false)).setup();
        activity = controller.recreate().get();
        // The executor is restored before the queued lookups run.
        ShadowPausedAsyncTask.reset();
        lookups.forEach(Runnable::run); // the answers reach the destroyed screen and the new one
        assertEquals(url, shadowOf(awaitPlayer(null)).getVideoPath());
    }

    @Test
    public void rotatedAtTwoMinutesTheVideoGoesOnFromThereWithoutASecondStart() throws Exception {
        VideoPlayerView view = awaitPlayer(null);
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        // Seeks to 120000 ms, two minutes in.
        view.seekTo(120000);
        // A landscape qualifier makes configurationChange deliver a real change of configuration.
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.configurationChange().get();
        VideoPlayerView restored = awaitPlayer(view);
        shadowOf(restored).getOnPreparedListener().onPrepared(null);
        assertTrue(activity.isVideoPlaying());
        assertEquals(120000f, activity.getVideoCurrentPosition(), 0);
        // Still a single VIDEO_START: the restored player goes on from two minutes and does not
        // report a second start.
        assertEquals(Arrays.asList("VIDEO_START " + url), Recording.PLAYS);
    }
}
