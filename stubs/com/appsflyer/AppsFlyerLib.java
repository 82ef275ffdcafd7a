// Stand-in for the AppsFlyer SDK's AppsFlyerLib: trackEvent only logs the event and its values.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "trackEvent " + eventName + " " + values);
    }
}
