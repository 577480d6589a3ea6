/*
 * Connects the main screen's two purchase buttons to BillingManager and reacts to its billing
 * callbacks with toasts, a dialog and button visibility changes. The remove-ads button starts a
 * purchase of remove_ads_watermark; the consume button consumes it and swaps the two buttons back.
 * Result codes are compared as plain integers, with 0 treated as success throughout.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.analytics.callback.BillingManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import com.dalrelio.raindrop.MainActivity;
import com.dalrelio.raindrop.R;

public class BillingListener implements BillingManager.BillingListener {
    public MainActivity activity;

    public Button removeAdsButton;
    public Button consumeButton;

    public BillingListener(final MainActivity mainActivity) {
        activity = mainActivity;
        removeAdsButton = (Button) activity.findViewById(R.id.removeadd);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingManager.purchase(mainActivity, "remove_ads_watermark");
            }
        });
        consumeButton = (Button) activity.findViewById(R.id.consumePurchase);
        consumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons are swapped for every consume response, whatever billingResult
                // holds.
                BillingManager.consumePurchase(mainActivity, "remove_ads_watermark", new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        removeAdsButton.setVisibility(View.VISIBLE);
                        consumeButton.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onAcknowledgeResult(int responseCode) {
        // Only 0 counts as acknowledged; every other code is logged as an error event.
        if (responseCode == 0) {
            AnalyticsTracker.logEvent(activity, "ACK_SUCCESS");
        } else {
            AnalyticsTracker.logEvent(activity, "ACK_ERROR");
        }
    }

    @Override
    public void onPurchaseSuccess(String orderId) {
        // The argument is compared with the product id, so only that product hides the remove-ads
        // button; other values do nothing.
        if (orderId.equals("remove_ads_watermark")) {
            Toast.makeText(activity,
                    "Purchase Status: SUCCESSFUL", Toast.LENGTH_LONG).show();
            removeAdsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPurchaseError(int responseCode) {
        // Code 7 gets the already-owned message, with the code appended directly after the text.
        if (responseCode == 7) {
            Toast.makeText(activity,
                    "Item Already Owned" + responseCode, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(activity,
                    "Purchase Error! code:" + responseCode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProductsLoaded(boolean res, int responseCode) {
        Log.d("MainBillingListener", "onLoadSkuDetails: " + res + " code:" + responseCode);
    }

    @Override
    public void onBuyFlowResult(int responseCode) {
        // 0 shows nothing, 2 and 3 show the connection dialog, and any other code shows a toast.
        if (responseCode != 3 && responseCode != 2) {
            if (responseCode != 0) {
                Toast.makeText(activity, "Purchase Error! code:" + responseCode, Toast.LENGTH_LONG).show();
            }
        } else {
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setMessage("Couldn't connect to Google Play Services! Make sure you've downloaded app from Google Play and connected to it.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Empty handler: the OK button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    public void onSetupFinished(boolean result, int responseCode) {
        // Only a failed setup is reported; responseCode is not shown.
        if (!result) {
            Toast.makeText(activity,
                    "Couldn't connect to Google Play Services", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPurchasedItemsLoaded(boolean res, int responseCode) {

    }
}
