/*
 * Handles the remove-ads purchase check. State 0 means owned: the remove-ads button is hidden and
 * the activity marked pro. Any other state posts ad initialization to the UI thread and queries
 * the product's details for a SkuDetailsListener.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import app.analytics.callback.BillingManager;

public final class BillingCallback implements BillingManager.PurchaseCheckListener {
    public final BillingListener owner;

    public BillingCallback(final BillingListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckResult(final int purchaseState) {
        BillingListener listener = this.owner;
        if(purchaseState!=0){
            Log.d("MainBillingListener", "onCheckPurchase: NOT OK");

            listener.activity.runOnUiThread(new InitAdsRunnable(listener));

            Log.d("MainBillingListener", "checkProduct: ");
            BillingManager.queryProduct(listener.activity, "remove_ads_watermark", new SkuDetailsListener(listener));
        }
        else{

            Log.d("MainBillingListener", "onCheckPurchase: OK");
            // This branch changes the button on whichever thread delivered the result, without
            // posting to the UI thread.
            listener.removeAdsButton.setVisibility(View.GONE);
            listener.activity.isPro = true;
        }
    }
}
