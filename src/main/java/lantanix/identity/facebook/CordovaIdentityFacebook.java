/*
 * A Cordova plugin whose "login" action returns the app id and token of a Facebook access token to
 * JavaScript. If the current token exists and has not expired, it answers at once. Otherwise it
 * starts a read-permission login for public_profile and keeps the caller's context in
 * currentCallbackContext. The activity result goes through callbackManager to onSuccess, onCancel
 * or onError, and each of these clears that context and answers it. Only one login can be pending
 * at a time.
 */
package lantanix.identity.facebook;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaIdentityFacebook extends CordovaPlugin implements FacebookCallback<LoginResult> {

    static final String TAG = "CordovaIdentityFacebook";
    CallbackManager callbackManager;
    CallbackContext currentCallbackContext;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        callbackManager = CallbackManager.Factory.create();
    
        // Registering here means any login result that callbackManager receives in
        // onActivityResult is delivered to this plugin's onSuccess, onCancel or onError.
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("login")) {
            this.login(args, callbackContext);
            return true;
        }
        // Returning false tells Cordova that the action is not handled by this plugin.
        return false;
    }

    private void login(JSONArray args, CallbackContext callbackContext) {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            // A pending login rejects the new caller and leaves the first context waiting.
            if (currentCallbackContext != null) {
                callbackContext.error("already in progress");
                return;
            }
            currentCallbackContext = callbackContext;


            LoginManager.getInstance().logInWithReadPermissions(cordova.getActivity(), List.of("public_profile"));
            // Without this, Cordova would not route the login activity's result to this plugin's
            // onActivityResult.
            cordova.setActivityResultCallback(this);
        } else {
            LoginResultCallback(accessToken, callbackContext);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the Facebook SDK, which then calls one of this class's
        // FacebookCallback methods.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void LoginResultCallback(AccessToken accessToken, CallbackContext callbackContext) {
        JSONObject jsonResult = new JSONObject();
        String appId = accessToken.getApplicationId();
        String tokenStr = accessToken.getToken();
        try {
            jsonResult.put("appid", appId);
            jsonResult.put("token", tokenStr);
        } catch (JSONException e) {
        }
        // Answers with an object shaped like {"appid": ..., "token": ...}.
        callbackContext.success(jsonResult);
    }

    // success
    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        if (accessToken.isExpired())
            return;

        if (currentCallbackContext != null) {
            CallbackContext callbackContext = currentCallbackContext;
            // The field is cleared before answering so that a later login call is not rejected as
            // already in progress.
            currentCallbackContext = null;  

            LoginResultCallback(accessToken, callbackContext);
        }
    }
    // cancel
    @Override
    public void onCancel() {
        if (currentCallbackContext != null) {
            CallbackContext callbackContext = currentCallbackContext;
            currentCallbackContext = null;
            callbackContext.error("canceled");
        }
    }
    // error
    @Override
    public void onError(FacebookException error) {
        if (currentCallbackContext != null) {
            CallbackContext callbackContext = currentCallbackContext;
            currentCallbackContext = null;
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null.
            callbackContext.error(String.valueOf(error.getMessage()));
        }
    }
}
