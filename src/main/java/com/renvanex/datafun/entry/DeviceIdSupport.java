package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Keeps one device id per install: the first registered one is never replaced.
 */
public class DeviceIdSupport {
    private static final String TAG = "DeviceIdSupport";
    private static final String PREFS_NAME = "datafun";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Stores the ad id, else the Android id, unless an id is already stored.
     */
    public static synchronized void regist(Context context, DeviceContext device) {
        SharedPreferences sp = prefs(context);
        if (sp.getString(KEY_DEVICE_ID, null) != null) return;
        String id = !TextUtils.isEmpty(device.adId) ? device.adId : device.androidId;
        if (TextUtils.isEmpty(id)) {
            Log.w(TAG, "no device id to register");
            return;
        }
        sp.edit().putString(KEY_DEVICE_ID, id).apply();
        Log.i(TAG, "device id registered " + id);
    }

    /**
     * Null until regist has stored an id.
     */
    public static String getDeviceId(Context context) {
        return prefs(context).getString(KEY_DEVICE_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
