// Stand-in helper, not part of the Google Mobile Ads SDK: the load state shared by AdView,
// InterstitialAd and RewardedAd. Public only so the .rewarded package can use it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class StubAdLoader {

    private static final String TAG = "StubAdLoader";

    private int inFlight;
    private boolean loaded;

    public synchronized boolean isLoading() {
        return inFlight > 0;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    // Marks the loaded ad as shown; returns false when there was none to show.
    public synchronized boolean takeLoaded() {
        boolean had = loaded;
        loaded = false;
        return had;
    }

    // Starts a load; the result arrives later on the main looper. Fill is decided now.
    public void load(final String unitId, final AdListener listener) {
        final int error = errorFor(unitId);
        synchronized (this) {
            inFlight++;
            loaded = false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (StubAdLoader.this) {
                    inFlight--;
                    loaded = error < 0;
                }
                if (error < 0) {
                    Log.d(TAG, "filled " + unitId);
                    listener.onAdLoaded();
                } else {
                    Log.d(TAG, "failed " + unitId + " error=" + error);
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    // -1 for a fill, else the AdRequest error code.
    private static int errorFor(String unitId) {
        if (unitId == null || unitId.isEmpty()) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (MobileAds.UNFILLED_UNIT_IDS.contains(unitId)) {
            return AdRequest.ERROR_CODE_NO_FILL;
        }
        return -1;
    }
}
