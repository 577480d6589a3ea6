/*
 * Wraps the Play Billing client in static state so any screen can load the one in-app product,
 * query owned purchases, check ownership, buy, consume and acknowledge. Every public operation
 * first checks that the shared client exists and is ready. If not, it calls initClient and, once
 * setup returns 0, calls itself again, so callers never need to connect first. Product details and
 * purchases are cached in skuDetailsList and purchaseList and filled on demand, and
 * purchaseUpdateListener clears the purchase cache whenever purchases change. Results go to the
 * per-call callback and, when it is set, to the shared BillingListener.
 */
package app.analytics.callback;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingManager {

    /**
     * Shared by every method; null until the first initClient call, and replaced with a new
     * instance on each later one.
     */
    public static BillingClient billingClient;

    /**
     * Cache of the last successful product query. It stays null until one succeeds and is never
     * cleared, so purchase and queryProduct load it at most until it is set.
     */
    public static List<SkuDetails> skuDetailsList;
    /**
     * Cache of owned in-app purchases. Null marks it stale, which makes checkPurchasedItem and
     * consumePurchase reload it from Play before reading.
     */
    public static List<Purchase> purchaseList;

    /**
     * Optional app-wide observer. Every notification is guarded by a null check, so leaving it
     * unset only silences these events.
     */
    public static BillingListener listener;

    /**
     * Each method mirrors one stage of the flow and receives the raw Play response code, so
     * observers can tell kinds of failure apart.
     */
    public interface BillingListener {
        void onSetupFinished(boolean success, int responseCode);

        void onProductsLoaded(boolean success, int responseCode);

        void onPurchasedItemsLoaded(boolean success, int responseCode);

        void onPurchaseSuccess(String sku);

        void onPurchaseError(int responseCode);

        void onAcknowledgeResult(int responseCode);

        void onBuyFlowResult(int responseCode);
    }

    /**
     * Play calls this after a buy flow finishes or purchases change. The cache is cleared first so
     * the next ownership check asks Play again. Success needs code 0 and a non-empty list. Each
     * purchase is reported by its first SKU only and then acknowledged. An OK result with no
     * purchases still goes to onPurchaseError, with code 0.
     */
    public static final PurchasesUpdatedListener purchaseUpdateListener = (BillingResult billingResult, List<Purchase> purchases) -> {
        purchaseList = null;
        Log.d("BillingManager", "onPurchasesUpdated: ");
        if (billingResult.getResponseCode() == 0 && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                Log.d("BillingManager", "onPurchasesUpdated: " + purchase.getSkus().size());
                if (listener != null)
                    listener.onPurchaseSuccess(purchase.getSkus().get(0));
                acknowledgePurchase(purchase);
            }
        } else {
            Log.d("BillingManager", "onPurchasesUpdated: err");
            if (listener != null)
                listener.onPurchaseError(billingResult.getResponseCode());
        }
    };


    /**
     * Builds a fresh client with pending purchases enabled, routes purchase updates to
     * purchaseUpdateListener, then connects asynchronously. callback must be non-null because it
     * always receives the setup code, and the retry wrappers in the other methods depend on that
     * call.
     */
    public static void initClient(Context context, SetupListener callback) {
        Log.d("BillingManager", "initClient:");
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchaseUpdateListener).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("BillingManager", "onBillingSetupFinished:" + (billingResult.getResponseCode() == 0 ? "SUCCESS" : "FAIL"));
                // The shared listener hears the setup outcome before callback, so it is told even
                // when callback goes on to retry an operation.
                if (listener != null) listener.onSetupFinished(billingResult.getResponseCode() == 0, billingResult.getResponseCode());
                callback.onSetupResult(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // the next call reconnects through initClient, as isReady() is false by then
            }
        });
    }

    /**
     * On a ready client, queries details for the single hard-coded in-app SKU and reports the
     * response code to callback. With no ready client it connects first. A failed setup reaches
     * callback with the setup code, while code 0 re-enters this method, which then takes the query
     * branch.
     */
    public static void loadProduct(Context context, ProductLoadListener callback) {
        Log.d("BillingManager", "loadProduct: ");
        if (billingClient == null || !billingClient.isReady()) {
            initClient(context, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        loadProduct(context, callback);
                    else callback.onSetupResult(responseCode);
                }
            });
        } else {
            List<String> skuList = Arrays.asList("remove_ads_watermark");
            List<String> requestedSkus = new ArrayList<>(skuList);
            SkuDetailsResponseListener listener2 = (billingResult, skuDetailsList2) -> {
                if (billingResult.getResponseCode() == 0) {
                    if (listener != null)
                        listener.onProductsLoaded(true, billingResult.getResponseCode());
                    // Assigned after onProductsLoaded fires, so only callback is sure to see the
                    // new list; a failed query keeps the previous list.
                    skuDetailsList = skuDetailsList2;
                } else {
                    if (listener != null)
                        listener.onProductsLoaded(false, billingResult.getResponseCode());
                }
                callback.onSetupResult(billingResult.getResponseCode());
            };

            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(requestedSkus).setType("inapp").build(), listener2);
        }
    }

    /**
     * Fetches owned in-app purchases into purchaseList, using the same connect-then-retry pattern
     * as loadProduct.
     */
    public static void loadPurchasedItems(Context context, PurchasedItemsListener callback) {
        Log.d("BillingManager", "loadPurchasedItems: ");
        if (billingClient == null || !billingClient.isReady()) {
            initClient(context, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        loadPurchasedItems(context, callback);
                    else callback.onSetupResult(responseCode);
                }
            });
        } else {
            PurchasesResponseListener purchasesListener = (billingResult, list) -> {

                if (billingResult.getResponseCode() == 0) {
                    Log.d("BillingManager", "Purchase List Size:" + list.size());
                    // Stored before any notification, so both the shared listener and callback can
                    // read the fresh list.
                    purchaseList = list;
                    if (listener != null)
                        listener.onPurchasedItemsLoaded(true, billingResult.getResponseCode());
                } else {
                    if (listener != null)
                        listener.onPurchasedItemsLoaded(false, billingResult.getResponseCode());
                }
                callback.onSetupResult(billingResult.getResponseCode());
            };

            billingClient.queryPurchasesAsync("inapp", purchasesListener);
        }
    }

    /**
     * Reports 0 when a cached purchase has sku as its first SKU, otherwise -103. With an empty
     * cache it loads purchases and re-enters itself, so a failed load reaches checkListener with
     * that load's code.
     */
    public static void checkPurchasedItem(Context context, String sku, PurchaseCheckListener checkListener) {
        Log.d("BillingManager", "checkPurchasedItem: ");
        if (billingClient == null || !billingClient.isReady()) {
            initClient(context, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        checkPurchasedItem(context, sku, checkListener);
                    else checkListener.onCheckResult(responseCode);
                }
            });
        } else {
            if (purchaseList == null) {
                loadPurchasedItems(context, new PurchasedItemsListener() {
                    @Override
                    public void onSetupResult(int responseCode) {
                        if (responseCode == 0) {
                            checkPurchasedItem(context, sku, checkListener);
                        } else {
                            checkListener.onCheckResult(responseCode);
                        }
                    }
                });
            } else {
                for (int i = 0; i < purchaseList.size(); i++) {
                    Purchase purchase = purchaseList.get(i);
                    // Unacknowledged purchases are acknowledged as a side effect, but only those
                    // visited before the loop returns on a match. For a list [a, b] checked with
                    // sku a, b is never visited.
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }

                    Log.d("BillingManager", "checkPurchasedItem: " + purchase.getSkus().size());
                    if (purchase.getSkus().get(0).equals(sku)) {
                        checkListener.onCheckResult(0);
                        return;
                    }
                }
                checkListener.onCheckResult(-103);
            }
        }
    }

    /**
     * Starts the Play purchase screen for sku, connecting and loading product details first when
     * needed. onBuyFlowResult carries only the launch result, or -101 when sku is not among the
     * loaded details; the purchase outcome itself arrives later in purchaseUpdateListener.
     */
    public static void purchase(Activity activity, String sku) {
        Log.d("BillingManager", "buySku: ");
        if (billingClient == null || !billingClient.isReady()) {
            initClient(activity, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        purchase(activity, sku);
                    else {
                        if (listener != null)
                            listener.onBuyFlowResult(responseCode);
                    }
                }
            });
        } else {
            SkuDetails skuDetails = null;
            // A failed product load reports its code. On success the method runs again and finds
            // the list set.
            if (skuDetailsList == null) {
                loadProduct(activity, new ProductLoadListener() {
                    @Override
                    public void onSetupResult(int responseCode) {
                        if (responseCode == 0) {
                            purchase(activity, sku);
                        } else {
                            if (listener != null)
                                listener.onBuyFlowResult(responseCode);
                        }
                    }
                });
            } else {
                for (SkuDetails sd : skuDetailsList) {
                    if (sd.getSku().equals(sku)) {
                        skuDetails = sd;
                        break;
                    }
                }
                if (skuDetails == null) {
                    if (listener != null)
                        listener.onBuyFlowResult(-101);
                    return;
                }

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                BillingResult response = billingClient.launchBillingFlow(activity, purchaseParams);
                if (listener != null)
                    listener.onBuyFlowResult(response.getResponseCode());
            }
        }
    }

    /**
     * Passes the cached details for sku with 0, null with the failing code, or null with -102 when
     * the product list lacks sku. The parameter named listener hides the static field, so every
     * listener call in this method goes to the caller's ProductQueryListener.
     */
    public static void queryProduct(Context context, String sku, ProductQueryListener listener) {
        Log.d("BillingManager", "checkProduct: ");
        if (billingClient == null || !billingClient.isReady()) {
            initClient(context, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        queryProduct(context, sku, listener);
                    else listener.onProductResult(null, responseCode);
                }
            });
        } else {
            if (skuDetailsList == null) {
                loadProduct(context, new ProductLoadListener() {
                    @Override
                    public void onSetupResult(int responseCode) {
                        if (responseCode == 0) {
                            queryProduct(context, sku, listener);
                        } else {
                            listener.onProductResult(null, responseCode);
                        }
                    }
                });
            } else {
                boolean isProductLoaded = false;
                for (int i = 0; i < skuDetailsList.size(); i++) {
                    if (skuDetailsList.get(i).getSku().equals(sku)) {
                        isProductLoaded = true;
                        listener.onProductResult(skuDetailsList.get(i), 0);
                        break;
                    }
                }
                if (!isProductLoaded) {
                    listener.onProductResult(null, -102);
                }
            }
        }
    }

    /**
     * Consumes the first cached purchase whose first SKU is sku, loading purchases first when the
     * cache is empty. A failed load is reported through a BillingResult built from that code, with
     * a null token. When no purchase matches, nothing is consumed and consumeListener is never
     * called.
     */
    public static void consumePurchase(Context context, String sku, ConsumeResponseListener consumeListener) {
        if (purchaseList == null) {
            loadPurchasedItems(context, new PurchasedItemsListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        consumePurchase(context, sku, consumeListener);
                    else consumeListener.onConsumeResponse(BillingResult.newBuilder().setResponseCode(responseCode).build(), null);
                }
            });
        } else {
            for (Purchase purchase : purchaseList)
                if (purchase.getSkus().get(0).equals(sku)) {
                    String purchaseToken = purchase.getPurchaseToken();
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, consumeListener);
                    break;
                }
        }

    }

    /**
     * Sends an acknowledgement built from the purchase token and forwards the Play response code
     * to onAcknowledgeResult. It uses billingClient directly, so the client must already be built;
     * both callers reach it only with purchases that came from that client.
     */
    public static void acknowledgePurchase(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> {
            if (listener != null)
                listener.onAcknowledgeResult(billingResult.getResponseCode());
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
    }

    //интерфейсы для колбэков
    public interface SetupListener {
        /**
         * Receives the setup response code. The retry wrappers treat 0 as ready and pass any other
         * code through.
         */
        void onSetupResult(int responseCode);
    }

    /**
     * Same shape as SetupListener. It is called once, with the product query's code, or with the
     * setup code if connecting failed.
     */
    public interface ProductLoadListener {
        void onSetupResult(int responseCode);
    }

    /**
     * Called once, with the purchase query's code or with the setup code if connecting failed.
     */
    public interface PurchasedItemsListener {
        void onSetupResult(int responseCode);
    }

    public interface PurchaseCheckListener {
        /**
         * Gets 0 when the item is owned, -103 when it is not, or a setup or load failure code.
         */
        void onCheckResult(int responseCode);
    }

    public interface ProductQueryListener {
        /**
         * skuDetails is non-null only when responseCode is 0.
         */
        void onProductResult(SkuDetails skuDetails, int responseCode);
    }
}
