/*
 * Bridges JavaScript calls to the TalkingData analytics SDK as a Cordova plugin. execute matches
 * the action name and passes the JSON argument array to a private handler, which reads its
 * arguments by position and then reports success on the callback. The login and event handlers
 * forward their data to TalkingDataSDK. A missing or mistyped argument raises JSONException out of
 * execute, so no success is sent in that case.
 */
package com.evrivio.talkingdata;

import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingdataCordova extends CordovaPlugin {
    private static final String TAG = "TalkingdataCordova";
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returning false for an unmatched action makes Cordova report an invalid action to the
     * caller. Every matched action returns true once its handler finishes without throwing.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result;
        if (action.equals("init")) {
            this.Init(args, callbackContext);
            result = true;
        } else if (action.equals("onLogin")) {
            this.onLogin(args,callbackContext);
			result = true;
        } else if (action.equals("onPay")) {
            this.onPay(args,callbackContext);
			result = true;
        } else if (action.equals("onConsume")) {
            this.onConsume(args,callbackContext);
			result = true;
        }else if (action.equals("onEvent")) {
            this.onEvent(args,callbackContext);
			result = true;
        }else {
            result = false;
        }
		return result;
    }

	private void Init(JSONArray data, CallbackContext callbackContext)throws JSONException {
		callbackContext.success();
	}

	/**
	 * Expects args[0] to be an object with string fields accountId and accountName. The profile
	 * gets a name only when the name differs from the id: accountId "42" with accountName "42"
	 * logs in with a nameless profile, while accountName "Ann" is set.
	 */
	private void onLogin(JSONArray data, CallbackContext callbackContext)throws JSONException {
		JSONObject jsonObject=data.getJSONObject(0);

		String accountId = jsonObject.getString("accountId");
		String accountName = jsonObject.getString("accountName");
        TalkingDataProfile profile=TalkingDataProfile.createProfile();
        if(!accountName.equals(accountId)){
            profile.setName(accountName);
        }
		TalkingDataSDK.onLogin(accountId,profile);
		callbackContext.success();
	}

	private void onConsume(JSONArray data, CallbackContext callbackContext)throws JSONException {
		Double  price = data.getDouble(0);
		String  itemName = data.getString(1);

		callbackContext.success();
	}

	private void onPay(JSONArray data, CallbackContext callbackContext)throws JSONException {
		String orderId = data.getString(0);
		Double  price = data.getDouble(1);
		String  itemName = data.getString(2);
		String  currency = data.getString(3);

		callbackContext.success();
	}

	/**
	 * Expects args[0] to be the event id and args[1] a flat object. Each value is copied through
	 * getString, so a number 3 arrives in the map as the string "3".
	 */
	private void onEvent(JSONArray data, CallbackContext callbackContext)throws JSONException {
		String eventId = data.getString(0);
		JSONObject jsonObject=data.getJSONObject(1);
        Map<String,Object> map = new HashMap<String,Object>();
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
			String key = keys.next();
		    map.put(key,jsonObject.getString(key));
        }
		TalkingDataSDK.onEvent(this.cordova.getContext(),eventId,0,map);
		callbackContext.success();
	}
}
