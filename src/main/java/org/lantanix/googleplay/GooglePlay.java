/*
 * Runs Google Play in-app purchases for a Cordova app through the Play Billing client. initialize
 * builds the client with purchasesUpdatedListener. createBillingClient connects it, and
 * launchBillingFlow looks up one product's details and opens the purchase screen. Completed
 * purchases come back asynchronously through the listener and are kept in purchaseMap by SKU until
 * the handlePurchase action consumes them. queryPurchases re-reports purchased items that are not
 * yet acknowledged. Results and errors all go to the one stored callbackContext with keepCallback
 * set, so a single JavaScript callback keeps receiving them.
 */
package org.lantanix.googleplay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay extends CordovaPlugin {
    private BillingClient mBillingClient = null;
    private List<SkuDetails> skuDetailsList = null;
    /**
     * Every execute call overwrites this field, so asynchronous results from earlier requests go
     * to whichever callback arrived last.
     */
    private CallbackContext callbackContext = null;
    /**
     * Keyed by SKU, so a second purchase of the same SKU replaces the earlier entry. The listener
     * and queryPurchases add entries, and the handlePurchase action removes them.
     */
    private HashMap<String,Purchase> purchaseMap = new HashMap<String,Purchase>();

    private  PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // An OK code with a null list also goes to the error branch, which sends the OK code
            // and its debug message as an ERROR result.
            if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK && purchases != null){
                for (Purchase purchase : purchases){
                    purchaseMap.put(purchase.getSku(),purchase);
                    JSONArray resultArray = getResultJSONArrayByPurchases(purchase);
                    PluginResult result = new PluginResult(PluginResult.Status.OK,resultArray);
                    // keepCallback keeps the JavaScript callback registered. Without it, Cordova
                    // would drop the callback after the first result, and later purchases in this
                    // loop would not be delivered.
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }else{
                notifyClientErrorMessage(billingResult);
            }
        }
    };

    @Override
    public boolean execute(String action, CordovaArgs data, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext  = callbackContext;
        if (action.equals("createBillingClient")) {
            startConnection();
            return true;
        }

        if (action.equals("queryPurchases")) {
            queryPurchases();
            return true;
        }

        if("launchBillingFlow".equals(action)){
            this.querySkuDetailsAsync(data.getString(0));
            return true;
        }

        if("handlePurchase".equals(action)){
            String productID = data.getString(0);
            // An unknown id is ignored and the call still returns true. The entry is removed right
            // after handlePurchase is called, even when that method's state check skips
            // consumption, so a repeat call for the same id does nothing.
            if(purchaseMap.containsKey(productID)){
                this.handlePurchase(purchaseMap.get(productID));
                purchaseMap.remove(productID);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns [signedText, orderId, sku]. signedText is JSON built by string concatenation: the
     * purchase's original JSON is embedded as an object under signedData and the signature as a
     * quoted string, giving {"signedData": {...}, "signature":"abc"}.
     */
    private JSONArray getResultJSONArrayByPurchases(Purchase purchase){
        JSONArray resultArray = new JSONArray();
        String signedData = "{\"signedData\": "+purchase.getOriginalJson()+", \"signature\":\""+purchase.getSignature()+"\"}";
        resultArray.put(signedData);
        resultArray.put(purchase.getOrderId());
        resultArray.put(purchase.getSku());
        return resultArray;
    }

    private void notifyClientErrorMessage(BillingResult billingResult){
        JSONObject errorMessage = new JSONObject();
        try {
            errorMessage.put("code",billingResult.getResponseCode());
            errorMessage.put("message",billingResult.getDebugMessage());
        }catch (JSONException e){
            e.printStackTrace();
        }
        PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR,errorMessage);
        errorResult.setKeepCallback(true);
        callbackContext.sendPluginResult(errorResult);
    }

    /**
     * Reads the client's cached in-app purchases synchronously and re-sends each purchased,
     * unacknowledged one. A null result or a null list sends nothing at all.
     */
    private void queryPurchases(){
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(result == null || result.getPurchasesList() == null){
            return;
        }

        for (Purchase purchase : result.getPurchasesList()){
            if( purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED
                    && !purchase.isAcknowledged()){
                purchaseMap.put(purchase.getSku(),purchase);
                JSONArray resultArray = getResultJSONArrayByPurchases(purchase);
                PluginResult resultCallback= new PluginResult(PluginResult.Status.OK,resultArray);
                resultCallback.setKeepCallback(true);
                callbackContext.sendPluginResult(resultCallback);
            }
        }
    }

    /**
     * Consumes the purchase rather than only acknowledging it, so the same product can be bought
     * again. Only purchases in the PURCHASED state that are not yet acknowledged qualify.
     */
    private void handlePurchase(Purchase purchase){
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged()) {
            //确认购买
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    billingResult.getResponseCode();
                }
            });
        }
    }

    /**
     * Only a successful setup reaches JavaScript, as an OK string result with keepCallback set. A
     * failed setup is only printed to standard output. A disconnect calls startConnection again at
     * once, with no delay and no retry limit.
     */
    private void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    System.out.println("Finished=======连接google成功");
                    PluginResult result = new PluginResult(PluginResult.Status.OK,"callback message");
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }else{
                    System.out.println("Finished=======连接google失败");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away.
                startConnection();
            }
        });
    }

    /**
     * Queries details for the single given product id and launches the purchase screen for each
     * SkuDetails returned. The outcome of the purchase arrives later through
     * purchasesUpdatedListener, not here.
     */
    private void querySkuDetailsAsync(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> detailsList) {
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null){
                            notifyClientErrorMessage(billingResult);
                            return;
                        }

                        skuDetailsList = detailsList;
                        for (SkuDetails details : skuDetailsList){
                            //启动谷歌支付界面
                            BillingFlowParams flowParams = BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(details).build();
                            BillingResult responseResult = mBillingClient
                                    .launchBillingFlow(cordova.getActivity(),flowParams);
                            if (responseResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                                notifyClientErrorMessage(responseResult);
                            }
                        }
                    }
                });
    }

    /**
     * The client must exist before any action runs, because startConnection, queryPurchases and
     * the other methods use mBillingClient without a null check.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mBillingClient = BillingClient.newBuilder(cordova.getActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }
}
