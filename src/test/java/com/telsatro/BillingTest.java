/*
 * Checks the billing calls of the page bridge against products and purchases that are registered
 * on BillingClient before the activity starts. It reads the JavaScript calls the app makes back
 * into the page. The first test follows the whole path: purchase updates on event 20, product
 * details, a purchase attempt, recording and consuming a purchase, and no callbacks after event
 * 21.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BillingTest extends PageTest {
    /**
     * The callback expected when a purchase does not go ahead: response code 1 and three
     * "undefined" arguments.
     */
    private static final String CANCELLED = "onSkuPurchaseUpdate(1, \"undefined\", \"undefined\", \"undefined\")";

    @Test
    public void productsPurchasesAndConsume() throws Exception {
        BillingClient.addProduct(new ProductDetails("coins_100", BillingClient.ProductType.INAPP, "Coins", "100 coins",
                new ProductDetails.OneTimePurchaseOfferDetails("1.99 EUR", 1990000, "EUR")));
        BillingClient.addProduct(new ProductDetails("coins_500", BillingClient.ProductType.INAPP, "More coins", "500 coins", null));
        BillingClient.addPurchase(new Purchase("GPA.1", "token1", Arrays.asList("coins_100"), Purchase.PurchaseState.PURCHASED));
        BillingClient.addPurchase(new Purchase("GPA.2", "token2", Arrays.asList("coins_500"), Purchase.PurchaseState.PENDING));
        JavaScript page = bridge(start(intent(Intent.ACTION_MAIN)));
        calls();

        // Only the purchased item is reported, and the pending GPA.2 purchase produces no call.
        page.postEvent(20);
        assertEquals(Arrays.asList("onSkuPurchaseUpdate(0, \"coins_100\", \"GPA.1\", \"token1\")"), calls());

        // "gone" matches no registered product, so two entries come back. coins_500 has no
        // one-time offer, so its entry carries no price fields.
        page.requestSkuDetails("coins_100,coins_500,gone");
        String call = calls().get(0);
        assertEquals("onSkuDetailsResponse(0, ", call.substring(0, 24));
        // Characters 0 to 23 are the prefix "onSkuDetailsResponse(0, ". The rest, without the
        // closing parenthesis, is a quoted JSON string, which JSONTokener unquotes before
        // JSONObject parses it.
        JSONArray skus = new JSONObject((String) new JSONTokener(call.substring(24, call.length() - 1)).nextValue()).getJSONArray("skus");
        assertEquals("{\"description\":\"100 coins\",\"sku\":\"coins_100\",\"title\":\"Coins\",\"type\":\"inapp\","
                + "\"price\":\"1.99 EUR\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\"}", skus.getJSONObject(0).toString());
        assertFalse(skus.getJSONObject(1).has("price"));
        assertEquals(2, skus.length());

        assertEquals(-1, page.startPurchaseSku("coins_100"));
        assertEquals(Arrays.asList(CANCELLED), calls());
        List<ShadowLog.LogItem> flows = ShadowLog.getLogsForTag("BillingClient");
        assertEquals("launchBillingFlow [coins_100]", flows.get(flows.size() - 1).msg);

        // Recording the purchase leads to a consume, and idle() runs the queued work. One of the
        // two stored purchases is then left, and event 20 reports nothing.
        page.onSkuPurchaseRecorded("GPA.1", "coins_100", "token1");
        idle();
        assertEquals(1, BillingClient.getStoredPurchases().size());
        page.postEvent(20);
        assertEquals(0, calls().size());

        // After event 21 a purchase attempt sends no callback at all.
        page.postEvent(21);
        page.startPurchaseSku("coins_100");
        assertEquals(0, calls().size());
    }

    @Test
    public void purchaseBeforeConnectionWaitsForIt() {
        BillingClient.addProduct(new ProductDetails("coins_100", BillingClient.ProductType.INAPP, "Coins", "100 coins", null));
        JavaScript page = bridge(start(intent(Intent.ACTION_MAIN)));
        calls();
        page.startPurchaseSku("coins_100");
        assertEquals(Arrays.asList(CANCELLED), calls());
    }
}
