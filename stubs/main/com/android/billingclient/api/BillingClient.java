/* Stand-in for Play Billing Library 3.x and the Play store: see README. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Asks PlayStore; asynchronous answers come later on the main looper, as the library's do. */
public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked here, while the library's build throws IllegalArgumentException when
         * no listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always finishes OK here, and no call checks that it ran; the library can report setup
     * errors or a disconnect, and answers SERVICE_DISCONNECTED to calls made while not connected.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(OK));
    }

    /** Every non-blank product id is an in-app product. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            if (sku.trim().isEmpty()) {
                BillingResult unavailable = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No product has a blank id");
                mainHandler.post(() -> listener.onSkuDetailsResponse(unavailable, null));
                return;
            }
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(OK, details));
    }

    /** Opens the purchase; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (PlayStore.owns(sku)) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, sku + " is already owned");
        }
        Purchase purchase = PlayStore.buy(sku);
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
            }
        });
        return OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(PlayStore.owned());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = PlayStore.consume(params.purchaseToken)
                ? OK : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing owned has this token");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
