/*
 * Logs which thread it runs on, throws NullPointerException if the billing listener has no
 * activity, and records an initAds trace.
 */
package app.ui;

import android.util.Log;

import app.analytics.DebugLog;

import java.util.Objects;

public class InitAdsRunnable implements Runnable {
    public final BillingListener activity;

    public InitAdsRunnable(BillingListener mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        Log.d("MainBillingListener", "run: " + Thread.currentThread().getName());
        Objects.requireNonNull(activity.activity);
        DebugLog.trace("MainActivity", "initAds");
    }
}
