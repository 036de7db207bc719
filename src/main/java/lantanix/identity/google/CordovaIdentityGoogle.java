/*
 * A Cordova plugin with two actions. "login" asks the androidx Credential Manager for a Sign in
 * with Google credential, using a web client id read from the Cordova preference
 * google_login_web_client_id. "IsServicesOK" reports whether Google Play services is available.
 * The login result arrives asynchronously on Cordova's thread pool. On success the plugin returns
 * the ID token and the "sub" claim, read from the token's payload without checking its signature.
 * On failure it returns a message and an error code: -210 when the user cancels and -1 otherwise.
 */
package lantanix.identity.google;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.util.Hex;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.text.Charsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaIdentityGoogle extends CordovaPlugin {

    static final String TAG = "CordovaIdentityGoogle";

    // return error codes
    static final int RPC_FAILED_USER_CANCELED = -210;
    /**
     * Sent as errCode for every credential error that is not a user cancellation.
     */
    static final int RPC_RESULT_FAILED = -1;

    // for IsServicesOK
    static final int WITHOUT_GOOGLE_SERVICES = -1;
    /**
     * Both availability codes are sent through success, never error, so callers must compare the
     * number they receive.
     */
    static final int GOOGLE_SERVICES_OK = 200;


    // for google login
    String m_serverWebClientID;

    /**
     * Created on the first login and reused by later logins.
     */
    CredentialManager mCredentialManager;

    // Logs the SHA1 fingerprint of each app signing certificate
    private void checkSignature() {
        // The application context is used for package lookups instead of the activity.
        Context context = this.cordova.getContext().getApplicationContext();
        PackageInfo packageInfo = null;
        try {
            // GET_SIGNATURES fills packageInfo.signatures, which may still be null, so the array
            // is checked before the loop.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null) {
                for (Signature signature : packageInfo.signatures) {
                    // A new digest is made for each signature, so each fingerprint covers only its
                    // own certificate bytes.
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(signature.toByteArray());

                    // A 20-byte SHA1 digest is logged as 40 uppercase hex characters.
                    Log.d(TAG, Hex.bytesToStringUppercase(md.digest()));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        
        // Falls back to an empty string when the preference is absent, and that value is passed
        // unchanged to the sign-in option.
        this.m_serverWebClientID = webView.getPreferences().getString("google_login_web_client_id", "");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("login")) {
            // Despite its name, this method is the only login path that execute dispatches to.
            this.login_new(args, callbackContext);
            return true;
        }
        else if (action.equals("IsServicesOK")) {
            this.IsServicesOK(args, callbackContext);
            return true;
        }

        return false;
    }

    private void login_new(JSONArray args, CallbackContext callbackContext) throws JSONException {
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(
                        this.m_serverWebClientID //-- "server client id" must be passed
                ).build();

        GetCredentialRequest.Builder credRequestBuilder = new GetCredentialRequest.Builder();
        GetCredentialRequest request = credRequestBuilder
                .addCredentialOption(signInWithGoogleOption)
                .build();

        // Created here on the first call rather than in pluginInitialize.
        if (mCredentialManager == null) {
            mCredentialManager = CredentialManager.create(this.cordova.getContext());
        }
        // The null cancellation signal means this code cannot cancel the request. The callbacks
        // run on Cordova's thread pool executor, not on the UI thread.
        mCredentialManager.getCredentialAsync(
                this.cordova.getContext(),
                request,
                null,
                this.cordova.getThreadPool(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(GetCredentialException e) {
                        int errCode = RPC_RESULT_FAILED;
                        // Cancellation is detected by comparing the exception's type string, so
                        // other exception types keep the default code of -1.
                        if (GetCredentialCancellationException.TYPE_GET_CREDENTIAL_CANCELLATION_EXCEPTION.equals(e.getType())) {
                            errCode = RPC_FAILED_USER_CANCELED;
                        }

                        JSONObject jsonResult = new JSONObject();
                        try {
                            // With org.json, putting a null localized message removes the key, so
                            // errMsg can be absent from the result.
                            jsonResult.put("errMsg", e.getLocalizedMessage());
                            jsonResult.put("errCode", errCode);
                        } catch (Exception ex) {}
                        callbackContext.error(jsonResult);
                    }

                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        Credential credential = getCredentialResponse.getCredential();
                        Bundle credentialData = credential.getData();

                        JSONObject jsonResult = new JSONObject();
                        // A credential of any other type is still reported through success, with
                        // an empty object {}.
                        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credentialData);

                            String id_token_str = googleIdTokenCredential.getIdToken();
                            try {
                                jsonResult.put("idToken", id_token_str);

                                // The payload is decoded only to read the "sub" claim. The token's
                                // signature is not verified here.
                                JSONObject obj_jwtDecoded = decodeJWTWithoutVerify(id_token_str);
                                if (obj_jwtDecoded != null && obj_jwtDecoded.has("sub")) {
                                    jsonResult.put("id", obj_jwtDecoded.getString("sub"));
                                } else {
                                    // When the payload cannot be decoded or has no "sub", id is
                                    // sent as the boolean false instead of a string.
                                    jsonResult.put("id", false);
                                }
                            } catch (JSONException e) {}
                        }

                        callbackContext.success(jsonResult);
                    }

                    private JSONObject decodeJWTWithoutVerify(String jwt) {
                        JSONObject decoded = null;

                        // The dot is escaped because split takes a regex. A JWT has the form
                        // header.payload.signature, which gives three parts.
                        String[] tokens = jwt.split("\\.");
                        // A token with any other number of parts makes this method return null.
                        if (tokens.length == 3) {
                            try {
                                String target = tokens[1];

                                // The payload uses the URL-safe Base64 alphabet. Malformed Base64
                                // throws IllegalArgumentException, which is caught below, and the
                                // method returns null.
                                byte[] decodedBytes = Base64.decode(target, Base64.URL_SAFE);
                                // The decoded bytes are read as UTF-8 JSON. A payload that is not
                                // a JSON object also leaves the result null.
                                decoded = new JSONObject(new String(decodedBytes, Charsets.UTF_8));
                            } catch (JSONException | IllegalArgumentException e) {}
                        }

                        return decoded;
                    }
                }
        );
    }

    private void IsServicesOK(JSONArray args, CallbackContext callbackContext) {
        // The Play services check needs the activity, so this action relies on
        // cordova.getActivity() being available.
        if (this.checkGooglePlayServices()) {
            callbackContext.success(GOOGLE_SERVICES_OK);
        }
        else {
            callbackContext.success(WITHOUT_GOOGLE_SERVICES);
        }
    }

    private boolean checkGooglePlayServices() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.cordova.getActivity());
        if (result != ConnectionResult.SUCCESS) {
            // Logs the reason for the failed result code at error level before reporting the
            // services as unavailable.
            Log.e(TAG, GoogleApiAvailability.getInstance().getErrorString(result));
            return false;
        }

        // Reached only when the result is SUCCESS, so the info log records the success status
        // string.
        Log.i(TAG, GoogleApiAvailability.getInstance().getErrorString(result));
        return true;
    }
}
