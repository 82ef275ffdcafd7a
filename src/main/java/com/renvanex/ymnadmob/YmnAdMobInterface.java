/*
 * Runs banner, interstitial and rewarded AdMob ads for a host activity and reports each outcome as
 * an integer code through sendResult. Rewarded ads use three slots (default, M, H) in rewardIds.
 * initRewardedAd loads these slots one at a time, and when the chain ends adjustRewardAdConfigs
 * may move M and H down the ordered allRewardIds list according to fill. Both the remote and the
 * locally adjusted slot pairs are stored in the "TangentAd" SharedPreferences. onInit loads from
 * the stored pair first, then resolves a deep-link source id and requests a remote pair. A changed
 * remote pair replaces the local one and restarts loading.
 */
package com.renvanex.ymnadmob;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.renvanex.datafun.Datafun;
import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.util.Logger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every YFunction method here returns void and reports through sendResult codes, so callers must
 * listen for the code rather than read a result.
 */
@YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
public class YmnAdMobInterface extends YmnPluginWrapper {


	private final String TAG = "YMNADMOB";
	/**
	 * Interstitial codes run 12300–12306 and reward codes 12307–12314; banner codes start at
	 * 12320.
	 */
	private static final int YMNADMOB_INTERSTITIAL_REQUEST_SUCCESS = 12300;
	private static final int YMNADMOB_INTERSTITIAL_REQUEST_FAIL = 12301;
	private static final int YMNADMOB_INTERSTITIAL_CLOSE = 12302;
	private static final int YMNADMOB_INTERSTITIAL_DISPLAYED = 12303;
	private static final int YMNADMOB_INTERSTITIAL_CLICKED = 12304;
	private static final int YMNADMOB_INTERSTITIAL_READY = 12305;
	private static final int YMNADMOB_INTERSTITIAL_UNREADY = 12306;
	private static final int YMNADMOB_REWARD_REQUEST_SUCCESS = 12307;
	private static final int YMNADMOB_REWARD_REQUEST_ERROR = 12308;
	private static final int YMNADMOB_REWARD_DISPLAYED = 12309;
	private static final int YMNADMOB_REWARD_CLOSED = 12310;
	private static final int YMNADMOB_REWARD_CLICKED = 12311;
	private static final int YMNADMOB_REWARD_GETREWARD = 12312;
	private static final int YMNADMOB_REWARD_READY = 12313;
	private static final int YMNADMOB_REWARD_UNREADY = 12314;

	private static final int YMNADMOB_BANNER_REQUEST_SUCCESS = 12320;
	private static final int YMNADMOB_BANNER_REQUEST_ERROR = 12321;
	private static final int YMNADMOB_BANNER_DISPLAYED = 12322;
	private static final int YMNADMOB_BANNER_CLOSED = 12323;
	private static final int YMNADMOB_BANNER_CLICKED = 12324;

	private static final int YMNADMOB_BANNER_READY = 12326;
	private static final int YMNADMOB_BANNER_UNREADY = 12327;

	private AdView bannerAdView = null;
	private AdRequest bannerAdRequest = null;
	/**
	 * Set on each banner request and cleared by the first onAdLoaded, so only the first load after
	 * a request reports REQUEST_SUCCESS even if the AdView loads again later.
	 */
	private boolean isRequestedBannar = false;
	/**
	 * True from a banner load until it is shown or a load fails; it gates both isBannerAdReady and
	 * showBannerAd.
	 */
	private boolean isBannarSuccess = false;

	/**
	 * 插屏广告
	 */
	private InterstitialAd mInterstitialAd;

	/**
	 * 激励视频广告
	 */
	private Map<String, RewardedAd> mRewardedVideoAd = new HashMap<>();

	/**
	 * 当前使用的激励广告位：默认、M、H
	 */
	private List<String> rewardIds = new ArrayList<String>() {
		{
			// Index 0 is the default slot, 1 is M and 2 is H, matching ADMOB_MANAUTO_AD,
			// ADMOB_MANM_AD and ADMOB_MANH_AD; initRewardedAd skips the null slots until
			// readLocalConfig fills them.
			add("YOUR_REWARDED_AD_UNIT_ID");
			add(null);
			add(null);
		}
	};

