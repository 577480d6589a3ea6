// Stand-in for Google Mobile Ads' MobileAds: there is no ad server, so initialization completes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialize (stand-in, no ad server)");
        // The listener runs immediately, before initialize returns, whereas Google Mobile Ads
        // calls it later.
        if (listener != null) listener.onInitializationComplete(new InitializationStatus() {
            @Override
            public String toString() {
                return " stand-in: ready";
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.i("MobileAds", "test devices " + configuration.getTestDeviceIds());
    }
}
