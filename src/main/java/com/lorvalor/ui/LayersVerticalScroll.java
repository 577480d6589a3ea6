/*
 * Vertical scroll view whose scrollDisabled flag stops it from taking touch gestures from its
 * children; otherwise it intercepts as a normal ScrollView.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LayersVerticalScroll extends ScrollView {

	public boolean scrollDisabled = false;

	public LayersVerticalScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (scrollDisabled)
		{
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}
}
