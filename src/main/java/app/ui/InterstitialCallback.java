/*
 * Full-screen callback for the preview interstitial: on dismissal it empties AdManager's preview
 * slot, and because initAds loads only into empty slots, the following initAds call requests a
 * fresh ad.
 */
package app.ui;

import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialCallback extends FullScreenContentCallback {
    public final InterstitialAdLoadCallback owner;
    private final Context context;

    public InterstitialCallback(InterstitialAdLoadCallback owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AdManager.interstitialPreview = null;
        AdManager.initAds(context);
    }
}
