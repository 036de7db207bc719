/*
 * Exercises the billing plug-in against an in-process store. It covers the connection, purchases
 * that are unpaid, invalid, paid or already owned, and consuming a purchase so it can be bought
 * again.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store lives as long as the process, so each test buys its own products. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private final CordovaApp app = new CordovaApp();

    private CordovaApp.Result buy(String productId) throws Exception {
        return app.result(app.exec("GooglePlay", "launchBillingFlow", productId));
    }

    private static int errorCode(CordovaApp.Result result) throws Exception {
        assertFalse(result.ok);
        // Error payloads are objects whose code is a BillingResponseCode value.
        return ((JSONObject) result.payload).getInt("code");
    }

    private boolean queriedAgain(String productId) throws Exception {
        // A count of 0 returns what arrived after one pass of the looper. Each purchase is an
        // array whose third item is the product id.
        for (CordovaApp.Result result : app.results(app.exec("GooglePlay", "queryPurchases"), 0)) {
            if (((JSONArray) result.payload).getString(2).equals(productId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createBillingClientReportsTheConnection() throws Exception {
        assertEquals("callback message", app.result(app.exec("GooglePlay", "createBillingClient")).payload);
    }

    @Test
    public void unpaidPurchaseIsAnErrorAndBlankProductIdToo() throws Exception {
        assertEquals(BillingResponseCode.USER_CANCELED, errorCode(buy("gems.unpaid")));
        assertFalse(queriedAgain("gems.unpaid"));
        // A product id of a single space is rejected as unavailable.
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, errorCode(buy(" ")));
    }

    @Test
    public void paidPurchaseIsSentQueriedAgainAndOwned() throws Exception {
        // Only the next purchase is paid. Without this call a purchase ends as canceled, as the
        // test above shows.
        PlayStore.payNextPurchase();
        CordovaApp.Result result = buy("gems.paid");
        assertTrue(result.ok);
        JSONArray purchase = (JSONArray) result.payload;
        // The first item is a JSON string holding the signed data and its signature, and the
        // second item repeats the order id.
        JSONObject signedData = new JSONObject(purchase.getString(0));
        assertEquals("gems.paid", signedData.getJSONObject("signedData").getString("productId"));
        assertEquals(purchase.getString(1), signedData.getJSONObject("signedData").getString("orderId"));
        assertFalse(signedData.getString("signature").isEmpty());
        assertEquals("gems.paid", purchase.getString(2));
        assertTrue(queriedAgain("gems.paid"));
        // A paid product that has not been consumed cannot be bought a second time.
        assertEquals(BillingResponseCode.ITEM_ALREADY_OWNED, errorCode(buy("gems.paid")));
    }

    @Test
    public void handlePurchaseConsumesSoTheProductCanBeBoughtAgain() throws Exception {
        PlayStore.payNextPurchase();
        assertTrue(buy("gems.consumed").ok);
        // An id with no purchase leaves the existing purchase in place.
        app.exec("GooglePlay", "handlePurchase", "gems.unknown");
        assertTrue(queriedAgain("gems.consumed"));

        app.exec("GooglePlay", "handlePurchase", "gems.consumed");
        // Consuming removes the purchase from the query, so the product can be bought again.
        assertFalse(queriedAgain("gems.consumed"));
        PlayStore.payNextPurchase();
        assertTrue(buy("gems.consumed").ok);
    }
}
