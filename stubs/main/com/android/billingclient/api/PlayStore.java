/* Stand-in for Play Billing Library 3.x and the Play store: see README. */
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store: the user's owned purchases, by token, while the process lives. Every purchase goes
 * unpaid unless a test's own call to payNextPurchase has set the next one paid.
 */
public final class PlayStore {
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean nextPurchasePaid = false;
    private static KeyPair signingKey;
    private static int orders = 0;

    private PlayStore() {}

    /** For tests only: the user pays for the next purchase. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    static synchronized boolean owns(String sku) {
        return owned.values().stream().anyMatch(purchase -> purchase.getSku().equals(sku));
    }

    /** The paid purchase of sku, owned from then on, or null when the user does not pay. */
    static synchronized Purchase buy(String sku) {
        if (!nextPurchasePaid) {
            return null;
        }
        nextPurchasePaid = false;
        try {
            String json = new JSONObject()
                    .put("orderId", String.format("GPA.%04d", ++orders))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .toString();
            // The key is made fresh in each process and its public half is never handed out, so
            // this signature cannot pass a check against the app's Play Console key, as the
            // store's own signatures do.
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
            owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }
}
