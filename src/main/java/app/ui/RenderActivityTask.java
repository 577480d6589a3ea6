package app.ui;

import com.dalrelio.raindrop.RenderActivity;

/**
 * Passes the stored request to the activity's adView when run.
 */
public class RenderActivityTask implements Runnable {
    public final RenderActivity activity;
    public final c.c.b.c.a.e adRequest;

    public RenderActivityTask(final RenderActivity activity, final c.c.b.c.a.e adRequest) {
        this.activity = activity;
        this.adRequest = adRequest;
    }

    @Override
    public void run() {
        activity.adView.a(adRequest);
    }
}
