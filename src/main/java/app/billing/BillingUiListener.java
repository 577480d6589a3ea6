/*
 * Receives billing events for RenderActivity and turns them into UI changes, toasts, dialogs or
 * analytics events. A purchase success does not unlock anything directly: it starts an ownership
 * check for remove_ads_watermark, and only an OK check hides the ad and output settings views,
 * sets adsRemoved and marks the fragment as pro. adsRemoved and activity are public and shared
 * with AdRemovalCallback and PurchaseErrorReporter.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.analytics.callback.BillingManager;
import app.ui.output.OutputSettingsFragment;

import com.android.billingclient.api.BillingClient;
import com.dalrelio.raindrop.RenderActivity;

public class BillingUiListener implements BillingManager.BillingListener {

    public RenderActivity activity;
    /**
     * Set to true here after a verified purchase and by AdRemovalCallback when a purchase check
     * returns OK.
     */
    public boolean adsRemoved = false;

    public BillingUiListener(RenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAcknowledgeResult(int code) {
        // The acknowledgement result is only reported as an analytics event; the UI does not
        // change.
        if(code == BillingClient.BillingResponseCode.OK) {
            AnalyticsTracker.logEvent(activity, "ACK_SUCCESS");
        } else {
            AnalyticsTracker.logEvent(activity, "ACK_ERROR");
        }
    }

    /**
     * This callback and the next two do nothing.
     */
    @Override
    public void onProductsLoaded(boolean success, int code) {

    }

    @Override
    public void onSetupFinished(boolean success, int code) {

    }

    @Override
    public void onPurchasedItemsLoaded(boolean hasItem, int code) {

    }

    @Override
    public void onPurchaseSuccess(String orderId) {
        // orderId is not read. A non-OK check result leaves the ads and settings as they are.
        BillingManager.checkPurchasedItem(activity, "remove_ads_watermark", new BillingManager.PurchaseCheckListener() {
            @Override
            public void onCheckResult(int code) {
                if(code == BillingClient.BillingResponseCode.OK) {

                    // adView stays null if the banner was never set up, so the null check is
                    // needed before hiding it.
                    ViewGroup adView = activity.adView;
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    adsRemoved = true;
                    OutputSettingsFragment fragment = activity.outputSettingsFragment;
                    View view = fragment.getView();
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    fragment.isPro = true;
                    activity.resolutionFragment.refreshRenderButton();
                }
            }
        });
    }

    @Override
    public void onPurchaseError(int code) {
        // An item that is already owned gets its own message. Every other code falls to the
        // generic purchase error toast.
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(activity, "Item Already Owned" + code, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "Purchase Error! code:" + code, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBuyFlowResult(int code) {
        // These two codes mean the store service could not be reached, so a dialog is shown. Other
        // non-OK codes get a toast, and OK shows nothing.
        if(code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
            || code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ) {
            //can't connect to PlayStore
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setMessage("Couldn't connect to Google Play Services!" +
                            " Make sure you've downloaded app from Google Play and connected to it.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if(code != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(activity, "Purchase Error! code:" + code, Toast.LENGTH_LONG).show();
        }
    }
}
