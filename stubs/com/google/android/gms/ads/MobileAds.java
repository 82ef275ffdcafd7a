// Stand-in for the Google Mobile Ads SDK's MobileAds: initialize only logs; UNFILLED_UNIT_IDS is
// the test hook that makes chosen ad unit ids come back with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MobileAds {

    private static final String TAG = "MobileAds";

    // Unit ids listed here fail to load with ERROR_CODE_NO_FILL (banner, interstitial, rewarded).
    public static final Set<String> UNFILLED_UNIT_IDS = Collections.synchronizedSet(new HashSet<String>());

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialize appId=" + appId);
    }
}
