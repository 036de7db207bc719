/*
 * Cordova plugin that decides which WebView navigations open in the system's default handler
 * through an ACTION_VIEW intent instead of loading in place. JavaScript calls execute to set a
 * target=_blank switch and an exact-URL set, and onOverrideUrlLoading checks both on every
 * navigation.
 */
package cordova.plugins.customutils;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaCustomUtils extends CordovaPlugin {
	private static final String TAG = "CordovaCustomUtils";
	/**
	 * Defaults to true, so target=_blank URLs open externally until JavaScript turns this off.
	 */
	private boolean blankToOpenInSystem = true;
	/**
	 * Only key presence matters; stored values are always true.
	 */
	private Map<String, Boolean> filterUrls = new HashMap<String, Boolean>();

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("setBlankToOpenInSystem")) {
			/**
			 * 是否处理target="blank"的新窗口
			 */
			setBlankToOpenInSystem(args, callbackContext);
			return true;
		} else if (action.equals("setUrlToOpenInSystem")) {
			/**
			 * 设置URL，如果满足URL，则用系统打开
			 */
			setUrlToOpenInSystem(args, callbackContext);
			return true;
		}
		// Any other action returns false, so Cordova treats it as unhandled.
		return false;
	}

	@Override
	public boolean onOverrideUrlLoading(String url) {
		// Plain substring test, so target=_blank anywhere in the URL matches.
		if (blankToOpenInSystem && url.contains("target=_blank")) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			this.cordova.getActivity().startActivity(intent);
			// Returning true keeps the WebView from loading the URL itself.
			return true;
		} else if (filterUrls.containsKey(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			this.cordova.getActivity().startActivity(intent);
			return true;
		}
		return false;
	}

	private void setUrlToOpenInSystem(CordovaArgs args,
			CallbackContext callbackContext) {
		JSONArray us = args.optJSONArray(0);
		// A missing, non-array or empty first argument clears every URL.
		if (us != null && us.length() > 0) {
			for (int i = 0; i < us.length(); i++) {
				JSONObject jo = us.optJSONObject(i);
				String url = jo.optString("url");
				// A missing useSystem reads as false, which removes that URL.
				boolean useSystem = jo.optBoolean("useSystem");
				if (!filterUrls.containsKey(url)) {
					if (useSystem) {
						filterUrls.put(url, true);
					}
				} else {
					if (!useSystem) {
						filterUrls.remove(url);
					}
				}
			}
		} else {
			filterUrls.clear();
		}
		callbackContext.success();
	}

	private void setBlankToOpenInSystem(CordovaArgs args,
			CallbackContext callbackContext) {
		// A missing argument reads as false.
		blankToOpenInSystem = args.optBoolean(0);
		callbackContext.success();
	}
}
