/* Stand-in for Play Billing Library 3.x and the Play store: see README. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