	/**
	 * 按等级排列的全部激励广告位，用于调整 M、H 广告位
	 */
	private List<String> allRewardIds = new ArrayList<String>() {
		{
			// Position i in this list belongs to counter value MANM_AD_PERCENT*(i+1) for M and
			// MANH_AD_PERCENT*(i+1) for H.
			add("YOUR_REWARDED_AD_UNIT_ID_01");
			add("YOUR_REWARDED_AD_UNIT_ID_02");
			add("YOUR_REWARDED_AD_UNIT_ID_03");
			add("YOUR_REWARDED_AD_UNIT_ID_04");
			add("YOUR_REWARDED_AD_UNIT_ID_05");
			add("YOUR_REWARDED_AD_UNIT_ID_06");
			add("YOUR_REWARDED_AD_UNIT_ID_07");
			add("YOUR_REWARDED_AD_UNIT_ID_08");
			add("YOUR_REWARDED_AD_UNIT_ID_09");
			add("YOUR_REWARDED_AD_UNIT_ID_10");
			add("YOUR_REWARDED_AD_UNIT_ID_11");
			add("YOUR_REWARDED_AD_UNIT_ID_12");
			add("YOUR_REWARDED_AD_UNIT_ID_13");
			add("YOUR_REWARDED_AD_UNIT_ID_14");
			add("YOUR_REWARDED_AD_UNIT_ID_15");
			add("YOUR_REWARDED_AD_UNIT_ID_16");
			add("YOUR_REWARDED_AD_UNIT_ID_17");
			add("YOUR_REWARDED_AD_UNIT_ID_18");
			add("YOUR_REWARDED_AD_UNIT_ID_19");
			add("YOUR_REWARDED_AD_UNIT_ID_20");
		}
	};

	private static final int ADMOB_MANAUTO_AD = 0;

	private static final int ADMOB_MANM_AD = 1;

	private static final int MANH_AD_PERCENT = 3;

	private static final int ADMOB_MANH_AD = 2;

	/**
	 * Level counter for the H slot, three steps per list position (position 4 gives 15). It stays
	 * -1 until the H id is found in allRewardIds, and while either counter is -1 no adjustment
	 * happens.
	 */
	private int placementHIndex = -1;

	private int placementMIndex = -1;

	private static final int MANM_AD_PERCENT = 2;

	private String tfId;


	@Override
	public void onInit(Context context) {
		super.onInit(context);
		MobileAds.initialize(getActivity(), "YOUR_ADMOB_APP_ID");
		setInited(true);
		setIniting(false);

		//读取广告配置
		readLocalConfig();

		// readLocalConfig runs before the deep-link lookup, so stored slots start loading without
		// waiting on the network.
		getDeepLink();
	}

