/*
 * Connects the Google Play Billing client to the SDK's payment plugin. onInit builds the
 * BillingClient with this object as the purchase listener, connects, reports init and then scans
 * owned purchases. pay reads the sku and feeType from the order, looks up SkuDetails and launches
 * the billing flow. The outcome arrives in onPurchasesUpdated, which acknowledges the purchase and
 * then either reports a subscription directly or posts the receipt to the server through
 * notifyPayResult, which retries and then consumes or acknowledges. orderInfo, mIsPaying,
 * mSubSkuMap and mMissedPurchase are shared across these callbacks, and onInit must run first with
 * an Activity because billingClient is only built there.
 */
package com.renvanex.ymnsdk.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.util.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌商店支付接口
 */

@YPlugin(entrance = YPlugin.Entrance.ACTIVITY,
        strategy = YPlugin.Policy.FORCE)

public class GooglePlayInterface extends YmnPaymentInterface implements
        PurchasesUpdatedListener {

    /**
     * Built only in onInit when the context is an Activity; every other method dereferences it, so
     * each depends on onInit having run that way first.
     */
    private BillingClient billingClient;



    private final static String TAG = "YmnSdk_googlePlay";

    /**
     * Reset to false by each pay and set true only for feeType "2"; onPurchasesUpdated reads it to
     * choose between reporting 200 at once or notifying the server.
     */
    private boolean mIsSub;
    /**
     * Set only after the first successful connection in onInit; while it is false, a disconnect
     * reports 206.
     */
    private boolean mIsInit;
    /**
     * Set true at the start of each pay and cleared when notifyPayResult succeeds or exhausts its
     * retries; onPurchasesUpdated ignores updates while it is false, and a disconnect reports 201
     * only while it is true.
     */
    private boolean mIsPaying;
    /**
     * Mirrors the latest connection callback; executeServiceRequest runs its task at once when
     * true and reconnects first when false.
     */
    private boolean mIsServiceConnected;
    /**
     * Maps sku to a purchased subscription found by queryPurchases; isAutoSubs looks skus up here.
     */
    private HashMap<String, Purchase> mSubSkuMap = new HashMap<>();
    /**
     * Keyed by SkuType.INAPP or SkuType.SUBS; holds the whole list returned by the latest
     * queryPurchases scan that contained a PURCHASED entry, pending entries included; consumeAsync
     * reads the INAPP list.
     */
    private HashMap<String, List<Purchase>> mMissedPurchase = new HashMap<>();
    private Gson mGson = new Gson();

    /**
     * Retry budget for notifyPayResult; with 3 the server request can be sent up to four times,
     * once plus three retries.
     */
    private static int MAX_NOTIFY_COUNT = 3;
    private static final int RC_REQUEST = 10001;
    /**
     * Order map of the most recent pay call, read for client_callback, trade_code and
     * platform_notify_url; null until pay runs.
     */
    private Map<String, String> orderInfo;


    /**
     * Sent with the sku for each purchased subscription that queryPurchases finds.
     */
    private static final int GOOGLEPLAY_OWNED_SUB_SKU = 30016;

    /**
     * Sent once with a null message when queryPurchases finds no purchased subscription.
     */
    private static final int GOOGLEPLAY_UNOWNED_SUB_SKU = 30018;

    /**
     * Sent with the sku when the server query in checkSubOrder answers with code 0.
     */
    private static final int GOOGLEPLAY_AUTOMATIC_ORDER = 30017;


    private static final String KEY_EXTRA = "extra";
    /**
     * Field of the client_callback JSON that holds the product id.
     */
    private static final String KEY_SKU = "sku";

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        // Any other context leaves billingClient null and sends no init result.
        if (context instanceof Activity) {
            //初始化
            billingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
            //连接GooglePlay服务
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    // Runs only after an OK setup; queryPurchases then sees mIsServiceConnected
                    // already true and runs its task without reconnecting.
                    mIsInit = true;
                    sendResult(205, "初始化成功");
                    queryPurchases();
                }
            });
        }
    }

    @Override
    public void pay(Map<String, String> info) {
        this.orderInfo = info;
        mIsPaying = true;
        // client_callback is a JSON string carrying sku and feeType; without it the payment fails
        // before any billing call.
        String clientString = info.get("client_callback");
        if (TextUtils.isEmpty(clientString)) {
            sendResult(201, "支付失败数据非法（client callback is null）");
            return;
        }
        mIsSub = false;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(clientString);
            String skuType;
            String sku = "";
            // optString returns an empty string rather than null for a missing key, so an absent
            // sku leaves sku as "".
            if(jsonObject.optString(KEY_SKU) != null){
                sku = jsonObject.optString(KEY_SKU);
            }
            final List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            skuType = BillingClient.SkuType.INAPP;
            // Only feeType exactly "2" selects a subscription; for example
            // {"sku":"a","feeType":"2"} gives SUBS, while a missing or any other value keeps
            // INAPP.
            if(jsonObject.optString("feeType") != null && !TextUtils.isEmpty(jsonObject.optString("feeType"))){
                if(jsonObject.optString("feeType").equals("2")){
                    skuType = BillingClient.SkuType.SUBS;
                }
            }
            if (skuType.equals(BillingClient.SkuType.SUBS)) {
                mIsSub = true;
                // Check if subscriptions are supported.
                if (!areSubscriptionsSupported()) {
                    sendResult(201, "不支持订阅类型");
                    return;
                }
                // A sku already held in mSubSkuMap skips the billing flow and goes straight to the
                // server with the owned purchase; trade_code is passed in the skuType slot, and
                // notifyPayResult compares that argument with SkuType.INAPP to choose consume or
                // acknowledge.
                if(isAutoSubs(sku)){
                    notifyPayResult(info.get("trade_code"), mSubSkuMap.get(sku), MAX_NOTIFY_COUNT);
                    return;
                }
            }
            final String skuTypeFinal = skuType;
            //2.通过sku获取SkuDetails
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(skuTypeFinal);
                    builder.build().getSkuType();
                    //3.查询并打开支付界面
                    billingClient.querySkuDetailsAsync(
                            builder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    //执行刚刚在管理后台设置的商品
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        // The query asked for a single sku, so only the first
                                        // entry is used.
                                        SkuDetails skuDetails = skuDetailsList.get(0);
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                        // The purchase outcome arrives later through
                                        // onPurchasesUpdated on this listener.
                                        billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                    }
                                }
                            }
                    );

                }
            });
        } catch (JSONException e) {
            // A malformed client_callback is only printed; no result is sent to the caller.
            e.printStackTrace();
        }

    }

    /**
     * 判断、当前设备是否支持订阅
     */
    public boolean areSubscriptionsSupported() {
        // Needs billingClient to exist; any code other than OK is logged and counts as
        // unsupported.
        BillingResult billingResult = this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }


    /**
     * 查询谷歌后台是否有消耗/订阅的商品
     */
    public void queryPurchases() {
        // Runs at once when connected, otherwise after a reconnect that succeeds.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Reads the purchases the Billing library already holds locally and returns
                // synchronously, so the loop below runs on the calling thread.
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> list = result.getPurchasesList();
                    // Each PURCHASED in-app purchase is sent to the server through
                    // notifyPayResult, which consumes it once the server accepts it.
                    for (final Purchase purchase : list) {
                        if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()){
                            if(result.getPurchasesList().size() > 0){
                                mMissedPurchase.put(BillingClient.SkuType.INAPP, result.getPurchasesList());
                            }
                            notifyPayResult(BillingClient.SkuType.INAPP, purchase, MAX_NOTIFY_COUNT);
                        }
                    }
                }
                // Records whether any purchased subscription turned up, so the "unowned" result is
                // sent at most once and only when none did.
                Boolean isSub = false;

                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> list = subscriptionResult.getPurchasesList();
                        for (final Purchase purchase : list) {
                            if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                                if(subscriptionResult.getPurchasesList().size() > 0){
                                    mMissedPurchase.put(BillingClient.SkuType.SUBS, subscriptionResult.getPurchasesList());
                                }
                                // Registering the sku here makes a later pay for it take the
                                // isAutoSubs shortcut instead of the billing flow.
                                mSubSkuMap.put(purchase.getSku(), purchase);
                                isSub = true;
                                sendResult(GOOGLEPLAY_OWNED_SUB_SKU, purchase.getSku());
                                // Asks the server about the existing subscription without
                                // consuming or acknowledging it.
                                checkSubOrder(purchase, MAX_NOTIFY_COUNT);
                            }
                        }
                    }

                }

                if(!isSub){
                    sendResult(GOOGLEPLAY_UNOWNED_SUB_SKU, null);
                }
            }
        });
    }




    /**
     * 重连回调接口
     */
    public void startServiceConnection(final Runnable onConnected) {
        // onConnected runs only on an OK setup; a failed setup is silent, and a disconnect reports
        // through sendResult rather than reconnecting.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                Log.e(TAG, "与GooglePlay断开连接");
                // Init failure is reported only while no connection has yet succeeded.
                if(!mIsInit){
                    sendResult(206, "初始化失败");
                }
                if(mIsPaying) {
                    sendResult(201, "与GooglePlay断开连接");
                }
            }
        });
    }

    /**
     * 调用该接口执行任务前,需要用到重连回调接口,先判断是否链接成功
     */
    private void executeServiceRequest(Runnable runnable) {
        // A reconnect here runs the task only if the new setup returns OK.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * 请求回调地址
     */
    public String getOrderNotifyUrl() {
        // A non-empty platform_notify_url in the current order overrides the default; otherwise
        // host H gives H/v1/notify/googleplayPayNotify.
        if (orderInfo != null) {
            String notify = orderInfo.get("platform_notify_url");
            if(!TextUtils.isEmpty(notify)){
                return notify;
            }
        }
        return String.format("%s/v1/notify/googleplayPayNotify", getServerHost());
    }

    /**
     * 查询请求回调地址
     */
    public String getqueryOrderNotifyUrl() {
        // The same platform_notify_url overrides this query URL as well, so one order-supplied URL
        // serves both requests.
        if (orderInfo != null) {
                String notify = orderInfo.get("platform_notify_url");
                if(!TextUtils.isEmpty(notify)){
                    return notify;
                }
        }
        return String.format("%s/v1/notify/googleplayPayNotify/queryOrder", getServerHost());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Updates that arrive while no pay call is in progress are dropped without any result.
        if (!mIsPaying) {
            Log.e(TAG, "不是正常购买状态");
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (final Purchase purchase : purchases) {
                // handlePurchase only logs, so the signature is checked again below to decide
                // whether to skip the purchase.
                handlePurchase(purchase);
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    continue;
                }
                // Pending purchases and purchases with bad signatures are skipped with no result
                // sent.
                if (purchase.getPurchaseState() ==
                        Purchase.PurchaseState.PURCHASED) {
                    // The current order's trade_code is attached as the developer payload, which
                    // notifyPayResult later reads back.
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .setDeveloperPayload(orderInfo.get("trade_code"))
                                    .build();
                    billingClient.
                            acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(
                                                BillingResult billingResult) {
                                            // This runs whatever the acknowledge result code is; a
                                            // subscription reports 200 with the sku directly,
                                            // while an in-app purchase still needs server
                                            // confirmation and consumption.
                                            if(mIsSub){
                                                sendResult(200, purchase.getSku());
                                            }else{
                                                notifyPayResult(BillingClient.SkuType.INAPP, purchase, MAX_NOTIFY_COUNT);
                                            }
                                        }
                                    });
                }
            }
        } else if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // Cancelling leaves mIsPaying true, so a later stray update is still processed.
            sendResult(202, "用户取消");

        } else {
            // Handle any other error codes.
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            // Any other code reports 201 with the library's debug message.
            sendResult(201, billingResult.getDebugMessage());
        }
    }


    private void handlePurchase(Purchase purchase) {
        // Returns nothing, so callers repeat the signature check when they need its result.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            // Invalid purchase
            Log.e(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.e(TAG, "Got a verified purchase: " + purchase);
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {

        try {
            // Delegates to Security.verifyPurchase with the base64EncodedPublicKey property from
            // the plugin configuration; an IOException is logged and counts as invalid.
            return Security.verifyPurchase(getPropertie("base64EncodedPublicKey"), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }


    private void checkSubOrder(final Purchase purchase, final int count){
        // The raw purchase JSON and signature are sent to the server unchanged for checking.
        final String signData = purchase.getOriginalJson();
        final String sign = purchase.getSignature();
        JSONObject signDataJson = null;
        try {
            // Unparsable purchase JSON reports 201 and sends no request.
            signDataJson = new JSONObject(signData);
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }
        Log.e(TAG, "sku____" + purchase.getSku() + "\n jsonData___" + signDataJson + "\n signature__" + sign );
        // Sends an empty trade code to the query URL, since this checks an existing subscription
        // rather than a new order.
        NotifyPayResultAction.request(this, "", getqueryOrderNotifyUrl(), signDataJson, sign, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject result) {
                // The response is flattened to a map; only code 0 reports
                // GOOGLEPLAY_AUTOMATIC_ORDER, and other codes or failures are only logged.
                Map<String, Object> map = getMap(String.valueOf(result));
                int status = Integer.valueOf(String.valueOf(map.get("code")));
                if(status == 0){
                    sendResult(GOOGLEPLAY_AUTOMATIC_ORDER, purchase.getSku());
                    Logger.e(TAG, "检验订单");
                }
            }

            @Override
            void onFailure(int failure, String msg) {
                Logger.e(TAG, msg);
            }
        });
    }

    /**
     * 通过商品名,判断是否是自动续订订阅
     */
    private boolean isAutoSubs(String sku){
        // True only for skus that queryPurchases recorded as purchased subscriptions.
        if(mSubSkuMap.containsKey(sku)){
            return true;
        }
        return false;
    }
    /**
     * 向服务端验证购买凭证
     */
    private void notifyPayResult(final String skuType, final Purchase purchase, final int count) {
        // The order JSON is parsed before any network call, so bad data fails without a request.
        final String signData = purchase.getOriginalJson();
        final String sign = purchase.getSignature();
        JSONObject signDataJson = null;
        try {
            signDataJson = new JSONObject(signData);
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }
        // For a sku in mSubSkuMap the current order's trade_code replaces the purchase payload;
        // otherwise the payload is kept and the order's trade_code is used only when the payload
        // is empty.
        String developerPayloadCode = purchase.getDeveloperPayload();
        if(isAutoSubs(purchase.getSku())){
            developerPayloadCode = orderInfo.get("trade_code");
        }else if(TextUtils.isEmpty(developerPayloadCode) || developerPayloadCode == null){
            if(orderInfo != null){
                developerPayloadCode = orderInfo.get("trade_code");
            }
        }

        // Copied into a final local so the callback and each retry reuse the same trade code.
        final String tradeCode = developerPayloadCode;
        NotifyPayResultAction.request(this, tradeCode, getOrderNotifyUrl(), signDataJson, sign, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject result) {
                // Clearing the flag first makes onPurchasesUpdated ignore further updates until
                // the next pay.
                mIsPaying = false;
                // The success result is posted to the UI thread because this callback may run
                // elsewhere.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendResult(200, purchase.getSku());
                    }
                });
                // In-app purchases are consumed so the same sku can be bought again; anything else
                // is acknowledged, and both callbacks only log whatever the result.
                if(skuType.equals(BillingClient.SkuType.INAPP)){
                    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    ConsumeParams consumeParams = builder.setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            Log.e(TAG, "消耗成功");
                        }
                    });

                }else{
                    AcknowledgePurchaseParams params  = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.e(TAG, "订阅成功");
                        }
                    });
                }

            }

            @Override
            void onFailure(final int failure, final String msg) {
                // Retries with count minus one; starting from 3, calls run with 3, 2, 1 and 0, and
                // the fourth failure reports 201 as "notify pay result failure, code | msg" on the
                // UI thread.
                if (count > 0) {
                    notifyPayResult(skuType, purchase, count - 1);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsPaying = false;
                            sendResult(201, String.format("notify pay result failure, %d | %s", failure, msg));
                        }
                    });
                }
            }
        });
    }

    /**
     * Exposed to the SDK as the function consumeAsync; consumes each purchase in the INAPP list
     * stored by the last queryPurchases, and does nothing when no list was stored.
     */
    @YFunction(name = "consumeAsync")
    public void consumeAsync(){
        List<Purchase> list = mMissedPurchase.get(BillingClient.SkuType.INAPP);
        if (list == null) {
            return;
        }
        for (final Purchase purchase : list) {
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            ConsumeParams consumeParams = builder.setPurchaseToken(purchase.getPurchaseToken()).build();
            // The callback only logs, whatever the consume result is.
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.e(TAG, "消耗成功");
                }
            });
        }

    }

    /**
     * Copies only the top-level keys into a HashMap, so nested values remain JSONObject or
     * JSONArray; invalid JSON prints the error and returns null.
     */
    public static Map<String, Object> getMap(String jsonString)
    {
        JSONObject jsonObject;
        try
        {
            jsonObject = new JSONObject(jsonString);
            @SuppressWarnings("unchecked")
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            Map<String, Object> valueMap = new HashMap<String, Object>();
            while (keyIter.hasNext())
            {
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getPluginName() {
        // Name, id and versions below are the fixed identity values this plugin reports to the
        // framework.
        return "googleplay";
    }

    @Override
    public String getPluginId() {
        return "30016";
    }

    @Override
    public String getSdkVersion() {
        return "6.0.1";
    }

    @Override
    public int getPluginVersion() {
        return 16;
    }
}
