package com.renvanex.datafun.action;

import android.content.Context;
import android.util.Log;

import com.renvanex.datafun.entry.DatafunConfig;
import com.renvanex.datafun.protocol.entity.Response;

/**
 * Posts a report to the stats server. Callers set a listener for the outcome; this class only logs.
 */
public class ReportDataAction extends ActionSupport {
    private static final String TAG = "ReportDataAction";

    public ReportDataAction(Context context) {
        super(context);
    }

    // Read on every request, so a host set by DatafunConfig.init is used.
    @Override
    String getUrl() {
        return DatafunConfig.URL_HOST;
    }

    @Override
    public void onSuccess(Response response) {
        Log.i(TAG, "report success " + response.getMessage());
    }

    @Override
    public void onFailure(int code, String msg) {
        Log.w(TAG, "report failure " + code + " " + msg);
    }
}
