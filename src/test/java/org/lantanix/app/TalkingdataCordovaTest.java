/*
 * Drives the TalkingdataCordova plugin through CordovaApp by action name and arguments. It checks
 * the status of each call's one result and, for logins and events, the newest item TalkingDataSDK
 * has queued. That queue is static and only grows, so each lastQueued check must come straight
 * after the call it checks.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;

import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkingdataCordovaTest {
    private final CordovaApp app = new CordovaApp();

    /**
     * getQueued returns a copy; with nothing queued, get(-1) throws.
     */
    private static JSONObject lastQueued() {
        List<JSONObject> queued = TalkingDataSDK.getQueued();
        return queued.get(queued.size() - 1);
    }

    /** The status of the call's one result. */
    private PluginResult.Status call(String action, Object... args) throws Exception {
        // The status is an ordinal of PluginResult.Status, so indexing values() with it gives the
        // constant back.
        return PluginResult.Status.values()[app.result(app.exec("TalkingdataCordova", action, args)).status];
    }

    @Test
    public void initIsAcknowledgedAndAnUnknownActionRefused() throws Exception {
        assertEquals(PluginResult.Status.OK, call("init"));
        assertEquals(PluginResult.Status.INVALID_ACTION, call("onLogout"));
    }

    @Test
    public void loginReachesTheSdkWithTheNameOnlyWhereItDiffersFromTheId() throws Exception {
        // Mia differs from u-17 and is queued as name. With u-18 as both id and name, no name key
        // appears: JSONObject.put drops a null value, so the profile's name stays null there.
        assertEquals(PluginResult.Status.OK, call("onLogin", new JSONObject().put("accountId", "u-17").put("accountName", "Mia")));
        assertEquals("{\"type\":\"login\",\"accountId\":\"u-17\",\"name\":\"Mia\"}", lastQueued().toString());
        assertEquals(PluginResult.Status.OK, call("onLogin", new JSONObject().put("accountId", "u-18").put("accountName", "u-18")));
        assertEquals("{\"type\":\"login\",\"accountId\":\"u-18\"}", lastQueued().toString());

        int queued = TalkingDataSDK.getQueued().size();
        // Without accountName the call fails before the SDK is reached, so the count is unchanged.
        assertEquals(PluginResult.Status.JSON_EXCEPTION, call("onLogin", new JSONObject().put("accountId", "u-19")));
        assertEquals(queued, TalkingDataSDK.getQueued().size());
    }

    @Test
    public void eventReachesTheSdkWithEachAttributeAsText() throws Exception {
        assertEquals(PluginResult.Status.OK, call("onEvent", "level_up", new JSONObject().put("level", 3).put("hero", "knight")));
        // The integer 3 comes out as the text "3", and the keys keep the order they were put in.
        assertEquals("{\"type\":\"event\",\"id\":\"level_up\",\"value\":0,\"attributes\":{\"level\":\"3\",\"hero\":\"knight\"}}",
                lastQueued().toString());
    }

    @Test
    public void payAndConsumeCheckTheirArguments() throws Exception {
        // Only statuses are checked: a price that is not a number, or onConsume without its item,
        // gives JSON_EXCEPTION.
        assertEquals(PluginResult.Status.OK, call("onPay", "order-1", 4.99, "gems", "USD"));
        assertEquals(PluginResult.Status.OK, call("onConsume", 4.99, "gems"));
        assertEquals(PluginResult.Status.JSON_EXCEPTION, call("onPay", "order-1", "not a price", "gems", "USD"));
        assertEquals(PluginResult.Status.JSON_EXCEPTION, call("onConsume", 4.99));
    }
}
