/*
 * Runnable for a background thread that waits one second and then posts VideoStopTask to the UI
 * thread to close the video tools screen. An interrupt during the wait skips that step.
 */
package app.crop;

import com.lorvalor.tools.VideoToolsActivity;

public final class DelayedFinishTask implements Runnable {

    public final VideoToolsActivity activity;

    public DelayedFinishTask(final VideoToolsActivity videoToolsActivity) {
        activity = videoToolsActivity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            activity.runOnUiThread(new VideoStopTask(activity));
        }
        catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }
}
