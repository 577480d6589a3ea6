/*
 * Shows video thumbnails by acting as the frame listener of a VideoFrameExtractor and appending
 * each delivered bitmap as a new ImageView child, in arrival order. startExtraction builds the
 * extractor and sets its time range, frame size and frame interval. It reads getWidth(), so it
 * must run after the view has been laid out.
 */
package com.lorvalor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.media.util.VideoFrameExtractor;

public class VideoThumbsView extends LinearLayout implements VideoFrameExtractor.FrameListener {


    /**
     * Width in pixels of one thumbnail; startExtraction sets it to the frame height, so each thumb
     * is counted as square.
     */
    public int thumbWidth;
    public long totalDuration;
    public VideoFrameExtractor thumbExtractor;
    public VideoThumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFrame(Bitmap bitmap){
        // Children are only ever added here and never removed, so a second extraction appends
        // after the thumbs of the first.
        ImageView thumbView = new ImageView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        thumbView.setLayoutParams(params);
        this.addView(thumbView);
        thumbView.setImageBitmap(bitmap);
    }
    /**
     * The range always starts at 0 and spans the whole totalDuration, so the extractor's duration
     * equals totalDuration.
     */
    public void startExtraction(long videoSource, int inWidth, int inHeight, long totalDuration){

        setThumbWidth(inHeight);
        thumbExtractor = new VideoFrameExtractor(getContext(),videoSource);
        this.totalDuration = totalDuration;
        thumbExtractor.startTime = 0L;
        thumbExtractor.endTime = totalDuration;
        thumbExtractor.duration = totalDuration - 0L;
        thumbExtractor.width = inWidth;
        thumbExtractor.height = inHeight;
        //divide the duration by the number of thumbs that fit into the view width
        int numFrames = (int) ((double) this.totalDuration/((float)this.getWidth()/thumbWidth));
        // Time between frames is the duration divided by the number of thumbs that fit. For
        // example, 10,000,000 over a 1000 px view with 100 px thumbs gives 10 thumbs and an
        // interval of 1,000,000.
        thumbExtractor.interval = numFrames;

    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onComplete() {

    }
}
