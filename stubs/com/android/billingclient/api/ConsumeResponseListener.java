// Stand-in for Play Billing (a store service, not to be had here): a callback of the store.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
