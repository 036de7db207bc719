/*
 * Gives tests a running app and a scripted JavaScript side. The constructor starts the activity
 * and obtains the bridge secret, exec sends a call, and results polls the main looper and the
 * bridge until enough decoded results for a callback id have arrived. Messages are collected in
 * one list for the life of the object, so results for any earlier call can still be read later.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.facebook.internal.FacebookInitProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/**
 * Starts MainActivity under Robolectric and talks to its plug-ins as cordova.js does: it opens the
 * bridge with the prompt handshake, calls exec on _cordovaNative and decodes what comes back.
 */
final class CordovaApp {
    /** One plug-in result: [ok, keepCallback, status, payload]. */
    static final class Result {
        boolean ok;
        boolean keepCallback;
        int status;
        Object payload;
    }

    final MainActivity activity;
    final SystemWebView webView;
    private final ExposedJsApi bridge;
    /**
     * The token returned by the handshake. Every exec and retrieveJsMessages call must pass it.
     */
    private final int secret;
    private final List<String[]> messages = new ArrayList<>();
    private int callbackIds = 0;

    /** Starts the app as Android does: the manifest's providers first, then the activity. */
    CordovaApp() {
        // The content provider is set up before the activity, matching app start, so whatever it
        // initializes is in place before the plug-ins start.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "org.lantanix.app.FacebookInitProvider");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult handshake = new JsPromptResult(result -> { });
        // The gap_init prompt is the bridge handshake, and its answer is the secret as a decimal
        // string.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", handshake);
        secret = Integer.parseInt(handshake.getStringResult());
    }

    /** A navigation as the web view client reports it: true when the web view does not load it. */
    boolean navigate(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** cordova.exec(service, action, args): the callback id that its results carry. */
    String exec(String service, String action, Object... args) throws Exception {
        // Ids count across all services, for example GooglePlay1 then CordovaIdentityGoogle2, so
        // each call's results can be told apart.
        String callbackId = service + (++callbackIds);
        // exec may return messages at once, so they are read now and none are lost.
        read(bridge.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    /** The results for callbackId, once there are count of them or five seconds have passed. */
    List<Result> results(String callbackId, int count) throws Exception {
        List<Result> results = new ArrayList<>();
        // Each pass runs posted UI work, drains queued bridge messages and rebuilds the list from
        // all messages seen so far. A count of 0 returns after the first pass, and a timeout
        // returns whatever arrived, possibly fewer than count.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            read(bridge.retrieveJsMessages(secret, false));
            results.clear();
            for (String[] message : messages) {
                if (message[1].equals(callbackId)) {
                    results.add(decode(message));
                }
            }
            if (results.size() >= count || System.currentTimeMillis() > end) {
                return results;
            }
        }
    }

    /** The one result for callbackId. */
    Result result(String callbackId) throws Exception {
        List<Result> results = results(callbackId, 1);
        assertEquals("results for " + callbackId, 1, results.size());
        return results.get(0);
    }

    /** Splits the bridge's "length message" runs into [head, callbackId, payload]. */
    private void read(String encoded) {
        for (int at = 0; encoded != null && at < encoded.length() && encoded.charAt(at) != '*'; ) {
            int space = encoded.indexOf(' ', at);
            // Each run is a decimal length, a space and that many characters. In "5 hello", at 0
            // gives space 1, the next at is 7 and the message is "hello". A '*' where a length
            // should start ends the scan.
            at = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, at);
            // Only plug-in results, which start with S or F, are kept; other messages are skipped.
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                messages.add(message.split(" ", 3));
            }
        }
    }

    private static Result decode(String[] message) throws Exception {
        Result result = new Result();
        // The head packs the flags and the status: "S11" means ok, keepCallback and status 1.
        result.ok = message[0].charAt(0) == 'S';
        result.keepCallback = message[0].charAt(1) == '1';
        result.status = Integer.parseInt(message[0].substring(2));
        String payload = message[2];
        // The payload's first character chooses its type: s is a string, n a number, t or f a
        // boolean and N null. Anything else is parsed as JSON.
        switch (payload.charAt(0)) {
            case 's': result.payload = payload.substring(1); break;
            case 'n': result.payload = new JSONTokener(payload.substring(1)).nextValue(); break;
            case 't': case 'f': result.payload = payload.charAt(0) == 't'; break;
            case 'N': break;
            default: result.payload = new JSONTokener(payload).nextValue();
        }
        return result;
    }
}
