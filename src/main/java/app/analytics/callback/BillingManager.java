package app.analytics.callback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import c.a.a.a.b0;
import c.a.a.a.c0;
import c.a.a.a.d0;
import c.a.a.a.d_2;
import c.a.a.a.e;
import c.a.a.a.f;
import c.a.a.a.f0;
import c.a.a.a.g;
import c.a.a.a.h;
import c.a.a.a.i;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.l;
import c.a.a.a.s;
import c.a.a.a.v;
import c.a.a.a.w;
import c.a.a.a.x;
import c.a.a.a.y;
import c.a.a.a.z;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    public static c.a.a.a.c_2 billingClient;

    public static List<SkuDetails> skuDetailsList;
    public static List<Purchase> purchaseList;

    public static BillingListener listener;

    public interface BillingListener {
        void onSetupFinished(boolean success, int responseCode);

        void onProductsLoaded(boolean success, int responseCode);

        void onPurchasedItemsLoaded(boolean success, int responseCode);

        void onPurchaseSuccess(String sku);

        void onPurchaseError(int responseCode);

        void onAcknowledgeResult(int responseCode);

        void onBuyFlowResult(int responseCode);
    }

    public static final k purchaseUpdateListener = (g billingResult, List<Purchase> purchases) -> {
        purchaseList = null;
        Log.d("BillingManager", "onPurchasesUpdated: ");
        if (billingResult.a == 0 && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                Log.d("BillingManager", "onPurchasesUpdated: " + purchase.b().size());
                if (listener != null)
                    listener.onPurchaseSuccess(purchase.b().get(0));
                acknowledgePurchase(purchase);
            }
        } else {
            Log.d("BillingManager", "onPurchasesUpdated: err");
            if (listener != null)
                listener.onPurchaseError(billingResult.a);
        }
    };


    public static void initClient(Context context, SetupListener callback) {
        Log.d("BillingManager", "initClient:");
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new d_2(null, true, context, purchaseUpdateListener);

        billingClient.b(new e() {
            @Override
            public void a(g billingResult) {
                Log.d("BillingManager", "onBillingSetupFinished:" + (billingResult.a == 0 ? "SUCCESS" : "FAIL"));
                if (listener != null) listener.onSetupFinished(billingResult.a == 0, billingResult.a);
                callback.onSetupResult(billingResult.a);
            }
        });
    }

    public static void loadProduct(Context context, ProductLoadListener callback) {
        Log.d("BillingManager", "loadProduct: ");
        if (billingClient == null || !billingClient.a()) {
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
            l listener2 = (billingResult, skuDetailsList2) -> {
                if (billingResult.a == 0) {
                    if (listener != null)
                        listener.onProductsLoaded(true, billingResult.a);
                    skuDetailsList = skuDetailsList2;
                } else {
                    if (listener != null)
                        listener.onProductsLoaded(false, billingResult.a);
                }
                callback.onSetupResult(billingResult.a);
            };

            d_2 client = (d_2) billingClient;
            if (!client.a()) {
                listener2.a(c.a.a.a.r.l, null);
            } else if (TextUtils.isEmpty("inapp")) {
                c.c.b.c.f.f.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                listener2.a(c.a.a.a.r.f, null);
            } else {
                ArrayList<s> skuParams = new ArrayList<>();
                for (String sku : requestedSkus) {
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuParams.add(new s(sku));
                }
                if (client.f(new z(client, "inapp", skuParams, listener2), 30000L, new d0(listener2), client.c()) == null) {
                    listener2.a(client.e(), null);
                }
            }
        }
    }

    public static void loadPurchasedItems(Context context, PurchasedItemsListener callback) {
        Log.d("BillingManager", "loadPurchasedItems: ");
        if (billingClient == null || !billingClient.a()) {
            initClient(context, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        loadPurchasedItems(context, callback);
                    else callback.onSetupResult(responseCode);
                }
            });
        } else {
            j purchasesListener = (billingResult, list) -> {

                if (billingResult.a == 0) {
                    Log.d("BillingManager", "Purchase List Size:" + list.size());
                    purchaseList = list;
                    if (listener != null)
                        listener.onPurchasedItemsLoaded(true, billingResult.a);
                } else {
                    if (listener != null)
                        listener.onPurchasedItemsLoaded(false, billingResult.a);
                }
                callback.onSetupResult(billingResult.a);
            };

            d_2 client = (d_2) billingClient;
            if (!client.a()) {
                purchasesListener.a(c.a.a.a.r.l, (List) c.c.b.c.f.f.l.f);
            } else if (TextUtils.isEmpty("inapp")) {
                c.c.b.c.f.f.a_2.f("BillingClient", "Please provide a valid SKU type.");
                purchasesListener.a(c.a.a.a.r.f, (List) c.c.b.c.f.f.l.f);
            } else if (client.f(new c.a.a.a.m(client, "inapp", purchasesListener), 30000L, new c0(purchasesListener), client.c()) == null) {
                purchasesListener.a(client.e(), (List) c.c.b.c.f.f.l.f);
            }
        }
    }

    public static void checkPurchasedItem(Context context, String sku, PurchaseCheckListener checkListener) {
        Log.d("BillingManager", "checkPurchasedItem: ");
        if (billingClient == null || !billingClient.a()) {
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
                    if (!purchase.c.optBoolean("acknowledged", true)) {
                        acknowledgePurchase(purchase);
                    }

                    Log.d("BillingManager", "checkPurchasedItem: " + purchase.b().size());
                    if (purchase.b().get(0).equals(sku)) {
                        checkListener.onCheckResult(0);
                        return;
                    }
                }
                checkListener.onCheckResult(-103);
            }
        }
    }

    public static void buySku(Activity activity, String sku) {
        Log.d("BillingManager", "buySku: ");
        if (billingClient == null || !billingClient.a()) {
            initClient(activity, new SetupListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    if (responseCode == 0)
                        buySku(activity, sku);
                    else {
                        if (listener != null)
                            listener.onBuyFlowResult(responseCode);
                    }
                }
            });
        } else {
            SkuDetails skuDetails = null;
            if (skuDetailsList == null) {
                loadProduct(activity, new ProductLoadListener() {
                    @Override
                    public void onSetupResult(int responseCode) {
                        if (responseCode == 0) {
                            buySku(activity, sku);
                        } else {
                            if (listener != null)
                                listener.onBuyFlowResult(responseCode);
                        }
                    }
                });
            } else {
                for (SkuDetails sd : skuDetailsList) {
                    if (sd.a().equals(sku)) {
                        skuDetails = sd;
                        break;
                    }
                }
                if (skuDetails == null) {
                    if (listener != null)
                        listener.onBuyFlowResult(-101);
                    return;
                }

                ArrayList<SkuDetails> skuList = new ArrayList<>();
                skuList.add(skuDetails);
                if (skuList.isEmpty()) {
                    throw new IllegalArgumentException("SkuDetails must be provided.");
                }
                int skuCount = skuList.size();
                for (int i = 0; i < skuCount; i++) {
                    if (skuList.get(i) == null) {
                        throw new IllegalArgumentException("SKU cannot be null.");
                    }
                }
                if (skuList.size() > 1) {
                    SkuDetails first = skuList.get(0);
                    String firstType = first.b();
                    int typeCount = skuList.size();
                    for (int i = 0; i < typeCount; i++) {
                        SkuDetails other = skuList.get(i);
                        if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
                                && !firstType.equals(other.b())) {
                            throw new IllegalArgumentException("SKUs should have the same type.");
                        }
                    }
                    String firstPackage = first.c();
                    int packageCount = skuList.size();
                    for (int i = 0; i < packageCount; i++) {
                        SkuDetails other = skuList.get(i);
                        if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
                                && !firstPackage.equals(other.c())) {
                            throw new IllegalArgumentException("All SKUs must have the same package name.");
                        }
                    }
                }

                f purchaseParams = new f();
                purchaseParams.a = !skuList.get(0).c().isEmpty();
                purchaseParams.b = null;
                purchaseParams.d = null;
                purchaseParams.c = null;
                purchaseParams.e = 0;
                purchaseParams.f = skuList;
                purchaseParams.g = false;

                d_2 client = (d_2) billingClient;
                g response;
                launch:
                {
                    if (!client.a()) {
                        response = c.a.a.a.r.l;
                        client.d(response);
                    } else {
                        ArrayList<SkuDetails> flowSkus = new ArrayList<>();
                        flowSkus.addAll(purchaseParams.f);
                        SkuDetails firstSku = flowSkus.get(0);
                        String skuType = firstSku.b();
                        if (skuType.equals("subs") && !client.h) {
                            c.c.b.c.f.f.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
                            response = c.a.a.a.r.n;
                            client.d(response);
                        } else if ((purchaseParams.g || purchaseParams.b != null || purchaseParams.d != null
                                || purchaseParams.e != 0 || purchaseParams.a) && !client.j) {
                            c.c.b.c.f.f.a_2.f("BillingClient",
                                    "Current client doesn't support extra params for buy intent.");
                            response = c.a.a.a.r.g;
                            client.d(response);
                        } else if (flowSkus.size() > 1 && !client.o) {
                            c.c.b.c.f.f.a_2.f("BillingClient",
                                    "Current client doesn't support multi-item purchases.");
                            response = c.a.a.a.r.o;
                            client.d(response);
                        } else {
                            String skuNames = "";
                            for (int i = 0; i < flowSkus.size(); i++) {
                                skuNames = skuNames + flowSkus.get(i);
                                if (i < flowSkus.size() - 1) {
                                    skuNames = skuNames.concat(", ");
                                }
                            }
                            c.c.b.c.f.f.a_2.e("BillingClient",
                                    "Constructing buy intent for " + skuNames + ", item type: " + skuType);
                            Future future;
                            if (client.j) {
                                boolean pendingPurchasesFlag = client.k;
                                boolean pendingPurchasesEnabled = client.p;
                                String libraryVersion = client.b;
                                Bundle extraParams = new Bundle();
                                extraParams.putString("playBillingLibraryVersion", libraryVersion);
                                int prorationMode = purchaseParams.e;
                                if (prorationMode != 0) {
                                    extraParams.putInt("prorationMode", prorationMode);
                                }
                                if (!TextUtils.isEmpty(purchaseParams.b)) {
                                    extraParams.putString("accountId", purchaseParams.b);
                                }
                                if (!TextUtils.isEmpty(purchaseParams.d)) {
                                    extraParams.putString("obfuscatedProfileId", purchaseParams.d);
                                }
                                if (purchaseParams.g) {
                                    extraParams.putBoolean("vr", true);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putStringArrayList("skusToReplace",
                                            new ArrayList<>(Arrays.asList(new String[]{null})));
                                }
                                if (!TextUtils.isEmpty(purchaseParams.c)) {
                                    extraParams.putString("oldSkuPurchaseToken", purchaseParams.c);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("paymentsPurchaseParams", null);
                                }
                                if (pendingPurchasesFlag && pendingPurchasesEnabled) {
                                    extraParams.putBoolean("enablePendingPurchases", true);
                                }
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                ArrayList<String> offerIds = new ArrayList<>();
                                ArrayList<Integer> offerTypes = new ArrayList<>();
                                ArrayList<String> serializedDocids = new ArrayList<>();
                                int flowSkuCount = flowSkus.size();
                                boolean hasOfferIdToken = false;
                                boolean hasOfferId = false;
                                boolean hasOfferType = false;
                                boolean hasSerializedDocid = false;
                                for (int i = 0; i < flowSkuCount; i++) {
                                    SkuDetails details = flowSkus.get(i);
                                    if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                        skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                                    }
                                    String originalJson = details.a;
                                    String offerIdToken = "";
                                    try {
                                        offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                                    } catch (JSONException ignored) {
                                        // keeps the empty offer id token
                                    }
                                    String offerId = details.b.optString("offer_id");
                                    int offerType = details.b.optInt("offer_type");
                                    String serializedDocid = details.b.optString("serializedDocid");
                                    offerIdTokens.add(offerIdToken);
                                    hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                    offerIds.add(offerId);
                                    hasOfferId |= !TextUtils.isEmpty(offerId);
                                    offerTypes.add(Integer.valueOf(offerType));
                                    hasOfferType |= offerType != 0;
                                    hasSerializedDocid |= !TextUtils.isEmpty(serializedDocid);
                                    serializedDocids.add(serializedDocid);
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                if (hasOfferIdToken) {
                                    if (!client.m) {
                                        response = c.a.a.a.r.h;
                                        client.d(response);
                                        break launch;
                                    }
                                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                }
                                if (hasOfferId) {
                                    extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                }
                                if (hasOfferType) {
                                    extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                }
                                if (hasSerializedDocid) {
                                    extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                                }
                                boolean hasSkuPackageName;
                                if (!TextUtils.isEmpty(firstSku.c())) {
                                    extraParams.putString("skuPackageName", firstSku.c());
                                    hasSkuPackageName = true;
                                } else {
                                    hasSkuPackageName = false;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    extraParams.putString("accountName", null);
                                }
                                if (flowSkus.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(flowSkus.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(flowSkus.size() - 1);
                                    for (int i = 1; i < flowSkus.size(); i++) {
                                        additionalSkus.add(flowSkus.get(i).a());
                                        additionalSkuTypes.add(flowSkus.get(i).b());
                                    }
                                    extraParams.putStringArrayList("additionalSkus", additionalSkus);
                                    extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                    String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                    extraParams.putString("proxyPackage", proxyPackage);
                                    try {
                                        extraParams.putString("proxyPackageVersion",
                                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                    } catch (PackageManager.NameNotFoundException notFound) {
                                        extraParams.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                int apiVersion;
                                if (client.n && hasSkuPackageName) {
                                    apiVersion = 15;
                                } else if (client.k) {
                                    apiVersion = 9;
                                } else {
                                    apiVersion = purchaseParams.g ? 7 : 6;
                                }
                                future = client.f(new f0(client, apiVersion, firstSku, skuType, purchaseParams, extraParams), 5000L, null, client.c_4);
                            } else {
                                future = client.f(new y(client, firstSku, skuType), 5000L, null, client.c_4);
                            }
                            try {
                                Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int responseCode = c.c.b.c.f.f.a_2.a(buyIntentBundle, "BillingClient");
                                c.c.b.c.f.f.a_2.d(buyIntentBundle, "BillingClient");
                                if (responseCode != 0) {
                                    c.c.b.c.f.f.a_2.f("BillingClient",
                                            "Unable to buy item, Error response code: " + responseCode);
                                    response = new g();
                                    response.a = responseCode;
                                    client.d(response);
                                    break launch;
                                }
                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                intent.putExtra("BUY_INTENT",
                                        (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                activity.startActivity(intent);
                            } catch (TimeoutException | CancellationException timeout) {
                                c.c.b.c.f.f.a_2.f("BillingClient",
                                        "Time out while launching billing flow: ; for sku: " + skuNames
                                                + "; try to reconnect");
                                response = c.a.a.a.r.m;
                                client.d(response);
                                break launch;
                            } catch (Exception exception) {
                                c.c.b.c.f.f.a_2.f("BillingClient",
                                        "Exception while launching billing flow: ; for sku: " + skuNames
                                                + "; try to reconnect");
                                response = c.a.a.a.r.l;
                                client.d(response);
                                break launch;
                            }
                            response = c.a.a.a.r.k;
                        }
                    }
                }
                if (listener != null)
                    listener.onBuyFlowResult(response.a);
            }
        }
    }

    public static void queryProduct(Context context, String sku, ProductQueryListener listener) {
        Log.d("BillingManager", "checkProduct: ");
        if (billingClient == null || !billingClient.a()) {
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
                    if (skuDetailsList.get(i).a().equals(sku)) {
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

    public static void consumePurchase(Context context, String sku, i consumeListener) {
        if (purchaseList == null) {
            loadPurchasedItems(context, new PurchasedItemsListener() {
                @Override
                public void onSetupResult(int responseCode) {
                    consumePurchase(context, sku, consumeListener);
                }
            });
        } else {
            for (Purchase purchase : purchaseList)
                if (purchase.b().get(0).equals(sku)) {
                    String purchaseToken = purchase.a();
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    h consumeParams = new h();
                    consumeParams.a = purchaseToken;

                    d_2 client = (d_2) billingClient;
                    if (!client.a()) {
                        consumeListener.a(c.a.a.a.r.l, consumeParams.a);
                    } else if (client.f(new x(client, consumeParams, consumeListener), 30000L, new b0(consumeListener, consumeParams), client.c()) == null) {
                        consumeListener.a(client.e(), consumeParams.a);
                    }
                    break;
                }
        }

    }

    public static void acknowledgePurchase(Purchase purchase) {
        String purchaseToken = purchase.a();
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        c.a.a.a.a_2 acknowledgePurchaseParams = new c.a.a.a.a_2();
        acknowledgePurchaseParams.a = purchaseToken;
        c.a.a.a.b_2 acknowledgeListener = billingResult -> {
            if (listener != null)
                listener.onAcknowledgeResult(billingResult.a);
        };
        d_2 client = (d_2) billingClient;
        if (!client.a()) {
            acknowledgeListener.a(c.a.a.a.r.l);
        } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
            c.c.b.c.f.f.a_2.f("BillingClient", "Please provide a valid purchase token.");
            acknowledgeListener.a(c.a.a.a.r.i);
        } else if (!client.k) {
            acknowledgeListener.a(c.a.a.a.r.b);
        } else if (client.f(new w(client, acknowledgePurchaseParams, acknowledgeListener), 30000L, new v(acknowledgeListener), client.c()) == null) {
            acknowledgeListener.a(client.e());
        }
    }

    //интерфейсы для колбэков
    public interface SetupListener {
        void onSetupResult(int responseCode);
    }

    public interface ProductLoadListener {
        void onSetupResult(int responseCode);
    }

    public interface PurchasedItemsListener {
        void onSetupResult(int responseCode);
    }

    public interface PurchaseCheckListener {
        void onCheckResult(int responseCode);
    }

    public interface ProductQueryListener {
        void onProductResult(SkuDetails skuDetails, int responseCode);
    }
}
