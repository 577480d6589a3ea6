/*
 * Completion listener for Mobile Ads SDK initialization: it sets AdManager's shared adsInitialized
 * flag and then starts the interstitial loads, using the Context held since construction.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitListener implements OnInitializationCompleteListener {
    public final Context context;
    public AdInitListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        Log.d("AdManager", "Admob onInitializationComplete"+status);
        // The flag is set first, before any load starts.
        AdManager.adsInitialized = true;
        AdManager.initAds(context);
    }
}
