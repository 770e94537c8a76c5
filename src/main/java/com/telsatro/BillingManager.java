/*
 * Wraps the Play Billing client so the activity's JavaScript bridge can list, buy and consume
 * one-time in-app products. The constructor builds the client with this object as its purchase
 * listener, and start() connects and then re-reads owned purchases, which come back through the
 * same onPurchasesUpdated callback as new purchases. The connection listener sets and clears
 * mIsServiceConnected, and executeServiceRequest uses it to run a request at once or to reconnect
 * first. Results reach mActivity.getJavaScript() as a response code plus strings or a JSON text.
 */
package com.telsatro;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * startPurchaseSku returns this value on every path; the real outcome of a purchase arrives
     * later through onPurchasesUpdated.
     */
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private BillingClient mBillingClient;
    private final TelsatroActivity mActivity;
    /**
     * Becomes true only once setup finishes with OK, and false when the service reports a
     * disconnect.
     */
    private boolean mIsServiceConnected;

    public BillingManager(TelsatroActivity activity) {
        mActivity = activity;
        // The client accepts pending purchases, and onPurchasesUpdated skips them until their
        // state is PURCHASED.
        mBillingClient =
                BillingClient.newBuilder(activity)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
    }

    /**
     * The owned-purchase query runs only after a setup that returns OK, so the JavaScript side
     * hears about earlier purchases only on a successful connect.
     */
    public void start() {
        startServiceConnection(
                () -> {
                    // we always use onPurchasesUpdated(), no need to store the result
                    mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            this::onPurchasesUpdated);
                });
    }

    public void stop() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * After this the client reference is gone, and only stop() checks for null, so the manager
     * should not be used again.
     */
    public void destroy() {
        stop();
        mBillingClient = null;
    }

    @Override
    public void onPurchasesUpdated(
            BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        Utils.log("onPurchasesUpdated " + responseCode);

        // When no list comes back, one callback still carries the response code, with the string
        // "undefined" in each of the three text fields.
        if (purchases == null) {
            mActivity.getJavaScript().onSkuPurchaseUpdate(
                    responseCode, "undefined", "undefined", "undefined");
            return;
        }

        // One callback is made per product per completed purchase; a purchase holding two products
        // gives two calls that share its orderId and purchaseToken.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Utils.log("purchase state: " + purchase.getPurchaseState());
                continue;
            }
            String orderId = purchase.getOrderId();
            String purchaseToken = purchase.getPurchaseToken();
            Utils.log("orderId: " + orderId);

            List<String> products = purchase.getProducts();
            for (String sku : products) {
                Utils.log("sku: " + sku);
                mActivity.getJavaScript().onSkuPurchaseUpdate(
                        responseCode, sku, orderId, purchaseToken);
            }
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        int responseCode = result.getResponseCode();
                        Utils.log("onBillingSetupFinished() " + responseCode);
                        // A non-OK setup leaves the flag false and drops executeOnSuccess, so the
                        // queued request is never run.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            mIsServiceConnected = true;
                            if (executeOnSuccess != null) {
                                executeOnSuccess.run();
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Utils.log("onBillingServiceDisconnected()");
                        mIsServiceConnected = false;
                    }
                });
    }

    /**
     * Runs the request at once when connected; otherwise it reconnects and runs the request only
     * after a successful setup.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Calls the client directly instead of going through executeServiceRequest, so it relies on
     * start() having connected already.
     */
    public void requestSkuDetails(String[] skuList) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    Utils.log("onSkuDetailsResponse() " + responseCode);

                    JSONObject details = new JSONObject();
                    JSONArray array = new JSONArray();
                    // If no product matches, the JSON sent is {"skus":[]}, and the response code
                    // tells the caller why.
                    for (ProductDetails skuDetails : productDetailsList) {
                        Utils.log("sku: " + skuDetails.getProductId());
                        array.put(jsonFromProductDetails(skuDetails));
                    }
                    try {
                        details.put("skus", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String finalDetails = details.toString();
                    Utils.log(finalDetails);

                    try {
                        // The JavaScript bridge is called on the UI thread, because the billing
                        // callback is not guaranteed to arrive there.
                        mActivity.runOnUiThread(() -> {
                            mActivity.getJavaScript().onSkuDetailsResponse(
                                    responseCode, finalDetails);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Builds the product entry sent to JavaScript; priceAmountMicros is the price times one
     * million, so 1.99 becomes 1990000.
     */
    private JSONObject jsonFromProductDetails(ProductDetails productDetails) {
        JSONObject skus = new JSONObject();
        try {
            skus.put("description", productDetails.getDescription());
            skus.put("sku", productDetails.getProductId());
            skus.put("title", productDetails.getTitle());
            skus.put("type", productDetails.getProductType());

            ProductDetails.OneTimePurchaseOfferDetails
                    offerDetails =
                    productDetails.getOneTimePurchaseOfferDetails();
            // Products without a one-time offer get no price, priceAmountMicros or
            // priceCurrencyCode keys.
            if (offerDetails != null) {
                skus.put("price", offerDetails.getFormattedPrice());
                skus.put("priceAmountMicros", offerDetails.getPriceAmountMicros());
                skus.put("priceCurrencyCode", offerDetails.getPriceCurrencyCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skus;
    }

    /**
     * Looks the product up again before each purchase, because the flow needs a fresh
     * ProductDetails object, not just the id.
     */
    private void launchBillingFlow(String sku) {
        ImmutableList<QueryProductDetailsParams.Product> productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // The flow opens only for an entry whose id equals the requested sku; if none
                    // matches, nothing is launched and no callback reaches JavaScript.
                    for (ProductDetails productDetails : productDetailsList) {
                        if (productDetails.getProductId().equals(sku)) {
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .build());

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        }
                    }
                });
    }

    /**
     * When not connected, executeServiceRequest sees the same false flag and reconnects before it
     * launches the flow.
     */
    public int startPurchaseSku(final String sku) {
        Utils.log("startPurchaseSku() " + sku);
        if (mIsServiceConnected) {
            launchBillingFlow(sku);
        } else {
            executeServiceRequest(() -> launchBillingFlow(sku));
        }

        return BILLING_MANAGER_NOT_INITIALIZED;
    }

    /**
     * Consuming a purchase lets the same in-app product be bought again; the result is only logged
     * and never passed back to JavaScript.
     */
    public void consumeSku(String purchaseToken) {
        Utils.log("consumeSku()");
        executeServiceRequest(() -> {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            ConsumeResponseListener listener = (billingResult, token) -> Utils.log(
                    "onConsumeResponse() " + billingResult.getResponseCode());
            mBillingClient.consumeAsync(consumeParams, listener);
        });
    }
}
