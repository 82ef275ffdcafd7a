package com.renvanex.ymnsdk.googleplay;

import org.json.JSONObject;

/**
 * Outcome of a request to the payment server.
 */
public abstract class NetResultCallback {
    abstract void onSuccess(JSONObject result);

    abstract void onFailure(int code, String msg);
}
