// Stand-in for the Google Mobile Ads SDK's RewardItem: a marker handed to onUserEarnedReward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
