/*
 * Stand-in for the device's credential service, which Robolectric lacks: a shadow of
 * android.credentials.CredentialManager.getCredential, listed in robolectric.properties. As the
 * account chooser, it answers Sign in with Google with a Google ID token for the device's first
 * Google account, aud being the request's server client id; with none, TYPE_NO_CREDENTIAL. The
 * user cancels (TYPE_USER_CANCELED) only where a test has called cancelNextSignIn.
 */
package org.lantanix.app.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID";
    private static boolean userCancelsNext = false;
    private static KeyPair signingKey;

    /** For tests only: the user cancels the next sign-in. */
    public static synchronized void cancelNextSignIn() {
        userCancelsNext = true;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // The cancellation signal is ignored here, while the platform ends a request once it is
        // canceled.
        String serverClientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            Bundle data = option.getCredentialRetrievalData();
            if (data.containsKey(SERVER_CLIENT_ID)) {
                serverClientId = data.getString(SERVER_CLIENT_ID);
            }
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (serverClientId == null || accounts.length == 0) {
            GetCredentialException error = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device");
            executor.execute(() -> callback.onError(error));
        } else if (takeUserCancels()) {
            GetCredentialException error = new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user canceled the sign-in");
            executor.execute(() -> callback.onError(error));
        } else {
            String email = accounts[0].name;
            Bundle data = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email, serverClientId)).build().getData();
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        }
    }

    private static synchronized boolean takeUserCancels() {
        boolean cancels = userCancelsNext;
        userCancelsNext = false;
        return cancels;
    }

    /** header.payload.signature, each base64url, signed RS256 with this service's key. */
    private static synchronized String idToken(String email, String audience) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        try {
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            byte[] account = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            // The payload holds only aud, email and sub, with no iss, iat or exp as Google's ID
            // tokens carry, and the key is made in this process, so checks of issuer, expiry or
            // Google's public keys would reject it. sub is the email's SHA-256 read as a positive
            // number mod 10^21, so the same email always gets the same value of at most 21 digits.
            JSONObject payload = new JSONObject().put("aud", audience).put("email", email)
                    .put("sub", new BigInteger(1, account).mod(BigInteger.TEN.pow(21)).toString());
            String signed = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            return signed + "." + base64.encodeToString(signature.sign());
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
