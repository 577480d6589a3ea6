/*
 * Runnable that finds the activity's banner AdView, makes it visible and loads a fresh default
 * request; WallpaperBillingListener posts it to the UI thread, where view calls must run.
 */
package app.ui;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.raindrop.R;
import com.dalrelio.raindrop.SelectWallpaperActivity;

public final class AdViewLoader implements Runnable {
    public final SelectWallpaperActivity activity;

    public AdViewLoader(final SelectWallpaperActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AdView adView  = activity.findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
