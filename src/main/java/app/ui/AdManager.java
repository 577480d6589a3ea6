package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import c.c.b.c.a.x.b_2;

import com.dalrelio.raindrop.R;

import java.util.HashMap;

/**
 * Holds one interstitial per screen. A slot stays null until its load callback fills it.
 */
public class AdManager {
    public static c.c.b.c.a.x.a_2 interstitialPreview;
    public static c.c.b.c.a.x.a_2 interstitialRender;
    public static c.c.b.c.a.x.a_2 interstitialWallpaper;

    public static HashMap<Integer,Long> lastShownTimes =new HashMap<>();
    public static boolean adsInitialized=false;

    /**
     * Loads only the slots that are still null, so ads already loaded are kept. Callbacks arrive
     * later, so a repeat call made before then starts another load.
     */
    public static void initAds(Context context) {
        if (interstitialPreview == null) {
            Log.d("AdManager", "init prewInterstitialAd: ");
            c.c.b.c.a.e.a_2 builder = new c.c.b.c.a.e.a_2();
            c.c.b.c.a.e request = new c.c.b.c.a.e(builder);
            String adUnitId = context.getResources().getString(R.string.admob_preview_int);
            c.c.b.c.a.x.a_2.a(context,adUnitId, request, new b_2() {
                @Override
                public void b(Object loaded) {
                    c.c.b.c.a.x.a_2 ad = (c.c.b.c.a.x.a_2) loaded;
                    Log.d("AdManager", "pewIntLoaded: ");
                    interstitialPreview = ad;
                    ad.b(new InterstitialCallback(this, context));
                }
            });
        }

        if (interstitialRender == null) {
            c.c.b.c.a.e.a_2 builder = new c.c.b.c.a.e.a_2();
            c.c.b.c.a.e request = new c.c.b.c.a.e(builder);
            String adUnitId = context.getResources().getString(R.string.admob_render_int);
            c.c.b.c.a.x.a_2.a(context,adUnitId, request, new b_2() {
                @Override
                public void b(Object loaded) {
                    c.c.b.c.a.x.a_2 ad = (c.c.b.c.a.x.a_2) loaded;
                    Log.d("AdManager", "renderIntLoaded: ");
                    interstitialRender = ad;
                    ad.b(new ClearOverlayListener(this));
                }
            });
        }

        if (interstitialWallpaper == null) {
            Log.d("AdManager", "init wpInterstitialAd: ");
            c.c.b.c.a.e.a_2 builder = new c.c.b.c.a.e.a_2();
            c.c.b.c.a.e request = new c.c.b.c.a.e(builder);
            String adUnitId = context.getResources().getString(R.string.admob_wp_int);
            c.c.b.c.a.x.a_2.a(context,adUnitId, request, new b_2() {
                @Override
                public void b(Object loaded) {
                    c.c.b.c.a.x.a_2 ad = (c.c.b.c.a.x.a_2) loaded;
                    Log.d("AdManager", "wpLoaded: ");
                    interstitialWallpaper = ad;
                    ad.b(new ClearBannerListener(this));
                }
            });
        }
    }

    public static void showInterstitial(Activity context,c.c.b.c.a.x.a_2 interstitial) {
        Log.d("AdManager", "showInterstitial: "+interstitial);
        // A null slot starts a load instead, and nothing is shown this time.
        if(interstitial==null){
                initAds(context);
                return;
        }
        // The codes are 0 for preview, 1 for render and 2 for wallpaper. An ad that matches none
        // of them falls back to 0.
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
        // Shows the ad only when a show time is already recorded for this code and more than
        // 120000 ms (2 × 60000) have passed since. The time is then reset to now.
        if(lastShownTimes.get(interstitialCode)==null) return;
        if(System.currentTimeMillis()-lastShownTimes.get(interstitialCode)>(60000)*2) {
            Log.d("AdManager", "showInterstitial: " + Thread.currentThread().getName());
            context.runOnUiThread(() -> interstitial.d(context));
            lastShownTimes.put(interstitialCode, System.currentTimeMillis());

        }
    }
}
