/*
 * Runnable that starts loading the stored AdRequest into the RenderActivity's adView; as a view
 * call it belongs on the UI thread, so post it there.
 */
package app.ui;

import com.dalrelio.raindrop.RenderActivity;
import com.google.android.gms.ads.AdRequest;

public class RenderActivityTask implements Runnable {
    public final RenderActivity activity;
    public final AdRequest adRequest;

    public RenderActivityTask(final RenderActivity activity, final AdRequest adRequest) {
        this.activity = activity;
        this.adRequest = adRequest;
    }

    @Override
    public void run() {
        activity.adView.loadAd(adRequest);
    }
}
