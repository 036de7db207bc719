/*
 * Checks the Google sign-in plug-in. A successful login returns a three-part ID token whose claims
 * match the answer and the app's settings, failures carry an error code, and the services check
 * answers -1 here.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantanix.app.standin.ShadowCredentialManager;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaIdentityGoogleTest {
    private final CordovaApp app = new CordovaApp();

    /**
     * Asserts the outcome and returns the JSON payload, which holds idToken and id on success and
     * errCode and errMsg on failure.
     */
    private JSONObject login(boolean ok) throws Exception {
        CordovaApp.Result result = app.result(app.exec("CordovaIdentityGoogle", "login"));
        assertEquals(ok, result.ok);
        return (JSONObject) result.payload;
    }

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(app.activity)).addAccount(new Account("mia@gmail.com", "com.google"));
    }

    @Test
    public void loginAnswersTheIdTokenAndItsSubject() throws Exception {
        addGoogleAccount();
        JSONObject answer = login(true);
        String[] idToken = answer.getString("idToken").split("\\.");
        assertEquals(3, idToken.length);
        // The middle part is URL-safe Base64 JSON holding the claims.
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken[1], Base64.URL_SAFE), "UTF-8"));
        assertEquals(claims.getString("sub"), answer.getString("id"));
        assertEquals("mia@gmail.com", claims.getString("email"));
        // The audience must be the web client id from the config.xml preferences.
        assertEquals(app.webView.getCordovaWebView().getPreferences().getString("google_login_web_client_id", null),
                claims.getString("aud"));
    }

    @Test
    public void loginWithoutAccountOrCanceledIsAnErrorWithItsCode() throws Exception {
        // With no Google account on the device, login fails with -1.
        assertEquals(-1, login(false).getInt("errCode"));
        addGoogleAccount();
        // Makes the next sign-in end as canceled, which the plug-in reports as -210.
        ShadowCredentialManager.cancelNextSignIn();
        JSONObject canceled = login(false);
        assertEquals(-210, canceled.getInt("errCode"));
        assertFalse(canceled.getString("errMsg").isEmpty());
    }

    @Test
    public void servicesCheckAnswersMinusOneWithoutPlayServices() throws Exception {
        CordovaApp.Result result = app.result(app.exec("CordovaIdentityGoogle", "IsServicesOK"));
        assertTrue(result.ok);
        assertEquals(-1, result.payload);
    }
}
