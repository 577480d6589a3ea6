/*
 * A horizontal scroll view that stops intercepting touch events while lockSlide is true, so a
 * gesture's moves go on to its child views instead of being taken over as a horizontal scroll.
 */
package com.lorvalor.mediapickeraar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class SelectedScrollView extends HorizontalScrollView
{
    public SelectedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean lockSlide = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // don't intercept touch events while sliding is locked
        if (lockSlide) return false;
        return super.onInterceptTouchEvent(ev);
    }

    public void setLockSlide(boolean s)
    {
        lockSlide = s;
    }
}
