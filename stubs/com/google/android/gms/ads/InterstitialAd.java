// Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads fill or fail later on the main
// looper (see StubAdLoader); show() opens and closes at once and uses up the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final StubAdLoader loader = new StubAdLoader();
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loader.load(adUnitId, adListener);
    }

    public boolean isLoading() {
        return loader.isLoading();
    }

    public boolean isLoaded() {
        return loader.isLoaded();
    }

    public void show() {
        if (!loader.takeLoaded()) {
            Log.w(TAG, "show() called with no loaded ad");
            return;
        }
        adListener.onAdOpened();
        adListener.onAdClosed();
    }
}
