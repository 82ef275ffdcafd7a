/*
 * Robolectric tests of YmnAdMobInterface driven through callFunction by function name, with
 * results gathered by a Results listener and ad traffic observed three ways: AppsFlyerLib log
 * lines, requests on the backend's ad config path, and the TangentAd shared preferences. setUp
 * starts the backend, clears the unfilled-unit list and the deferred-link property, and waits for
 * Datafun's first config request so its startup traffic is over before a test begins. Reward tests
 * use a default slot plus two configured slots and check how the stored placement levels move
 * after filled and unfilled loads.
 */
package com.renvanex.ymnadmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;
import com.renvanex.datafun.Datafun;
import com.renvanex.datafun.entry.CollectInfoManager;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;
import com.renvanex.ymnsdk.feature.Results;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class YmnAdMobInterfaceTest {
    private static final String DEFAULT = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * The two configured reward slots; the number at the end of each id is what changes as the
     * tests' levels move.
     */
    private static final String REMOTE = "[\"YOUR_REWARDED_AD_UNIT_ID_02\",\"YOUR_REWARDED_AD_UNIT_ID_05\"]";

    private Activity activity;
    private SharedPreferences prefs;
    private YmnAdMobInterface plugin;
    private Results results;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // Loads of the unit ids listed here come back without an ad; clearing the list lets every
        // load fill.
        MobileAds.UNFILLED_UNIT_IDS.clear();
        // The deferred link is read from this system property; clearing it means no link unless a
        // test sets one.
        System.clearProperty("ymn.deferred_link");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("TangentAd", Activity.MODE_PRIVATE);
        Datafun.init(activity);
        TestBackend.waitFor("Datafun started", () -> TestBackend.received("/stats/", "config").size() == 1);
        plugin = new YmnAdMobInterface();
        results = new Results();
        plugin.setResultListener(results);
    }

    @After
    public void tearDown() {
        CollectInfoManager.cancelRemoteTask();
    }

    /**
     * onInit with the placements config the plug-in finds stored; returns once the ad config
     * answer and the reward chains are done.
     */
    private void init(String remote, String local) throws Exception {
        // commit writes synchronously so onInit sees both values, and a null value removes the
        // key.
        prefs.edit().putString("remote_placementIds", remote).putString("local_placementIds", local).commit();
        plugin.onInit(activity);
        // One ad config request shows onInit's network step has run; settle then lets the reward
        // loads finish.
        TestBackend.waitFor("ad config request", () -> TestBackend.received("/v1/ad/config", null).size() == 1);
        settle();
    }

    /**
     * onInit with nothing stored; the results of its reward chain are dropped.
     */
    private void initAndClearResults() throws Exception {
        init(null, null);
        results = new Results();
        plugin.setResultListener(results);
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            // waitFor with an always-true condition idles the main looper exactly once; ten rounds
            // with 30 ms sleeps let background loads post back.
            TestBackend.waitFor("main looper", () -> true);
            Thread.sleep(30);
        }
    }

    /**
     * The placements of the ad events AppsFlyer was given, in order.
     */
    private static List<String> tracked(String event) {
        List<String> placements = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib")) {
            // Takes the placement from lines with "trackEvent EVENT ... placement=X"; the space
            // after the event name keeps request_rewardad from matching request_rewardad_success
            // lines.
            Matcher m = Pattern.compile("trackEvent " + event + " .*placement=([^,}]*)").matcher(item.msg);
            if (m.find()) {
                placements.add(m.group(1));
            }
        }
        return placements;
    }

    private int count(int code) {
        int n = 0;
        for (int c : results.codes()) {
            if (c == code) n++;
        }
        return n;
    }

    @Test
    public void functionsRunByTheirYFunctionNames() throws Exception {
        // With no banner requested, the check answers through the listener, here with code 12327,
        // not with a return value.
        plugin.callFunction("ymnadmob_is_banner_ad_ready");
        assertEquals(Arrays.asList("12327 admobbannar未准备完毕"), results.all());
        try {
            plugin.callFunction("ymnadmob_no_such_function");
            // Unknown names surface as NoSuchMethodException, which ExampleMain relies on to move
            // to the next plug-in.
            fail("an unknown name must be told to the caller");
        } catch (NoSuchMethodException expected) {
        }
    }

    @Test
    public void initLoadsDefaultThenConfiguredRewardSlots() throws Exception {
        init(REMOTE, null);
        // Load order: the default slot first, then each configured slot in the order of the remote
        // list.
        assertEquals(Arrays.asList(DEFAULT, "YOUR_REWARDED_AD_UNIT_ID_02", "YOUR_REWARDED_AD_UNIT_ID_05"), tracked("request_rewardad"));
        // Code 12307 comes three times, matching the three tracked loads.
        assertEquals(3, count(12307));
    }

    @Test
    public void deferredLinkGivesSourceIdAndRemotePlacements() throws Exception {
        System.setProperty("ymn.deferred_link", "https://game.example/launch?c=spring_campaign_42");
        plugin.onInit(activity);
        // Waits until the placements answered for this link replace the stored remote list.
        TestBackend.waitFor("placements saved", () -> "[\"YOUR_REWARDED_AD_UNIT_ID_03\",\"YOUR_REWARDED_AD_UNIT_ID_08\"]".equals(prefs.getString("remote_placementIds", null)));
        settle();
        JSONObject request = TestBackend.received("/v1/ad/config", null).get(0);
        // The source id sent is the trailing number of the link's c parameter, 42, and the same
        // value is saved under DeepLinkUri.
        assertEquals("42", request.getString("source_id"));
        assertEquals("ymn_demo", request.getString("app_id"));
        assertEquals("42", prefs.getString("DeepLinkUri", null));
        assertEquals(Arrays.asList(DEFAULT, "YOUR_REWARDED_AD_UNIT_ID_03", "YOUR_REWARDED_AD_UNIT_ID_08"), tracked("request_rewardad"));

        // The stored source id is used; the link is not fetched again.
        System.setProperty("ymn.deferred_link", "https://game.example/launch?c=other_77");
        // A new plug-in instance reads the stored source id, so the new link's 77 never reaches
        // the request.
        new YmnAdMobInterface().onInit(activity);
        TestBackend.waitFor("second ad config request", () -> TestBackend.received("/v1/ad/config", null).size() == 2);
        assertEquals("42", TestBackend.received("/v1/ad/config", null).get(1).getString("source_id"));
    }

    @Test
    public void bannerLoadsShowsAtTheBottomAndHides() throws Exception {
        initAndClearResults();
        // The unit id goes in as the single String argument.
        plugin.callFunction("ymnadmob_request_banner_ad", "banner-1");
        settle();
        plugin.callFunction("ymnadmob_is_banner_ad_ready");
        plugin.callFunction("ymnadmob_show_banner_ad");
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The banner is taken to be the last child added to the activity's content frame.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        plugin.callFunction("ymnadmob_hide_banner_ad");
        // Hiding detaches the banner view from its parent, not just making it invisible.
        assertNull(banner.getParent());
        // Four calls give four results, in call order.
        assertEquals(Arrays.asList(12320, 12326, 12322, 12323), results.codes());

        MobileAds.UNFILLED_UNIT_IDS.add("banner-2");
        plugin.callFunction("ymnadmob_request_banner_ad", "banner-2");
        settle();
        // Index 4 is the fifth result: the banner-2 load that came back empty, after the four
        // above.
        assertEquals("12321 AdMobBannar广告请求成功，但由于缺少广告资源，未返回广告", results.all().get(4));

        // A banner requested while another is on screen replaces it; hide leaves neither.
        int children = content.getChildCount();
        plugin.callFunction("ymnadmob_request_banner_ad", "banner-1");
        settle();
        plugin.callFunction("ymnadmob_show_banner_ad");
        plugin.callFunction("ymnadmob_request_banner_ad", "banner-3");
        settle();
        plugin.callFunction("ymnadmob_show_banner_ad");
        plugin.callFunction("ymnadmob_hide_banner_ad");
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        initAndClearResults();
        plugin.callFunction("ymnadmob_request_interstitial_ad", "interstitial-1");
        settle();
        plugin.callFunction("ymnadmob_is_interstitial_ad_ready");
        plugin.callFunction("ymnadmob_show_interstitial_ad");
        plugin.callFunction("ymnadmob_is_interstitial_ad_ready");
        // The ready checks give 12305 before show and 12306 after, so showing changes the ready
        // state.
        assertEquals(Arrays.asList(12300, 12305, 12303, 12302, 12306), results.codes());
    }

    @Test
    public void rewardShowPicksTheHighestLoadedSlot() throws Exception {
        // With _05 unfilled only the default slot and _02 load, so show has to choose _02 over the
        // default.
        MobileAds.UNFILLED_UNIT_IDS.add("YOUR_REWARDED_AD_UNIT_ID_05");
        init(REMOTE, null);
        plugin.callFunction("ymnadmob_is_reward_ad_ready");
        plugin.callFunction("ymnadmob_show_reward_ad");
        List<Integer> codes = results.codes();
        // Only the last four results, those of the ready check and show, are compared, since
        // init's load results come before them.
        assertEquals(Arrays.asList(12313, 12309, 12312, 12310), codes.subList(codes.size() - 4, codes.size()));

        // M was shown, so only M is loaded again.
        MobileAds.UNFILLED_UNIT_IDS.clear();
        ShadowLog.reset();
        // ShadowLog.reset before this request leaves only this round's loads in tracked: _02,
        // which was shown, and _05, which never loaded.
        plugin.callFunction("ymnadmob_request_reward_ad", "");
        settle();
        assertEquals(Arrays.asList("YOUR_REWARDED_AD_UNIT_ID_02", "YOUR_REWARDED_AD_UNIT_ID_05"), tracked("request_rewardad"));
    }

    /**
     * One reward round: request with an empty id, let the loads finish, then read the stored
     * levels.
     */
    private String rewardRound() throws Exception {
        plugin.callFunction("ymnadmob_request_reward_ad", "");
        settle();
        return prefs.getString("local_placementIds", null);
    }

    @Test
    public void rewardLevelsStepDownAfterMissesAndRoundUpWhenFilled() throws Exception {
        // M = _02 (counter 4), H = _05 (counter 15).
        MobileAds.UNFILLED_UNIT_IDS.add("YOUR_REWARDED_AD_UNIT_ID_05");
        init(REMOTE, null);
        // With the default slot filled, init stores levels even though _05 missed; they still
        // equal REMOTE.
        assertEquals(REMOTE, prefs.getString("local_placementIds", null));
        MobileAds.UNFILLED_UNIT_IDS.clear();
        // Every slot fills now and the stored levels stay as they were.
        assertEquals(REMOTE, rewardRound());
        // The fill rounded H back up to 15: once H is shown, three more misses drop it a level.
        plugin.callFunction("ymnadmob_show_reward_ad");
        MobileAds.UNFILLED_UNIT_IDS.add("YOUR_REWARDED_AD_UNIT_ID_05");
        assertEquals(REMOTE, rewardRound());
        // The second miss still keeps REMOTE; only the third round changes the stored list,
        // lowering _05 to _04.
        assertEquals(REMOTE, rewardRound());
        String dropped = "[\"YOUR_REWARDED_AD_UNIT_ID_02\",\"YOUR_REWARDED_AD_UNIT_ID_04\"]";
        assertEquals(dropped, rewardRound());

        // Once M is shown, two M misses take it from 4 to 2, one level down.
        plugin.callFunction("ymnadmob_show_reward_ad");
        // With _02 also missing, the first round keeps the dropped list and the second lowers _02
        // to _01, leaving _04 as it was.
        MobileAds.UNFILLED_UNIT_IDS.add("YOUR_REWARDED_AD_UNIT_ID_02");
        assertEquals(dropped, rewardRound());
        assertEquals("[\"YOUR_REWARDED_AD_UNIT_ID_01\",\"YOUR_REWARDED_AD_UNIT_ID_04\"]", rewardRound());
    }

    @Test
    public void rewardLevelsStayWhenTheDefaultSlotIsEmpty() throws Exception {
        // Here the default slot misses as well, and local_placementIds stays unset.
        MobileAds.UNFILLED_UNIT_IDS.addAll(Arrays.asList(DEFAULT, "YOUR_REWARDED_AD_UNIT_ID_05"));
        init(REMOTE, null);
        assertNull(prefs.getString("local_placementIds", null));
    }

    @Test
    public void savedLevelsAreReadBeforeTheRemoteConfig() throws Exception {
        // The stored local levels _06 and _09 are used for the configured loads instead of REMOTE.
        init(REMOTE, "[\"YOUR_REWARDED_AD_UNIT_ID_06\",\"YOUR_REWARDED_AD_UNIT_ID_09\"]");
        assertEquals(Arrays.asList(DEFAULT, "YOUR_REWARDED_AD_UNIT_ID_06", "YOUR_REWARDED_AD_UNIT_ID_09"), tracked("request_rewardad"));
    }

    @Test
    public void adEventsReachDatafunAndAppsFlyerWithPlacementAndSourceId() throws Exception {
        System.setProperty("ymn.deferred_link", "https://game.example/launch?c=spring_campaign_42");
        plugin.onInit(activity);
        // Polls the log until the _03 success is tracked, which needs the link, the ad config
        // answer and the load to have finished.
        TestBackend.waitFor("M slot loaded", () -> tracked("request_rewardad_success").contains("YOUR_REWARDED_AD_UNIT_ID_03"));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").toString().contains("source_id=42"));
        EventInfo queued = null;
        // Reads the queued Datafun events; the loop keeps the last success event for _03.
        EventSet set = CollectInfoManager.getEventSet(null, null);
        for (EventInfo info : set.events) {
            if ("request_rewardad_success".equals(info.eid) && "YOUR_REWARDED_AD_UNIT_ID_03".equals(info.map.get("placement"))) {
                queued = info;
            }
        }
        // The same source id 42 reaches the Datafun event's map as well as the AppsFlyerLib log.
        assertEquals("42", queued.map.get("source_id"));
    }
}
