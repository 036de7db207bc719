/*
 * Drives the ad plug-in through the bridge as JavaScript would and checks each action's answers.
 * It covers readiness gating, load and show results for rewarded video and interstitial, where a
 * shown banner ends up in the view tree, and the kinds that are not offered.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplovinMaxCordovaTest {
    private final CordovaApp app = new CordovaApp();

    /** What the call got: its events' values ("video closed true"), or "ok …" or "error …". */
    private List<String> call(int count, String action, Object... args) throws Exception {
        List<String> answers = new ArrayList<>();
        // Waits for count results on the call's callback id. Event payloads must be kept-callback
        // successes, and their values are joined in the order send put the keys, so {type: video,
        // event: closed, rewarded: true} becomes "video closed true".
        for (CordovaApp.Result result : app.results(app.exec("ApplovinMaxCordova", action, args), count)) {
            // Plain answers keep their status: hide's success() arrives as the string OK, giving
            // "ok OK".
            String answer = (result.ok ? "ok " : "error ") + result.payload;
            if (result.payload instanceof JSONObject) {
                assertTrue(result.ok && result.keepCallback);
                answer = "";
                for (Iterator<String> keys = ((JSONObject) result.payload).keys(); keys.hasNext(); ) {
                    answer += " " + ((JSONObject) result.payload).get(keys.next());
                }
            }
            answers.add(answer.trim());
        }
        return answers;
    }

    @Test
    public void sdkReadinessReachesJavaScriptAndLoadsBeforeItAreRefused() throws Exception {
        String init = app.exec("ApplovinMaxCordova", "init");
        // The SDK is not ready yet at this point, so load is refused while the init call is still
        // pending.
        assertEquals(List.of("error applovinmax is not initialized"), call(1, "load", "video", "rewarded-unit"));
        // The pending init is answered once the SDK reports ready, after which the same load
        // succeeds.
        assertTrue(app.result(init).ok);
        assertEquals(List.of("video loaded"), call(1, "load", "video", "rewarded-unit"));
    }

    @Test
    public void rewardedVideoShowsOnceAndClosesRewarded() throws Exception {
        call(1, "init");
        // Show before any load fails in the base, since no placement id is set.
        assertEquals(List.of("error video ad is not loaded"), call(1, "show", "video"));
        assertEquals(List.of("video loaded"), call(1, "load", "video", "rewarded-unit"));
        // One show call gets two events on its kept callback: shown, then the rewarded close.
        assertEquals(List.of("video shown", "video closed true"), call(2, "show", "video"));
    }

    @Test
    public void rewardedVideoOfABadAdUnitFailsToLoadAndToShow() throws Exception {
        call(1, "init");
        // An empty unit id still sets a non-null placement id, so the show below reaches the SDK
        // and fails there rather than with not loaded.
        assertEquals(List.of("video load failed -3 Invalid ad unit id ''"), call(1, "load", "video", ""));
        assertEquals(List.of("video show failed -3 The ad is not ready"), call(1, "show", "video"));
    }

    @Test
    public void interstitialShowsAndClosesWithoutReward() throws Exception {
        call(1, "init");
        assertEquals(List.of("interstitial loaded"), call(1, "load", "interstitial", "interstitial-unit"));
        assertEquals(List.of("interstitial shown", "interstitial closed"), call(2, "show", "interstitial"));
    }

    @Test
    public void bannerShowsOnceAtTheBottomOverTheWebViewAndHides() throws Exception {
        call(1, "init");
        assertEquals(List.of("banner loaded"), call(1, "load", "banner", "banner-unit"));
        assertEquals(List.of("banner shown"), call(1, "show", "banner"));
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        // The web view stays first in the content view. The overlay container added for banners is
        // second, and the banner is its first child.
        assertEquals(app.webView, content.getChildAt(0));
        View banner = ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        assertEquals(List.of("ok OK"), call(1, "hide", "banner"));
        // Hide detaches the banner from the overlay.
        assertNull(banner.getParent());
    }

    @Test
    public void nativeAndSplashAreNotOffered() throws Exception {
        call(1, "init");
        assertEquals(List.of("error applovinmax offers no native ad"), call(1, "load", "native", "native-unit"));
        assertEquals(List.of("error applovinmax offers no splash ad"), call(1, "show", "splash"));
    }
}
