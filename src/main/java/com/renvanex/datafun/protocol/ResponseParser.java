/*
 * Turns the server's reply bytes into a Response. A null body, text that is not JSON, or a missing
 * or non-numeric code all become code -1 with a reason in the message.
 */
package com.renvanex.datafun.protocol;

import android.util.Log;

import com.renvanex.datafun.protocol.entity.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the server's {"code":int, "message":string}. Anything else gives code -1, so the caller
 * reports a failure.
 */
public class ResponseParser {
    private static final String TAG = "ResponseParser";
    /**
     * One code covers both a null body and a parse failure.
     */
    private static final int CODE_BAD_RESPONSE = -1;

    public static Response parse(byte[] bytes) {
        Response response = new Response();
        if (bytes == null) {
            response.code = CODE_BAD_RESPONSE;
            response.message = "response is null";
            return response;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject obj = new JSONObject(text);
            // getInt throws if code is missing or not numeric, which sends the reply to the -1
            // path.
            response.code = obj.getInt("code");
            // A missing or null message stays null.
            response.message = obj.isNull("message") ? null : obj.optString("message");
        } catch (JSONException e) {
            Log.w(TAG, "bad response: " + text);
            response.code = CODE_BAD_RESPONSE;
            response.message = "bad response: " + e.getMessage();
        }
        return response;
    }
}
