/*
 * Logs failed product queries for the ad-removal product to Firebase Analytics as REMOVE_AD_ERROR,
 * with the response code as a string. OK results are not acted on.
 */
package app.billing;

import android.os.Bundle;

import app.analytics.AnalyticsTracker;
import app.analytics.callback.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalrelio.raindrop.RenderActivity;

public class PurchaseErrorReporter implements BillingManager.ProductQueryListener {

    public final BillingUiListener billingUi;

    public PurchaseErrorReporter(BillingUiListener billingUi) {
        this.billingUi = billingUi;
    }

    @Override
    public void onProductResult(SkuDetails details, int code) {
        if(code != BillingClient.BillingResponseCode.OK) {
            RenderActivity activity = billingUi.activity;
            // The shared analytics instance is created lazily here if nothing set it yet and
            // tracking is not disabled. The second check then guards the logging itself.
            if (AnalyticsTracker.analytics == null && !AnalyticsTracker.disabled) {
                AnalyticsTracker.analytics = FirebaseAnalytics.getInstance(activity);
            }
            if (!AnalyticsTracker.disabled && AnalyticsTracker.analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("CODE", "" + code);
                AnalyticsTracker.analytics.logEvent("REMOVE_AD_ERROR", bundle);
            }
        }
    }
}
