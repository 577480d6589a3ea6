/*
 * When the full-screen ad is dismissed, clears the static AdManager.interstitialWallpaper
 * reference and calls AdManager.initAds with the owning callback's context.
 */
package app.ui;

import com.google.android.gms.ads.FullScreenContentCallback;

public class ClearBannerListener extends FullScreenContentCallback {
    public final AdManager.WallpaperCallback owner;

    public ClearBannerListener(AdManager.WallpaperCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AdManager.interstitialWallpaper = null;
        AdManager.initAds(owner.context);
    }
}
