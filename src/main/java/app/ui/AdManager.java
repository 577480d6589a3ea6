/*
 * Holds three interstitial ads in static slots shared through AdManager, and loads and shows them.
 * initAds requests an ad for each empty slot. Each load callback fills its slot and attaches a
 * full-screen callback; the preview's callback empties its slot on dismissal and calls initAds
 * again. showInterstitial maps the ad to a code, checks when that code was last shown, and posts
 * the show to the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.dalrelio.raindrop.R;

import java.util.HashMap;

public class AdManager {
    /**
     * A slot stays null until its load succeeds, and initAds loads only into null slots.
     */
    public static InterstitialAd interstitialPreview;
    public static InterstitialAd interstitialRender;
    public static InterstitialAd interstitialWallpaper;

    /**
     * Last show time in milliseconds per code: 0 preview, 1 render, 2 wallpaper.
     */
    public static HashMap<Integer,Long> lastShownTimes =new HashMap<>();
    public static boolean adsInitialized=false;

    public static void initAds(Context context) {
        if (interstitialPreview == null) {
            Log.d("AdManager", "init prewInterstitialAd: ");
            AdRequest request = new AdRequest.Builder().build();
            String adUnitId = context.getResources().getString(R.string.admob_preview_int);
            // Here the nested load callback InterstitialCallback shadows
            // app.ui.InterstitialCallback, which is why the full-screen callback inside needs its
            // qualified name.
            InterstitialAd.load(context,adUnitId, request, new InterstitialCallback(context) {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    Log.d("AdManager", "pewIntLoaded: ");
                    interstitialPreview = ad;
                    // Passing this hands the load callback to the full-screen callback, which
                    // clears this slot on dismissal so the next initAds reloads it.
                    ad.setFullScreenContentCallback(new app.ui.InterstitialCallback(this, context));
                }
            });
        }

        if (interstitialRender == null) {
            AdRequest request = new AdRequest.Builder().build();
            String adUnitId = context.getResources().getString(R.string.admob_render_int);
            InterstitialAd.load(context,adUnitId, request, new InterstitialCallback(context) {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    Log.d("AdManager", "renderIntLoaded: ");
                    interstitialRender = ad;
                    ad.setFullScreenContentCallback(new ClearOverlayListener(this));
                }
            });
        }

        if (interstitialWallpaper == null) {
            Log.d("AdManager", "init wpInterstitialAd: ");
            AdRequest request = new AdRequest.Builder().build();
            String adUnitId = context.getResources().getString(R.string.admob_wp_int);
            InterstitialAd.load(context,adUnitId, request, new WallpaperCallback(context) {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    Log.d("AdManager", "wpLoaded: ");
                    interstitialWallpaper = ad;
                    ad.setFullScreenContentCallback(new ClearBannerListener(this));
                }
            });
        }
    }

    public static void showInterstitial(Activity context,InterstitialAd interstitial) {
        Log.d("AdManager", "showInterstitial: "+interstitial);
        // A null ad means its slot is empty, so a load is started instead and nothing is shown on
        // this call.
        if(interstitial==null){
                initAds(context);
                return;
        }
        // An ad matching none of the three slots keeps code 0 and shares the preview's timer.
        int interstitialCode=0;
            if(interstitial.equals(interstitialPreview))  {
            interstitialCode=0;
        }
        else if(interstitial.equals(interstitialRender)) {
            interstitialCode=1;

        }
        else if(interstitial.equals(interstitialWallpaper)){
            interstitialCode=2;
        }


        Log.d("AdManager", "showInterstitial: "+interstitialCode+" l"+lastShownTimes.get(interstitialCode));
        // With no time recorded for the code, the method returns without showing anything.
        if(lastShownTimes.get(interstitialCode)==null) return;
        // The gap must exceed 120000 ms, two minutes: last shown at 10000, a call at 130000 is
        // skipped and one at 130001 shows.
        if(System.currentTimeMillis()-lastShownTimes.get(interstitialCode)>(60000)*2) {
            Log.d("AdManager", "showInterstitial: " + Thread.currentThread().getName());
            context.runOnUiThread(() -> interstitial.show(context));
            // The time is stored when the show is posted, not when the UI thread runs it.
            lastShownTimes.put(interstitialCode, System.currentTimeMillis());

        }
    }

    public static class InterstitialCallback extends InterstitialAdLoadCallback {
        public final Context context;

        public InterstitialCallback(Context context) {
            this.context = context;
        }
    }

    public static class WallpaperCallback extends InterstitialCallback {
        public WallpaperCallback(Context context) {
            super(context);
        }
    }
}
