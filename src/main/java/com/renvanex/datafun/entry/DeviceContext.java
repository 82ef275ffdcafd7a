package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvanex.datafun.protocol.entity.AppInfo;

import java.util.Locale;

/**
 * Device fields sent with every request. All but adId are read in the constructor; adId is read
 * on a new thread, which then calls the listener.
 */
public class DeviceContext {
    private static final String TAG = "DeviceContext";
    private static final String PREFS_NAME = "datafun";
    private static final String KEY_REPORTED = "device_reported";

    public interface DeviceContextFinishedListener {
        void onDeviceContextFinishedListener();
    }

    // The app the device requests are sent with.
    public AppInfo app;

    public String model;
    public String maker;
    public String osVersion;
    public String screen;
    public String language;
    public String androidId;
    public volatile String adId;

    public DeviceContext(final Context context, final DeviceContextFinishedListener listener) {
        app = new AppContext(context);
        model = Build.MODEL;
        maker = Build.MANUFACTURER;
        osVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screen = dm.widthPixels + "x" + dm.heightPixels;
        language = Locale.getDefault().getLanguage();
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Started last, after every other field is set. The ad id lookup may block, so it must
        // not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Throwable e) {
                    // No ad id: adId stays null and the listener is still called.
                    Log.w(TAG, "get advertising id failed: " + e);
                }
                if (listener != null) {
                    listener.onDeviceContextFinishedListener();
                }
            }
        }, "datafun-device").start();
    }

    public boolean isReported(Context context) {
        return prefs(context).getBoolean(KEY_REPORTED, false);
    }

    public void setReported(Context context) {
        prefs(context).edit().putBoolean(KEY_REPORTED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        return "DeviceContext{" +
                "model='" + model + '\'' +
                ", maker='" + maker + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", screen='" + screen + '\'' +
                ", language='" + language + '\'' +
                ", androidId='" + androidId + '\'' +
                ", adId='" + adId + '\'' +
                '}';
    }
}
