/*
 * Robolectric tests of GooglePlayInterface: onInit's billing connection and owned-purchase checks,
 * pay for in-app and subscription SKUs, consuming, the choice of notify address, and Security's
 * signature check. Purchases are seeded through TestBilling, the backend's paid flag decides
 * whether notify and order query answers succeed, and results are read as code and message strings
 * from a Results listener. Several tests build a second GooglePlayInterface with a fresh Results
 * so that only the second init's output is compared.
 */
package com.renvanex.ymnsdk.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestBilling;
import com.renvanex.ymnsdk.feature.Results;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayInterfaceTest {
    private static final String NOTIFY = "/v1/notify/googleplayPayNotify";
    /**
     * The order query path extends the notify path.
     */
    private static final String QUERY = NOTIFY + "/queryOrder";

    private Activity activity;
    private GooglePlayInterface plugin;
    private Results results;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBilling.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new GooglePlayInterface();
        results = new Results();
        plugin.setResultListener(results);
    }

    private static Map<String, String> order(String clientCallback, String tradeCode) {
        Map<String, String> order = new HashMap<>();
        order.put("client_callback", clientCallback);
        order.put("trade_code", tradeCode);
        return order;
    }

    @Test
    public void initConnectsAndReportsOwnedSubscriptions() throws Exception {
        plugin.onInit(activity);
        // With nothing owned, init gives two results, the second with a null message.
        assertEquals(Arrays.asList("205 初始化成功", "30018 null"), results.all());

        TestBilling.own(BillingClient.SkuType.SUBS, "vip_month", "sub-token");
        // The backend now answers as paid, so the order query for the owned subscription is
        // expected to succeed.
        TestBackend.setPaid(true);
        GooglePlayInterface again = new GooglePlayInterface();
        again.setResultListener(results = new Results());
        again.onInit(activity);
        TestBackend.waitFor("order check", () -> results.codes().contains(30017));
        assertEquals(Arrays.asList("205 初始化成功", "30016 vip_month", "30017 vip_month"), results.all());
        // The owned subscription is checked once through the query path.
        assertEquals(1, TestBackend.received(QUERY, null).size());
    }

    @Test
    public void ownedInAppPurchaseIsNotifiedUntilPaidThenConsumed() throws Exception {
        TestBilling.own(BillingClient.SkuType.INAPP, "gem_100", "gem-token");
        plugin.onInit(activity);
        TestBackend.waitFor("notify failure", () -> results.codes().contains(201));
        // An unpaid answer is retried: four notify posts reach the backend before the 201 failure
        // is reported.
        assertEquals(4, TestBackend.received(NOTIFY, null).size());
        // The third result's text carries the backend's unpaid answer.
        assertTrue(results.all().get(2).startsWith("201 notify pay result failure, 1 | unpaid"));

        TestBackend.setPaid(true);
        GooglePlayInterface again = new GooglePlayInterface();
        again.setResultListener(results = new Results());
        again.onInit(activity);
        TestBackend.waitFor("notify success", () -> results.codes().contains(200));
        // A paid notify ends with code 200 and the SKU as its message.
        assertEquals("200 gem_100", results.all().get(results.all().size() - 1));
        // After success the purchase is consumed, which shows as an empty INAPP list in
        // TestBilling.
        TestBackend.waitFor("consumed", () -> TestBilling.held(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void payInAppRunsToTheFlowAndStopsAtTheSignatureCheck() throws Exception {
        plugin.onInit(activity);
        results = new Results();
        plugin.setResultListener(results);
        // The order with no client_callback gives 201; the one with a SKU gives 202.
        plugin.pay(order(null, "T1"));
        plugin.pay(order("{\"sku\":\"gem_100\"}", "T1"));
        assertEquals(Arrays.asList(201, 202), results.codes());

        // The licence key is the app owner's to fill: no purchase passes the check here.
        Purchase purchase = new Purchase("{\"productId\":\"gem_100\",\"purchaseToken\":\"t\"}", "c2lnbg==");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // onPurchasesUpdated is called directly, skipping the billing flow; the 300 ms sleep gives
        // any notify time to arrive before asserting none did.
        plugin.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        Thread.sleep(300);
        assertEquals(Arrays.asList(201, 202), results.codes());
        assertEquals(0, TestBackend.received(NOTIFY, null).size());
    }

    @Test
    public void paySubscriptionRunsToTheFlowOrNotifiesAnOwnedOne() throws Exception {
        TestBilling.own(BillingClient.SkuType.SUBS, "vip_month", "sub-token");
        plugin.onInit(activity);
        results = new Results();
        plugin.setResultListener(results);
        // vip_year is not owned, so this pay gives only 202.
        plugin.pay(order("{\"sku\":\"vip_year\",\"feeType\":\"2\"}", "T2"));
        assertEquals(Arrays.asList(202), results.codes());

        // vip_month is owned, so pay posts its purchase to notify under trade code T3 instead of
        // starting a purchase.
        plugin.pay(order("{\"sku\":\"vip_month\",\"feeType\":\"2\"}", "T3"));
        // The init's order query and the unpaid notify's retries all arrive before the next test.
        TestBackend.waitFor("subscription notified", () -> TestBackend.received(NOTIFY, null).size() == 4
                && TestBackend.received(QUERY, null).size() == 1);
        JSONObject notify = TestBackend.received(NOTIFY, null).get(0);
        // TestBackend stores the request path inside each body it keeps.
        assertEquals(NOTIFY, notify.getString("path"));
        assertEquals("T3", notify.getString("trade_code"));
        assertEquals("sub-token", notify.getJSONObject("sign_data").getString("purchaseToken"));
    }

    @Test
    public void consumeAsyncConsumesMissedPurchases() throws Exception {
        TestBilling.own(BillingClient.SkuType.INAPP, "gem_100", "gem-token");
        plugin.onInit(activity);
        TestBackend.waitFor("notify failure", () -> results.codes().contains(201));
        assertEquals(1, TestBilling.held(BillingClient.SkuType.INAPP).size());
        // consumeAsync takes no arguments and consumes the purchase the failed notify left held.
        plugin.callFunction("consumeAsync");
        assertTrue(TestBilling.held(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void notifyAddressesComeFromTheOrderElseTheServerHost() throws Exception {
        plugin.onInit(activity);
        // Without an order URL both addresses come from the server host, the query one with
        // /queryOrder appended.
        assertEquals("http://127.0.0.1:18733" + NOTIFY, plugin.getOrderNotifyUrl());
        assertEquals("http://127.0.0.1:18733" + QUERY, plugin.getqueryOrderNotifyUrl());
        Map<String, String> order = order(null, "T4");
        // An order's platform_notify_url replaces both the notify and the query address, with
        // nothing appended.
        order.put("platform_notify_url", "http://127.0.0.1:18733/game/notify");
        plugin.pay(order);
        assertEquals("http://127.0.0.1:18733/game/notify", plugin.getOrderNotifyUrl());
        assertEquals("http://127.0.0.1:18733/game/notify", plugin.getqueryOrderNotifyUrl());
    }

    @Test
    public void signatureIsCheckedAgainstThePublicKey() throws Exception {
        // A fresh RSA pair signs the data the way verifyPurchase checks it: SHA1withRSA over the
        // string's default-charset bytes, encoded as NO_WRAP Base64.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gem_100\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing the data breaks the signature, and an empty key fails the empty-input check
        // before any decoding.
        assertFalse(Security.verifyPurchase(key, data.replace("100", "900"), signature));
        assertFalse(Security.verifyPurchase("", data, signature));
    }
}
