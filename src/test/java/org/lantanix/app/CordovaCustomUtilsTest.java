/*
 * Checks which navigations the utilities plug-in sends to the system browser: blank-target URLs by
 * default and listed URLs by exact match. It also checks that listed entries can be removed and
 * that blank targets can be kept in the web view.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaCustomUtilsTest {
    private final CordovaApp app = new CordovaApp();

    private void assertOpensOutside(String url) {
        // navigate is true when the web view declines the URL, and a VIEW intent for the same URL
        // must then have been started.
        assertTrue(url, app.navigate(url));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void assertStaysInside(String url) {
        assertFalse(url, app.navigate(url));
        // Staying inside means the web view loads the URL and no activity starts.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    private void setUrl(String url, boolean useSystem) throws Exception {
        app.exec("CordovaCustomUtils", "setUrlToOpenInSystem",
                new JSONArray().put(new JSONObject().put("url", url).put("useSystem", useSystem)));
    }

    @Test
    public void opensBlankTargetsAndListedUrlsInTheSystemBrowser() throws Exception {
        assertOpensOutside("https://localhost/help.html?target=_blank");
        assertStaysInside("https://localhost/help.html");
        setUrl("https://localhost/terms.html", true);
        assertOpensOutside("https://localhost/terms.html");
        // Matching is exact, so adding a fragment leaves the URL in the web view.
        assertStaysInside("https://localhost/terms.html#top");
    }

    @Test
    public void listedUrlsAreDroppedAndBlankTargetsCanStayInside() throws Exception {
        setUrl("https://localhost/a.html", true);
        // useSystem false removes a listed URL.
        setUrl("https://localhost/a.html", false);
        assertStaysInside("https://localhost/a.html");
        setUrl("https://localhost/a.html", true);
        // An empty argument list also clears the entry added just before.
        app.exec("CordovaCustomUtils", "setUrlToOpenInSystem", new JSONArray());
        assertStaysInside("https://localhost/a.html");
        app.exec("CordovaCustomUtils", "setBlankToOpenInSystem", false);
        assertStaysInside("https://localhost/help.html?target=_blank");
    }
}
