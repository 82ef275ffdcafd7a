package com.renvanex.datafun.entry;

import android.content.Context;
import android.util.Log;

import com.renvanex.datafun.protocol.entity.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Remote event switches. The server's config message is a JSON object of event id to boolean,
 * e.g. {"request_rewardad":true,"ad_show":false}. Events it does not name are enabled.
 */
public class ConfigContext {
    private static final String TAG = "ConfigContext";
    private static final String PREFS_NAME = "datafun";
    private static final String KEY_CONFIG = "remote_config";

    // The app and device the config request is sent with.
    public AppInfo app;
    public DeviceContext device;

    private Map<String, Boolean> events = new HashMap<>();
    // Text of the last message that parsed, the one saveRemote stores.
    private String message;

    public ConfigContext(AppInfo app, DeviceContext device) {
        this.app = app;
        this.device = device;
    }

    /**
     * A message that parses replaces all switches. Null or bad text keeps the current ones.
     * Values that are not booleans are skipped.
     */
    public synchronized void eventsFromMessage(String message) {
        if (message == null) return;
        Map<String, Boolean> parsed = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(message);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = obj.get(key);
                if (value instanceof Boolean) {
                    parsed.put(key, (Boolean) value);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad config message: " + message);
            return;
        }
        events = parsed;
        this.message = message;
    }

    /**
     * Stores the last parsed message. Does nothing if none has parsed yet.
     */
    public synchronized void saveRemote(Context context) {
        if (message == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_CONFIG, message).apply();
    }

    public synchronized void loadLocal(Context context) {
        String local = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CONFIG, null);
        eventsFromMessage(local);
    }

    public synchronized boolean isEventEnable(String eid) {
        Boolean enable = events.get(eid);
        return enable == null || enable;
    }
}
