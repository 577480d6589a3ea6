/*
 * Horizontal scroll view that tells a ScrollCallback when a finger goes down, each time the
 * position changes during a gesture, and when scrolling has stopped. A touch-down sets settling,
 * and scroll changes while settling start or reset a background ScrollSettleTimer. That timer
 * posts settleCallback back to the UI thread once 100 ms pass with no change. Lifting the finger
 * ends the gesture at once if no timer is running, and end reports made after the finger is up
 * clamp the position to limit. The playing flag mutes all of this tracking.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ExtendedScrollView extends HorizontalScrollView
{
	/**
	 * While true, scroll changes are neither reported nor timed.
	 */
	public volatile boolean playing = false;

    public interface ScrollCallback
    {
    	void onTouchDown();
        void onScrollStopped(int amount, boolean usingTouch);
        void onScrolled(int amount);
    }

    public ScrollCallback callback;
    /**
     * Largest x position kept by an end report made after the finger has lifted; anything past it
     * is scrolled back to it.
     */
    public int limit;
    public Thread timerThread;
    public Object lock = new Object();

    public boolean touchDown = false;
    public boolean scrolled = false;
    /**
     * Only while this is set do scroll changes count, including fling motion after a lift while a
     * timer is still running.
     */
    public boolean settling = false;
    public boolean interceptDisabled = false;
    /**
     * Set after intercept has already handled an event, so the same event passed on to
     * onTouchEvent is not handled twice.
     */
    public boolean ignoreTouch = false;
    public ScrollEndCallback settleCallback;
    public ScrollSettleTimer settleTimer;


    public ExtendedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Runs on the UI thread, posted by the timer or called from ACTION_UP. The lock keeps end
        // reports from overlapping, and clamping to limit happens only after the finger has lifted.
        settleCallback = new ScrollEndCallback()
        {
            @Override
            public void onScrollEnded(boolean usingTouch)
            {
                synchronized (lock)
                {
                    if (!usingTouch)
                    {
                        if (getScrollX() > limit)
                        {
                            scrollTo(limit, 0);
                        }
                    }
                    callback.onScrollStopped(getScrollX(), usingTouch);
                    // Clearing timerThread lets the next scroll change start a fresh timer. With the
                    // finger still down, scrolled stays set, so the lift still clamps and reports.
                    timerThread = null;
                    if (!usingTouch)
                    {
                        scrolled = false;
                    }
                }
            }
        };
        // 100 ms without a scroll change counts as stopped.
        settleTimer = new ScrollSettleTimer(100, settleCallback);

        Log.d("ExtendedScrollView", "issse:"+isSmoothScrollingEnabled());
    }

    public int getLimit()
    {
        return limit;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
		if (interceptDisabled)
        {
            return false;
        }

        // Intercept handles each event itself first, because onTouchEvent may never see it if a
        // child consumes it.
        ignoreTouch = false;

        onTouchEvent(ev);

        ignoreTouch = true;

        if (scrolled)
		{
			// The taken event does not reach onTouchEvent again, so the next one must not be skipped.
			ignoreTouch = false;
			return true;
		}
		else
		{
			return false;
		}
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (playing)
        {
        	return;
        }

        if (!settling)
        {
        	return;
        }

        scrolled = true;
        callback.onScrolled(getScrollX());
        // A running timer only gets its quiet period restarted; otherwise a new thread starts
        // counting.
        if (timerThread != null)
        {
            settleTimer.resetTime();
        }
        else
        {
            timerThread = new Thread(settleTimer, "COuntDown Listerner");
            timerThread.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (ignoreTouch)
        {
            ignoreTouch = false;
            return true;
        }

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_UP:
                touchDown = false;
                if (scrolled)
                {
                    // While a timer is still counting, settling stays on, so fling movement keeps
                    // resetting it and the timer makes the end report instead.
                    if (timerThread == null)
                    {
                        // With no timer running the scroll is already over, so it is ended,
                        // clamped and reported right away.
                        settling = false;
                        settleCallback.onScrollEnded(false);
                    }
                }
                else
                {
                    // A tap without movement ends tracking with no report.
                    settling = false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                Log.d("ExtendedScrollView", "ACTION_DOWN");
                scrolled = false;
                touchDown = true;
                settling = true;
				callback.onTouchDown();
				break;
        }

        return super.onTouchEvent(ev);
    }

    public void setCallback(ScrollCallback callback)
    {
        this.callback = callback;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
        Log.d("ExtendedScrollView", "Limit:"+ this.limit);
    }
    
    
    public void setPlaying(boolean playing)
    {
    	this.playing = playing;
    }

    public interface ScrollEndCallback
    {
        void onScrollEnded(boolean usingTouch);
    }

    public class ScrollSettleTimer implements Runnable
    {
        private long waitTime;
        public long lastTime = 0;
        public Object waitLock = new Object();
        public ScrollEndCallback endCallback;

        public ScrollSettleTimer(long waitTime, ScrollEndCallback endCallback)
        {
            this.waitTime = waitTime;
            this.endCallback = endCallback;
        }

        public void resetTime()
        {
            lastTime = System.currentTimeMillis();
        }

        public void run()
        {
            lastTime = System.currentTimeMillis();
            // Example: a change at 0 ms starts the timer and another at 60 ms resets lastTime.
            // Waking near 100 ms gives 40 < 100, so it waits again and exits near 200 ms, 140 ms
            // after the last change.
            while (System.currentTimeMillis() - lastTime < waitTime)
            {
                synchronized (waitLock)
                {
                    try
                    {
                        waitLock.wait(waitTime);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The end report runs on the UI thread, after any touch or scroll change already
            // queued there.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A finger still down keeps settling on so later moves restart a timer, and
                    // that report skips clamping.
                    boolean touch = touchDown;
                    settling = touchDown;
                    endCallback.onScrollEnded(touch);
                }
            });

        }
    }

}
