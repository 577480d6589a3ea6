/*
 * Purchase-check result for the wallpaper picker: any state other than 0 tries the wallpaper
 * interstitial, subject to AdManager's timer, and posts AdViewLoader to the UI thread to show the
 * banner; state 0 changes nothing.
 */
package app.ui;

import app.analytics.callback.BillingManager;

import com.dalrelio.raindrop.SelectWallpaperActivity;

public final class WallpaperBillingListener implements BillingManager.PurchaseCheckListener {
    public final SelectWallpaperActivity activity;

    public WallpaperBillingListener(final SelectWallpaperActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckResult(final int purchaseState) {
        SelectWallpaperActivity selectActivity = this.activity;

        if(purchaseState!=0){
          AdManager.showInterstitial(selectActivity,AdManager.interstitialWallpaper);
           selectActivity.runOnUiThread(new AdViewLoader(selectActivity));
        }
    }
}
