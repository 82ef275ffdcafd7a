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
        loader.load(adUnitId, new StubAdLoader.Callback() {
            @Override
            public void onLoaded() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        });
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
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
