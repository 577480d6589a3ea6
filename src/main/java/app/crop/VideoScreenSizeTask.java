/*
 * Runnable that sizes the video area after layout. It fits the video's dimensions into the
 * container width and half the screen height, resizes the container to match, stores that size as
 * the surface size, and inserts a SurfaceView that uses the activity's surface callback. It then
 * creates the crop overlay at the same size and restores saved corners for an existing video.
 * Finally it applies the crop ratio type from the launching intent.
 */
package app.crop;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.media.util.MediaUtils;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.tools.VideoToolsActivity;

public final class VideoScreenSizeTask implements Runnable {

    public final VideoToolsActivity activity;

    public VideoScreenSizeTask(final VideoToolsActivity videoToolsActivity) {
        activity = videoToolsActivity;
    }

    @Override
    public void run() {
        VideoObject videoObject = activity.videoObject;
        int videoWidth = videoObject.width;
        int videoHeight = videoObject.height;
        Log.d("VideoToolsActivity", "prepareVideoScreenSize: ");
        int containerWidth = activity.videoViewContainer.getWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The video can take at most half the display height; for example, a 2400 px tall display
        // allows 1200 px.
        float maxScreenHeight = metrics.heightPixels * 0.5f;

        // fitSize receives the video size and the bounding box and returns the fitted width and
        // height, in that order.
        int[] videoSize = MediaUtils.fitSize(videoWidth, videoHeight, containerWidth, (int)maxScreenHeight);
        ViewGroup.LayoutParams layoutParams = activity.videoViewContainer.getLayoutParams();
        layoutParams.width = videoSize[0];
        layoutParams.height = videoSize[1];

        activity.videoViewContainer.setLayoutParams(layoutParams);
        activity.surfaceWidth = videoSize[0];
        activity.surfaceHeight = videoSize[1];

        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(activity.surfaceWidth, activity.surfaceHeight);
        SurfaceView surfaceView = new SurfaceView(activity);
        // Index 0 puts the surface first among the container's children, so it is drawn beneath
        // views already in the container, such as the crop view.
        activity.videoViewContainer.addView(surfaceView, 0, surfaceParams);
        // The callback is attached as soon as the view exists so that it receives the surface's
        // creation.
        surfaceView.getHolder().addCallback(activity.surfaceCallback);

        activity.uvsTracker = new CropOverlay(activity.cropView);
        // The overlay takes the fitted container size, so its coordinates match the displayed
        // video.
        activity.uvsTracker.setImageSize(layoutParams.width, layoutParams.height);
        // An id above -1 marks a saved video whose crop corners are restored; a new video keeps
        // the overlay's defaults.
        if (activity.videoObject.id > -1) {
            CropOverlay overlay = activity.uvsTracker;
            float[] uvs = activity.videoObject.uvs;
            // uvs holds four corners as u,v pairs in 0..1 with v counted from the bottom, so each
            // y is (1 - v) times the height. For example, v 0.25 on a 400 px overlay gives y 300.
            // Array pairs map to crop points 1, 0, 3 and 2, in that order.
            overlay.cropPoints[1].x = uvs[0] * overlay.width;
            overlay.cropPoints[1].y = (1f - uvs[1]) * overlay.height;
            overlay.cropPoints[0].x = uvs[2] * overlay.width;
            overlay.cropPoints[0].y = (1f - uvs[3]) * overlay.height;
            overlay.cropPoints[3].x = uvs[4] * overlay.width;
            overlay.cropPoints[3].y = (1f - uvs[5]) * overlay.height;
            overlay.cropPoints[2].x = uvs[6] * overlay.width;
            overlay.cropPoints[2].y = (1f - uvs[7]) * overlay.height;
            float width = overlay.cropPoints[3].x - overlay.cropPoints[0].x;
            float height = overlay.cropPoints[1].y - overlay.cropPoints[0].y;
            // The redraw runs once, after all four corners have been set.
            overlay.redraw();
        }
        // If the intent has no cropRatioType, the default -3 selects the ratio listener's "None"
        // branch; the int is widened to float.
        activity.ratioListener.onRatioSelected(activity.getIntent().getIntExtra("cropRatioType", -3), 1f);
    }
}