	public void getDeepLink() {
		final Context context = getContext();

		// A cached source id skips the deferred app link fetch; it is only cached when the link
		// held an underscore, so other launches fetch again.
		String DeepLinkUri = getPreferences(context, "DeepLinkUri");
		if (DeepLinkUri != null) {
			tfId = DeepLinkUri;
			requestRemoteConfig(tfId);
			return;
		}

		AppLinkData.fetchDeferredAppLinkData(context,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
						// Reset to empty so a remote config request is still made when no link
						// data arrives.
						tfId = "";
						if (appLinkData != null) {
							// Process app link data
							Logger.d(TAG, "DeepLinkUri = " + appLinkData.getTargetUri());
							Logger.d(TAG, "DeepLinkCode = " + appLinkData.getPromotionCode());

							String DeepLinkUri = appLinkData.getTargetUri().toString();

							if (DeepLinkUri.lastIndexOf("_") >= 0) {
								// Keeps the text after the last underscore; a target URI ending in
								// "_42" gives tfId "42".
								tfId = DeepLinkUri.substring(DeepLinkUri.lastIndexOf("_") + 1, DeepLinkUri.length());
								Logger.d(TAG, "tfId = " + tfId);
								savePreferences(getContext(), "DeepLinkUri", tfId);
							}
						}
						requestRemoteConfig(tfId);
					}
				});

	}

	/**
	 * The tfId parameter shadows the field. onFailure does nothing, so on failure the stored pair
	 * stays in use.
	 */
	public void requestRemoteConfig(String tfId) {
		try {
			RequestAdConfig requestAdConfig = new RequestAdConfig();
			JSONObject object = new JSONObject();
			object.put("app_id", AppConfig.getMetaDataValue("TD_SDK_APP_ID"));
			object.put("source_id", tfId);
			requestAdConfig.request(object, new RequestAdConfig.RequestAdCallback() {
				@Override
				public void onSuccess(JSONArray response) {
					saveRemoteConfig(String.valueOf(response));
				}

				@Override
				public void onFailure(int code, String msg) {
				}
			});
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}

	/**
	 * A null value removes the key (SharedPreferences putString with null); saveRemoteConfig
	 * relies on this to drop the local pair.
	 */
	public void savePreferences(Context context, String key, String value) {
		try {
			context.getSharedPreferences("TangentAd", Context.MODE_PRIVATE).edit().putString(key, value).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key was never stored.
	 */
	public String getPreferences(Context context, String key) {
		return context.getSharedPreferences("TangentAd", Context.MODE_PRIVATE).getString(key, null);
	}

	public void saveRemoteConfig(String placementIds) {
		// Only a response that differs from the stored one clears the adjusted local pair and
		// reloads, so an unchanged remote pair keeps earlier adjustments.
		if (!placementIds.equals(getPreferences(getActivity(), "remote_placementIds"))) {
			savePreferences(getActivity(), "remote_placementIds", placementIds);
			savePreferences(getActivity(), "local_placementIds", null);
			readLocalConfig();
		}
	}

	public void readLocalConfig() {
		String placementIds = getPreferences(getActivity(), "remote_placementIds");
		String placementIdsAdjust = getPreferences(getActivity(), "local_placementIds");
		// The locally adjusted pair wins over the remote pair whenever it exists.
		if (placementIdsAdjust != null) {
			placementIds = placementIdsAdjust;
		}

		if (placementIds != null) {
			Log.v(TAG, "local placementIds = " + placementIds);
			try {
				// 配置格式为 [M, H]
				JSONArray arr = new JSONArray(placementIds);
				// H is read before M; a one-element array throws here and leaves both slots
				// unchanged, and empty strings also leave a slot as it was.
				String placementH = arr.getString(1);
				if (!isEmpty(placementH)) {
					rewardIds.set(ADMOB_MANH_AD, placementH);
				}
				String placementM = arr.getString(0);
				if (!isEmpty(placementM)) {
					rewardIds.set(ADMOB_MANM_AD, placementM);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// equals on a null slot is false, so unset slots leave their counter untouched; with
		// duplicate ids the last match wins. Each run resets the counter to the top of the slot's
		// level.
		for (int i = 0; i < allRewardIds.size(); i++) {
			if (allRewardIds.get(i).equals(rewardIds.get(ADMOB_MANH_AD))) {
				placementHIndex = MANH_AD_PERCENT * (i + 1);
			}
			if (allRewardIds.get(i).equals(rewardIds.get(ADMOB_MANM_AD))) {
				placementMIndex = MANM_AD_PERCENT * (i + 1);
			}
		}

		// Starts the sequential load chain at slot 0 on the UI thread.
		tryRunOnUiThreadOrJustRun(new Runnable() {
			@Override
			public void run() {
				initRewardedAd(ADMOB_MANAUTO_AD);
			}
		});
	}

	public boolean isEmpty(String key) {
		return key == null || key.length() == 0;
	}

	@Override
	public String getPluginId() {
		return "67";
	}

	@Override
	public String getPluginName() {
		return "ymnadmob";
	}

	@Override
	public int getPluginVersion() {
		return 5;
	}

	@Override
	public String getSdkVersion() {
		return "17.1.1";
	}

	/**
	 * 请求横幅广告
	 *
	 * @param adUnitId 广告ID
	 */
	@YFunction(name = "ymnadmob_request_banner_ad")
	public void requestBannerAd(String adUnitId) {
		isRequestedBannar = true;
		// A previous banner may still be attached, so it is removed from the content view and
		// destroyed before a new one replaces it.
		if (bannerAdView != null) {
			// The previous banner may still be on screen: take it off and release it.
			ViewGroup rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
			rootView.removeView(bannerAdView);
			bannerAdView.destroy();
		}
		// The new banner is loaded at once but only attached to the screen by showBannerAd.
		bannerAdView = new AdView(getContext());
		bannerAdView.setAdSize(AdSize.SMART_BANNER);
		bannerAdView.setAdUnitId(adUnitId);

		bannerAdRequest = new AdRequest.Builder().build();
		bannerAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				if (isRequestedBannar) {
					isBannarSuccess = true;
					isRequestedBannar = false;
					sendResult(YMNADMOB_BANNER_REQUEST_SUCCESS, "bannar请求成功");
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				isBannarSuccess = false;
				// Error codes other than these four send no result.
				if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
					sendResult(YMNADMOB_BANNER_REQUEST_ERROR, "AdMobBannar-内部出现问题；例如，收到广告服务器的无效响应");
				} else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
					sendResult(YMNADMOB_BANNER_REQUEST_ERROR, "AdMobBannar-广告请求无效；例如，广告单元 ID 不正确");
				} else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
					sendResult(YMNADMOB_BANNER_REQUEST_ERROR, "AdMobBannar-由于网络连接问题，广告请求失败");
				} else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
					sendResult(YMNADMOB_BANNER_REQUEST_ERROR, "AdMobBannar广告请求成功，但由于缺少广告资源，未返回广告");
				}
			}

			/**
			 * 当广告被打开并且用户要离开应用时调用。
			 */
			@Override
			public void onAdOpened() {
				// Opening the ad is reported as a click.
				sendResult(YMNADMOB_BANNER_CLICKED, "点击了admob的bannar广告");

			}


			/**
			 * 当用户由于点按广告而返回应用时调用。
			 */
			@Override
			public void onAdClosed() {
				// Closing the opened ad takes the banner off the screen through hideBannerAd.
				hideBannerAd();
			}

			/**
			 * 当用户离开应用（例如，去往浏览器）时调用。
			 */
			@Override
			public void onAdLeftApplication() {
			}
		});

		bannerAdView.loadAd(bannerAdRequest);
	}

	/**
	 * 是否有广告可用
	 */
	@YFunction(name = "ymnadmob_is_banner_ad_ready")
	public void isBannerAdReady() {
		if (isBannarSuccess) {
			sendResult(YMNADMOB_BANNER_READY, "admobbannar准备完毕");
		} else {
			sendResult(YMNADMOB_BANNER_UNREADY, "admobbannar未准备完毕");
		}
	}

	/**
	 * 展示本地缓存广告
	 */
	@YFunction(name = "ymnadmob_show_banner_ad")
	public void showBannerAd() {
		if (isBannarSuccess) {
			sendResult(YMNADMOB_BANNER_DISPLAYED, "admob横幅展示");
			// Clearing the flag makes a second show report UNREADY until another request loads.
			isBannarSuccess = false;

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM;

			ViewGroup rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
			// Added full width at the bottom of the activity's content frame.
			rootView.addView(bannerAdView, layoutParams);
		} else {
			sendResult(YMNADMOB_BANNER_UNREADY, "admobbannar未准备完毕");
		}
	}

	/**
	 * 关闭广告(切换场景等)
	 */
	@YFunction(name = "ymnadmob_hide_banner_ad")
	public void hideBannerAd() {
		// Removes the view but keeps and does not destroy it; CLOSED is sent whenever a banner
		// exists, attached or not.
		if (bannerAdView != null) {
			ViewGroup rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
			rootView.removeView(bannerAdView);
			sendResult(YMNADMOB_BANNER_CLOSED, "关闭了admob的bannar广告");
		}
	}


	/**
	 * 请求插屏广告
	 */
	@YFunction(name = "ymnadmob_request_interstitial_ad")
	public void ymnadmob_request_interstitial_ad(String adUnitId) {
		initInterstitialAd(adUnitId);
	}

	/**
	 * 是否有广告可用
	 */
	@YFunction(name = "ymnadmob_is_interstitial_ad_ready")
	public void ymnadmob_is_interstitial_ad_ready() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			sendResult(YMNADMOB_INTERSTITIAL_READY, "AdMob插屏广告准备完毕");
			return;
		}
		sendResult(YMNADMOB_INTERSTITIAL_UNREADY, "AdMob插屏广告未准备完毕");
	}

	/**
	 * 展示本地缓存广告
	 */
	@YFunction(name = "ymnadmob_show_interstitial_ad")
	public void ymnadmob_show_interstitial_ad() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			sendResult(YMNADMOB_INTERSTITIAL_UNREADY, "AdMob插屏广告未准备完毕");
		}
	}


	@YFunction(name = "ymnadmob_request_reward_ad")
	public void ymnadmob_request_reward_ad(String unitId) {
		// unitId is ignored; the chain restarts at slot 0 and does nothing if a load is already
		// running.
		initRewardedAd(ADMOB_MANAUTO_AD);
	}

	@YFunction(name = "ymnadmob_is_reward_ad_ready")
	public void ymnadmob_is_reward_ad_ready() {
		// Reports READY if any slot holds a loaded ad, checking H first.
		for (int i = rewardIds.size() - 1; i >= 0; i--) {
			String placementId = rewardIds.get(i);
			RewardedAd ads = mRewardedVideoAd.get(placementId);
			if (ads != null && ads.isLoaded()) {
				sendResult(YMNADMOB_REWARD_READY, "AdMob奖励广告准备完毕");
				return;
			}
		}
		sendResult(YMNADMOB_REWARD_UNREADY, "AdMob奖励广告未准备完毕");
	}

	@YFunction(name = "ymnadmob_show_reward_ad")
	public void ymnadmob_show_reward_ad() {
		showRewardAd();
	}

	public void showRewardAd() {
		RewardedAdCallback adCallback = new RewardedAdCallback() {
			@Override
			public void onRewardedAdOpened() {
				Log.e(TAG, "onRewardedVideoAdOpened");
				sendResult(YMNADMOB_REWARD_DISPLAYED, "AdMob奖励式广告展示");
			}

			@Override
			public void onRewardedAdClosed() {
				Log.e(TAG, "关闭了AdMob奖励式广告");
				sendResult(YMNADMOB_REWARD_CLOSED, "关闭了AdMob奖励式广告");
			}

			@Override
			public void onUserEarnedReward(RewardItem reward) {
				Log.e(TAG, "看完了AdMob奖励式广告,获得奖励");
				sendResult(YMNADMOB_REWARD_GETREWARD, "看完了AdMob奖励式广告,获得奖励");
			}

			@Override
			public void onRewardedAdFailedToShow(int errorCode) {
				// A failed show is reported with the UNREADY code.
				sendResult(YMNADMOB_REWARD_UNREADY, "AdMob奖励式广告加载失败");
			}
		};

		// 从高等级广告位开始查找可用广告
		for (int i = rewardIds.size() - 1; i >= 0; i--) {
			String placementId = rewardIds.get(i);
			RewardedAd ads = mRewardedVideoAd.get(placementId);
			if (ads != null && ads.isLoaded()) {
				// Clears the shown slot so it cannot be shown twice and the next chain loads it
				// again; no reload starts here.
				mRewardedVideoAd.put(placementId, null);
				Log.v(TAG, "show placement = " + placementId +" index = "+i);
				ads.show(getActivity(),adCallback);
				return;
			}
		}
		sendResult(YMNADMOB_REWARD_UNREADY, "AdMob奖励广告未准备完毕");
	}


	public void initInterstitialAd(String adUnitId) {
		// The ad and its listener are created once, so only the first adUnitId passed is ever
		// used.
		if (mInterstitialAd == null) {
			mInterstitialAd = new InterstitialAd(getActivity());
			mInterstitialAd.setAdUnitId(adUnitId);
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.e(TAG, "AdMob插屏加载成功");
					sendResult(YMNADMOB_INTERSTITIAL_REQUEST_SUCCESS, "AdMob插屏加载成功");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
						sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "AdMob插屏-内部出现问题；例如，收到广告服务器的无效响应");
					} else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
						sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "AdMob插屏-广告请求无效；例如，广告单元 ID 不正确");
					} else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
						sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "AdMob插屏-由于网络连接问题，广告请求失败");
					} else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
						sendResult(YMNADMOB_INTERSTITIAL_REQUEST_FAIL, "AdMob插屏广告请求成功，但由于缺少广告资源，未返回广告");
					}
					Log.e(TAG, "AdMob插屏加载失败");
				}

				@Override
				public void onAdOpened() {
					Log.e(TAG, "AdMob插屏广告展示");
					// Sent when the interstitial opens on screen.
					sendResult(YMNADMOB_INTERSTITIAL_DISPLAYED, "AdMob插屏加载成功");
				}

				@Override
				public void onAdLeftApplication() {
					Log.e(TAG, "点击了AdMob插屏广告");
					sendResult(YMNADMOB_INTERSTITIAL_CLICKED, "点击了AdMob插屏广告");
				}

				@Override
				public void onAdClosed() {
					Log.e(TAG, "关闭AdMob插屏广告");
					sendResult(YMNADMOB_INTERSTITIAL_CLOSE, "关闭了AdMob插屏广告");
				}

			});
		}

		// A new load starts only when none is in progress and no ad is waiting to be shown.
		if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}
	}



	/**
	 * Loads slots in order, one request at a time. isRewardRequesting stops a second chain, and
	 * each step clears it before moving to index+1. Null or already loaded slots are skipped, and
	 * past the last slot adjustRewardAdConfigs runs. For slots [default, null, H] it loads 0,
	 * skips 1, loads 2, then adjusts.
	 */
	public void initRewardedAd(int index) {
		if (isRewardRequesting) {
			return;
		}
		isRewardRequesting = true;
		if (index >= rewardIds.size()) {
			isRewardRequesting = false;
			adjustRewardAdConfigs();
			return;
		}
		if (rewardIds.get(index) == null) {
			isRewardRequesting = false;
			initRewardedAd(index + 1);
			return;
		}
		String placementId = rewardIds.get(index);
		RewardedAd ads = mRewardedVideoAd.get(placementId);
		if (ads != null && ads.isLoaded()) {
			isRewardRequesting = false;
			initRewardedAd(index + 1);
			return;
		}
		// The request event is sent before loading and the success event after, so the two can be
		// compared per placement.
		onEvent("request_rewardad",placementId);
		Log.v(TAG, "request placement = " + placementId +" index = "+index);
		final RewardedAd rewardedAd = new RewardedAd(getActivity(), placementId);
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdLoaded() {
				onEvent("request_rewardad_success",placementId);
				Log.e(TAG, "onRewardedVideoAdLoaded = " + rewardedAd.getMediationAdapterClassName());
				sendResult(YMNADMOB_REWARD_REQUEST_SUCCESS, "AdMob奖励式广告加载成功");
				// The loaded ad replaces any earlier entry for the same placement id.
				mRewardedVideoAd.put(placementId,rewardedAd);
				isRewardRequesting = false;
				initRewardedAd(index + 1);
			}

			@Override
			public void onRewardedAdFailedToLoad(int errorCode) {
				Log.e(TAG, "AdMob奖励式广告加载失败");
				isRewardRequesting = false;
				// The chain moves on before the error is reported, so one failing slot never stops
				// later slots loading.
				initRewardedAd(index + 1);
				sendResult(YMNADMOB_REWARD_REQUEST_ERROR, "AdMob奖励式广告加载失败");
			}
		};
		rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
	}



	/**
	 * Runs at the end of each load chain and only when both counters are set and the default slot
	 * is filled.
	 */
	public void adjustRewardAdConfigs() {
		if (placementHIndex == -1 || placementMIndex == -1) {
			return;
		}

		String placementALID = rewardIds.get(ADMOB_MANAUTO_AD);
		RewardedAd manauto = mRewardedVideoAd.get(placementALID);
		if (isRewardAdValid(manauto)) {
			// check MANAUTO
			// 广告位有填充时索引取整保持不变，否则降一级计数，跨过等级时换用低一级的广告位
			String placementHID = rewardIds.get(ADMOB_MANH_AD);
			RewardedAd manh = mRewardedVideoAd.get(placementHID);
			if (isRewardAdValid(manh)) {
				// A filled H rounds the counter up to its level's top, ceil(c/3)*3: 14 becomes 15.
				// The level never rises here.
				placementHIndex = (placementHIndex / MANH_AD_PERCENT + ((placementHIndex % MANH_AD_PERCENT == 0) ? 0 : 1) - 1 + 1) * MANH_AD_PERCENT;
			} else {
				// Each miss lowers the counter by one and keeps it at 1 or more. From 15, misses
				// give 14 (position 4), 13 (position 4) and then 12 (position 3), so three misses
				// drop H one position. At 1 the position is 0, the lowest.
				if (placementHIndex - 1 > 0) {
					placementHIndex = placementHIndex - 1;
					int index = (placementHIndex / MANH_AD_PERCENT + ((placementHIndex % MANH_AD_PERCENT == 0) ? 0 : 1) - 1);
					Log.v(TAG, "placementH adjust = " + allRewardIds.get(index)+" index = "+index);
					rewardIds.set(ADMOB_MANH_AD, allRewardIds.get(index));
				}
			}

			String placementMID = rewardIds.get(ADMOB_MANM_AD);
			RewardedAd manm = mRewardedVideoAd.get(placementMID);
			if (isRewardAdValid(manm)) {
				// Same rule for M with two steps per level, ceil(c/2)*2. From 10, a miss gives 9
				// (position 4) and the next gives 8 (position 3).
				placementMIndex = (placementMIndex / MANM_AD_PERCENT + ((placementMIndex % MANM_AD_PERCENT != 0) ? 1 : 0) - 1 + 1) * MANM_AD_PERCENT;
			} else {
				if (placementMIndex - 1 > 0) {
					placementMIndex = placementMIndex - 1;
					int index = (placementMIndex / MANM_AD_PERCENT + ((placementMIndex % MANM_AD_PERCENT != 0) ? 1 : 0) - 1);
					Log.v(TAG, "placementM adjust = " + allRewardIds.get(index) +" index = "+index);
					rewardIds.set(ADMOB_MANM_AD, allRewardIds.get(index));
				}
			}

			// Saved in the [M, H] order that readLocalConfig parses, so the adjusted slots survive
			// a restart.
			JSONArray arr = new JSONArray();
			arr.put(rewardIds.get(ADMOB_MANM_AD));
			arr.put(rewardIds.get(ADMOB_MANH_AD));
			savePreferences(getActivity(), "local_placementIds", String.valueOf(arr));
		}
	}
	/**
	 * True while a rewarded load is in flight; all of initRewardedAd's exits clear it.
	 */
	private boolean isRewardRequesting;

	private boolean isRewardAdValid(RewardedAd ads) {
		return ads != null && ads.isLoaded();
	}

	/**
	 * Sends the same placement and source_id map to AppsFlyer and Datafun; tfId is still null if a
	 * load starts before getDeepLink sets it.
	 */
	public void onEvent(String event , String placementId){
		Log.v(TAG,event+" = "+placementId);
		// Datafun and AppsFlyer both get the placement and source id.
		Map<String, Object> map = new HashMap<>();
		map.put("placement",placementId);
		map.put("source_id",tfId);
		AppsFlyerLib.getInstance().trackEvent(getActivity(), event, map);
		Datafun.onEvent(event,null,map);
	}

	/**
	 * These lifecycle hooks only delegate to the wrapper.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
