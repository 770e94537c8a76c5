// Stand-in for Play Billing (a store service, not to be had here): a store held in memory, empty
// and unpaid. Only a test's own call adds a product (addProduct) or a paid purchase (addPurchase).
// Listeners are called on the main thread; while not connected, requests answer
// SERVICE_DISCONNECTED with empty lists.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static synchronized void addProduct(ProductDetails productDetails) {
        products.put(productDetails.getProductId(), productDetails);
    }

    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public static synchronized List<Purchase> getStoredPurchases() {
        return new ArrayList<>(purchases);
    }

    public static synchronized void clearStore() {
        products.clear();
        purchases.clear();
    }

    /**
     * The context is ignored here; the library binds to the store app through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always succeeds after one posted message, and onBillingServiceDisconnected is never
     * called; the library reports lost connections through that callback.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ProductDetails details = products.get(product.getProductId());
                    if (details != null && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
            }
        }
        BillingResult result = result();
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    /**
     * The params are ignored, so every stored purchase is returned whatever its type; the library
     * returns only purchases of the requested product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                found.addAll(purchases);
            }
        }
        BillingResult result = result();
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result, found));
    }

    /**
     * Nobody pays here: a launched flow ends as cancelled by the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result();
        }
        List<String> ids = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            ids.add(item.getProductDetails().getProductId());
        }
        Log.i("BillingClient", "launchBillingFlow " + ids);
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return result();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(token)) {
                        purchases.remove(purchase);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> responseListener.onConsumeResponse(result, token));
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * A no-op here; in the library this enables pending purchases, and building a client
         * without it fails.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
