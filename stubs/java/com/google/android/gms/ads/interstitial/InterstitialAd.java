// Stand-in for Google Mobile Ads' InterstitialAd: loads at once; show() reports shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        Log.i("InterstitialAd", "loaded " + adUnitId + " (stand-in, no ad server)");
        loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "shown " + adUnitId);
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            // Dismissal is reported at once, inside show(); Google Mobile Ads reports it only when
            // the user closes the ad.
            callback.onAdDismissedFullScreenContent();
        }
    }
}
