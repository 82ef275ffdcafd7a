/*
 * Builds a JSON body from a trade code, a purchase's signed data and its signature, posts it as
 * UTF-8 bytes to the given URL through HttpHelper, and turns the outcome into exactly one
 * NetResultCallback call. A body that cannot be built fails at once with code -1 and nothing is
 * sent, and an HTTP error passes its own code and message straight through.
 */
package com.renvanex.ymnsdk.googleplay;

import com.renvanex.datafun.action.HttpHelper;
import com.renvanex.datafun.action.HttpListener;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Posts a purchase to the payment server. Code 0 in the answer goes to onSuccess, anything else
 * to onFailure; both run on HttpHelper's thread.
 */
public class NotifyPayResultAction {
    private static final String TAG = "NotifyPayResultAction";

    public static void request(YmnPluginWrapper plugin, String tradeCode, String url, JSONObject signData, String sign, final NetResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("trade_code", tradeCode);
            body.put("sign_data", signData);
            body.put("sign", sign);
        } catch (JSONException e) {
            callback.onFailure(-1, e.getMessage());
            return;
        }
        Logger.d(TAG, "notify " + url);
        new HttpHelper(plugin.getContext()).createHttpRequest(url, body.toString().getBytes(StandardCharsets.UTF_8), new HttpListener() {
            @Override
            public void onComplete(byte[] bytes) {
                try {
                    JSONObject result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    // A reply with no numeric code defaults to -1 and takes the failure branch,
                    // e.g. {"message":"x"} gives onFailure(-1, "x"), and a missing message gives
                    // an empty string.
                    int code = result.optInt("code", -1);
                    if (code == 0) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(code, result.optString("message"));
                    }
                } catch (Exception e) {
                    callback.onFailure(-1, "bad response: " + e.getMessage());
                }
            }

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }
}
