/*
 * Tests the Facebook login plug-in without the real login screen: tokens are built directly, the
 * started FacebookActivity intent is captured, and its result is fed back to the activity. It
 * covers answering with a still-valid token, allowing one login at a time, and cancel and error
 * results.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaIdentityFacebookTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final CordovaApp app = new CordovaApp();

    /**
     * Builds a token for the fixed app id and user, expiring expiresIn ms from now; a negative
     * value gives one that has already expired.
     */
    private static AccessToken token(String token, long expiresIn) {
        return new AccessToken(token, "1234567890123456", "user-1", Collections.singleton("public_profile"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + expiresIn), null, null);
    }

    /** The call's one answer as "ok {appid, token}" or "error message". */
    private String answer(String callbackId) throws Exception {
        CordovaApp.Result result = app.result(callbackId);
        // Success payloads are JSON objects with appid and token, while errors are plain messages.
        return (result.ok ? "ok " : "error ") + result.payload;
    }

    /** The login screen that the plug-in opened for a result. */
    private Intent loginScreen() {
        // Fails if the plug-in did not start an activity for a result.
        Intent screen = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), screen.getComponent().getClassName());
        return screen;
    }

    /** The screen answers as FacebookActivity would: the result's request is the one it was started with. */
    private void screenAnswers(Intent screen, int resultCode, boolean withToken) {
        // The result must carry the same request the screen received, so it is read back out of
        // the started intent.
        LoginClient.Request request = screen.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        LoginClient.Result result = withToken
                ? LoginClient.Result.createTokenResult(request, token("new-token", DAY))
                : LoginClient.Result.createErrorResult(request, "Login failed", null);
        // Delivering the result to the activity lets Cordova pass it on to the plug-in that
        // started the screen.
        shadowOf(app.activity).receiveResult(screen, resultCode, new Intent().putExtra(LoginFragment.RESULT_KEY, result));
    }

    @Test
    public void loginAnswersTheCurrentTokenAtOnce() throws Exception {
        AccessToken.setCurrentAccessToken(token("current-token", DAY));
        assertEquals("ok {\"appid\":\"1234567890123456\",\"token\":\"current-token\"}",
                answer(app.exec("CordovaIdentityFacebook", "login")));
    }

    @Test
    public void loginWithoutTokenOpensTheLoginScreenAndRefusesASecondLoginMeanwhile() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        String first = app.exec("CordovaIdentityFacebook", "login");
        Intent screen = loginScreen();
        // This login is asked while the first one waits on the screen. It is refused at once, and
        // the first stays pending.
        assertEquals("error already in progress", answer(app.exec("CordovaIdentityFacebook", "login")));

        screenAnswers(screen, Activity.RESULT_OK, true);
        assertEquals("ok {\"appid\":\"1234567890123456\",\"token\":\"new-token\"}", answer(first));
        // A successful login also becomes the SDK's current token.
        assertEquals("new-token", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void expiredTokenOpensTheLoginScreenWhichCanBeCanceledOrFail() throws Exception {
        AccessToken.setCurrentAccessToken(token("expired-token", -DAY));
        String canceled = app.exec("CordovaIdentityFacebook", "login");
        // RESULT_CANCELED decides the outcome even though a token is attached.
        screenAnswers(loginScreen(), Activity.RESULT_CANCELED, true);
        assertEquals("error canceled", answer(canceled));

        String failed = app.exec("CordovaIdentityFacebook", "login");
        screenAnswers(loginScreen(), Activity.RESULT_OK, false);
        assertEquals("error Login failed", answer(failed));
    }
}
