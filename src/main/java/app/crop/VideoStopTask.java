/*
 * Runnable, run on the UI thread, that ends the video tools screen: it logs the end of processing,
 * cancels the progress dialog and finishes the activity.
 */
package app.crop;

import app.analytics.DebugLog;
import com.lorvalor.tools.VideoToolsActivity;

public final class VideoStopTask implements Runnable {

    public final VideoToolsActivity activity;

    public VideoStopTask(final VideoToolsActivity videoToolsActivity) {
        activity = videoToolsActivity;
    }

    @Override
    public void run() {
        DebugLog.logTrace("VideoToolsActivity", "end of progress");
        activity.progressDialog.cancel();
        activity.finish();
    }
}
