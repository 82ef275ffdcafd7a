/*
 * Posts JSON params to the ad config endpoint and turns the reply into the array in its data
 * field, or a failure with a code and message. The host comes from the manifest setting
 * YMN_SERVER_HOST.
 */
package com.renvanex.ymnadmob;

import com.renvanex.datafun.action.HttpHelper;
import com.renvanex.datafun.action.HttpListener;
import com.renvanex.platform.executor.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Asks the ad config server for the [M, H] reward placements of an app id and a source id.
 */
public class RequestAdConfig {
	private static final String PATH_AD_CONFIG = "/v1/ad/config";

	public interface RequestAdCallback {
		void onSuccess(JSONArray response);

		void onFailure(int code, String msg);
	}

	/**
	 * Callbacks run on HttpHelper's thread.
	 */
	public void request(JSONObject params, final RequestAdCallback callback) {
		// The host is read from the manifest on every call.
		String url = AppConfig.getMetaDataValue("YMN_SERVER_HOST") + PATH_AD_CONFIG;
		new HttpHelper(AppConfig.getContext()).createHttpRequest(url, params.toString().getBytes(StandardCharsets.UTF_8), new HttpListener() {
			@Override
			public void onComplete(byte[] bytes) {
				try {
					JSONObject result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
					// A missing code reads as -1, so the reply counts as a failure.
					int code = result.optInt("code", -1);
					JSONArray placements = result.optJSONArray("data");
					// Both conditions are needed; for example, code 0 with no data array calls
					// onFailure with code 0.
					if (code == 0 && placements != null) {
						callback.onSuccess(placements);
					} else {
						callback.onFailure(code, result.optString("message"));
					}
				} catch (Exception e) {
					// A null body or text that is not JSON ends up here as code -1.
					callback.onFailure(-1, "bad response: " + e.getMessage());
				}
			}

			@Override
			public void onError(int code, String msg) {
				// Transport errors are passed on unchanged.
				callback.onFailure(code, msg);
			}
		});
	}
}
