/*
 * Runnable that builds the video timeline once its views have been measured. It records the
 * timeline width and duration per pixel, starts thumbnail extraction on a new thread, and then
 * either shrinks the container to 50 dp when there is no audio track or starts a waveform for the
 * audio. It also prepares a light-grey shadow bitmap the size of the timeline and places the two
 * trim thumbs from saved values or a default. All these results are written into the activity's
 * fields.
 */
package app.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import app.analytics.DebugLog;
import app.media.util.MediaUtils;
import app.media.util.VideoFrameExtractor;
import app.video.frames.Waveformer;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.tools.VideoThumbsView;
import com.lorvalor.tools.VideoToolsActivity;

import java.io.IOException;

public final class VideoTimelineInitTask implements Runnable {

    public final VideoToolsActivity activity;

    public VideoTimelineInitTask(final VideoToolsActivity videoToolsActivity) {
        activity = videoToolsActivity;
    }

    @Override
    public void run() {
        DebugLog.logDebug("VideoToolsActivity", "initVideoTimeline");
        activity.timelineWidth = activity.timeline.getWidth();
        float seconds = MediaUtils.usToSeconds(activity.videoObject.duration);
        // Duration divided by the width in pixels; for example, a duration of 10,000,000 over 1000
        // px gives 10,000 per pixel.
        activity.msPerPixel = activity.videoObject.duration / activity.timelineWidth;
        Log.d("VideoToolsActivity", "initVideoTimeline: Video Sec:" + seconds + " PixelToUS:" + activity.msPerPixel);
        // Thumbnails are requested square, with the timeline height as both width and height,
        // across the full duration.
        activity.timeline.startExtraction(
                activity.videoObject.dataId,
                activity.timeline.getHeight(),
                activity.timeline.getHeight(),
                activity.videoObject.duration);

        // Run the thumbnail extraction on a background thread
        VideoThumbsView thumbsView = activity.timeline;
        // Old thumbnail children are removed before the new extraction starts.
        thumbsView.removeAllViews();
        // The handler is set before the thread starts, so it is in place when the extractor runs.
        thumbsView.thumbExtractor.handler = new VideoFrameExtractor.FrameHandler(thumbsView);
        new Thread(thumbsView.thumbExtractor).start();

        if (activity.audioTrack ==  null) {
            // With no audio track only the thumbnail row is needed, so the container height
            // becomes 50 dp converted to pixels.
            activity.timelineContainer.getLayoutParams().height = (int) MediaUtils.dpToPx(50, activity);
            activity.timelineContainer.requestLayout();
        }
        else {
            try {
                // The waveform is as wide as the timeline and 30 dp tall, and it covers the range
                // from 0 to the full duration.
                activity.waveformer = new Waveformer(activity, activity.videoObject.path, activity.waveformContainer,
                        activity.timelineWidth, (int) MediaUtils.dpToPx(30, activity));
                activity.waveformer.setRange(0L, activity.videoObject.duration);
                activity.waveformer.startWorkers(3, 3);
            }
            catch (final FFExeption e) {
                // On failure the field is set back to null, so no partly built waveform is kept.
                activity.waveformer = null;
                e.printStackTrace();
            }
        }
        activity.thumbs[1].getWidth();
        int timelineW = activity.timeline.getWidth();
        int timelineH = activity.timeline.getHeight();

        // Offscreen ARGB canvas the same size as the timeline, filled light grey.
        activity.shadowCanvas = new Canvas();
        activity.shadowBitmap = Bitmap.createBitmap(timelineW, timelineH, Bitmap.Config.ARGB_8888);
        activity.shadowCanvas.setBitmap(activity.shadowBitmap);
        activity.shadowCanvas.drawColor(Color.LTGRAY);
        Log.d("VideoToolsActivity", "initVideoTimeline: ID:" + activity.videoObject.id);
        // For a saved video the left thumb goes to trimStart. The right thumb goes to trimEnd, or
        // to trimStart plus maxTrim when maxTrim is nonzero; for example, a start of 2,000,000 and
        // a maxTrim of 15,000,000 give 17,000,000.
        if (activity.videoObject.id > -1) {
            Log.d("VideoToolsActivity", "initVideoTimeline: POS0");
            activity.positionCropThumb(0, activity.videoObject.trimStart);
            if (activity.maxTrim == 0) {
                activity.positionCropThumb(1, activity.videoObject.trimEnd);
            }
            else {
                activity.positionCropThumb(1, activity.videoObject.trimStart + activity.maxTrim);
            }
        }
        else {
            // For a new video the right thumb sits at the timeline's end, pulled left by half the
            // seek bar offset; for example, a width of 1000 with an offset of 40 gives x 980.
            activity.thumbs[1].setX(activity.timeline.getWidth() - (activity.seekBarOffsetPx / 2.0f));
        }
    }
}
