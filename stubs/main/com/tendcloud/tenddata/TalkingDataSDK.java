/*
 * Stand-in for TalkingData's SDK, which no registry serves. It does the SDK's work on this side of
 * its server: each login and event is logged and kept, in order, as the SDK queues them for
 * sending. getQueued reads what it has kept.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkingDataSDK {
    private static final String TAG = "TalkingDataSDK";
    private static final List<JSONObject> queued = new ArrayList<>();

    public static void onLogin(String accountId, TalkingDataProfile profile) {
        JSONObject login = new JSONObject();
        try {
            login.put("type", "login").put("accountId", accountId).put("name", profile.getName());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        queue(login);
    }

    public static void onEvent(Context context, String eventId, double eventValue, Map<String, Object> eventMap) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", "event").put("id", eventId).put("value", eventValue)
                    .put("attributes", new JSONObject(eventMap));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        queue(event);
    }

    /** What the SDK has kept for sending, oldest first. */
    public static synchronized List<JSONObject> getQueued() {
        return new ArrayList<>(queued);
    }

    private static synchronized void queue(JSONObject item) {
        Log.i(TAG, item.toString());
        queued.add(item);
    }
}
