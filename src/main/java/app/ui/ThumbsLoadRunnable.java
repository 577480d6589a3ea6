/*
 * Starts thumbnail extraction for the preview's video at a 50 dp square size, clears old
 * thumbnails, then runs the extractor on a new thread and enables touch seeking on the strip.
 */
package app.ui;

import app.media.util.MediaUtils;
import app.media.util.VideoFrameExtractor;

import com.dalrelio.raindrop.PreviewActivity;

public class ThumbsLoadRunnable implements Runnable {
    public final PreviewActivity activity;

    public ThumbsLoadRunnable(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int thumbSize = (int) MediaUtils.dpToPx(50.0F, this.activity);
        this.activity.thumbLine.startExtraction(this.activity.videoObject.dataId, thumbSize, thumbSize, this.activity.videoObject.duration);
        this.activity.thumbLine.removeAllViews();
        // The handler is assigned before Thread.start, so the extractor thread is guaranteed to
        // see it.
        this.activity.thumbLine.thumbExtractor.handler = new VideoFrameExtractor.FrameHandler(this.activity.thumbLine);
        new Thread(this.activity.thumbLine.thumbExtractor).start();
        this.activity.thumbLine.setOnTouchListener(this.activity.seekTouchListener);
    }
}
