/*
 * Waits for billing setup to finish before loading a product. A response code of 0 calls
 * BillingManager.loadProduct with the stored context and callback. Any other code goes straight to
 * the callback's onSetupResult, so the product load is skipped.
 */
package app.analytics.callback;

import android.content.Context;

public final class RestartResultListener implements BillingManager.SetupListener {
	public final Context context;
	public final BillingManager.ProductLoadListener callback;

	public RestartResultListener(Context context, BillingManager.ProductLoadListener callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public final void onSetupResult(int responseCode) {
		Context c = context;
		BillingManager.ProductLoadListener callback = this.callback;
		// 0 means the setup succeeded
		if (responseCode == 0) BillingManager.loadProduct(c, callback);
		else callback.onSetupResult(responseCode);
	}
}
