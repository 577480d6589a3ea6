/*
 * Hides the preview's progress bar through the holder's activity; because it touches a view it
 * must run on the UI thread.
 */
package app.ui;

import android.view.View;

import com.dalrelio.raindrop.PreviewActivity;

public class HideProgressRunnable implements Runnable {
    public final PreviewActivity.ProgressHolder holder;

    public HideProgressRunnable(PreviewActivity.ProgressHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.activity.progressBar.setVisibility(View.GONE);
    }
}
