/*
 * Shows the remove-ads button when the product query returns code 0 and hides it for any other
 * code; the returned details are not used.
 */
package app.ui;

import android.view.View;

import com.android.billingclient.api.SkuDetails;

import app.analytics.callback.BillingManager;

public class SkuDetailsListener implements BillingManager.ProductQueryListener {
    public final BillingListener activity;

    public SkuDetailsListener(BillingListener mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onProductResult(SkuDetails details, int responseCode) {
        if (responseCode == 0) {
            activity.removeAdsButton.setVisibility(View.VISIBLE);
        } else {
            activity.removeAdsButton.setVisibility(View.GONE);
        }
    }
}
