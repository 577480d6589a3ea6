/*
 * `RecyclerView` whose touch interception can be switched off. While `intercept` is false,
 * `onInterceptTouchEvent` returns false, so child views keep every gesture and the list does not
 * take it over for scrolling.
 */
package com.lorvalor.mediapickeraar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean intercept=true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if(intercept){
            return super.onInterceptTouchEvent(e);
        }
        return false;
    }
    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }
}
