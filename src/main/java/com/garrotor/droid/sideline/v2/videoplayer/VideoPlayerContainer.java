package com.garrotor.droid.sideline.v2.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Layout that lets an optional handler see every touch first and swallow it.
 */
class VideoPlayerContainer extends RelativeLayout {

    /**
     * Return true to consume the touch, so the container's children never receive it.
     */
    interface VideoPlayerContainerClickHandler {
        public boolean dispatchTouchEvent(MotionEvent motionEvent);
    }

    private VideoPlayerContainerClickHandler clickHandler;

    public VideoPlayerContainer(final Context context) {
        super(context);
    }

    public VideoPlayerContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerContainer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null restores plain RelativeLayout touch dispatch.
     */
    public void setClickHandler(VideoPlayerContainerClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        //pass the event to explicit click handler to handle
        if((clickHandler == null) || (clickHandler.dispatchTouchEvent(ev) == false)){
            return super.dispatchTouchEvent(ev);
        }else{
            //if the clickHandler handled the touch event we assume that no one else should be bothered and we consume it
            return true;
        }
    }
}
