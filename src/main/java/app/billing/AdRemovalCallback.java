/*
 * Reacts to the result of a purchase check for the ad-removal product. On OK it marks ads as
 * removed in the shared BillingUiListener, hides the output settings view, sets that fragment's
 * isPro and refreshes the render button. On any other code it sets up the banner ad, shows the
 * render interstitial, and queries the product with a PurchaseErrorReporter, which logs a failed
 * query to analytics.
 */
package app.billing;

import android.view.View;

import app.analytics.DebugLog;
import app.analytics.callback.BillingManager;
import app.ui.AdManager;
import app.ui.RenderActivityTask;
import app.ui.output.OutputSettingsFragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.raindrop.R;
import com.dalrelio.raindrop.RenderActivity;

public class AdRemovalCallback implements BillingManager.PurchaseCheckListener {

    public final BillingUiListener billingUi;

    public AdRemovalCallback(BillingUiListener billingUi) {
        this.billingUi = billingUi;
    }

    @Override
    public void onCheckResult(int code) {
        if(code == BillingClient.BillingResponseCode.OK) {
            billingUi.adsRemoved = true;
            OutputSettingsFragment fragment = billingUi.activity.outputSettingsFragment;
            View view = fragment.getView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            fragment.isPro = true;
            billingUi.activity.resolutionFragment.refreshRenderButton();
        } else {
            RenderActivity activity = billingUi.activity;
            DebugLog.logTrace("RenderActivity", "initAds");
            // The banner is looked up and its request built only while activity.adView is still
            // null, so later non-OK results skip this but still show the interstitial and query
            // the product again.
            if (activity.adView == null) {
                activity.adView = (AdView) activity.findViewById(R.id.adView);
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest adRequest = builder.build();
                activity.runOnUiThread(new RenderActivityTask(activity, adRequest));
            }
            AdManager.showInterstitial(activity, AdManager.interstitialRender);
            BillingManager.queryProduct(billingUi.activity, "remove_ads_watermark", new PurchaseErrorReporter(billingUi));
        }
    }
}
