/*
 * Waits for billing setup to finish before loading purchased items. A response code of 0 calls
 * BillingManager.loadPurchasedItems with the stored context and callback. Any other code goes
 * straight to the callback's onSetupResult instead.
 */
package app.analytics.callback;

import android.content.Context;

public final class StartResultListener implements BillingManager.SetupListener {

	public final Context context;
	public final BillingManager.PurchasedItemsListener callback;

	public StartResultListener(Context c, BillingManager.PurchasedItemsListener callback) {
		this.context = c;
		this.callback = callback;
	}


	@Override
	public final void onSetupResult(int responseCode) {
		Context c = context;
		BillingManager.PurchasedItemsListener callback = this.callback;
		// 0 means the setup succeeded
		if (responseCode == 0) BillingManager.loadPurchasedItems(c, callback);
		else callback.onSetupResult(responseCode);
	}
}
