/*
 * When the full-screen ad is dismissed, clears the static AdManager.interstitialRender reference
 * and calls AdManager.initAds with the owning callback's context.
 */
package app.ui;

import com.google.android.gms.ads.FullScreenContentCallback;

public class ClearOverlayListener extends FullScreenContentCallback {
    public final AdManager.InterstitialCallback owner;

    public ClearOverlayListener(AdManager.InterstitialCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AdManager.interstitialRender = null;
        AdManager.initAds(owner.context);
    }
}
