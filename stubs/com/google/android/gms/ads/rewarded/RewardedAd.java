// Stand-in for the Google Mobile Ads SDK's RewardedAd: loads fill or fail later on the main
// looper (see StubAdLoader); show() opens, rewards and closes at once and uses up the ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StubAdLoader;

public final class RewardedAd {

    private static final String TAG = "RewardedAd";

    private final StubAdLoader loader = new StubAdLoader();
    private final String adUnitId;
    private volatile boolean filled;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        loader.load(adUnitId, new AdListener() {
            @Override
            public void onAdLoaded() {
                filled = true;
                callback.onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.onRewardedAdFailedToLoad(errorCode);
            }
        });
    }

    public boolean isLoaded() {
        return loader.isLoaded();
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loader.takeLoaded()) {
            Log.w(TAG, "show() called with no loaded ad: " + adUnitId);
            callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }

    // Null until a load has filled.
    public String getMediationAdapterClassName() {
        return filled ? "StandInAdapter" : null;
    }
}
