/*
 * Holds process-wide settings: the report host URL and a debug flag. init turns debug on when a
 * marker file exists on external storage. It also replaces URL_HOST with the manifest metadata
 * value YMN_DATAFUN_URL if one is present. Code reading these before init sees the defaults.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renvanex.datafun.util.LogUtil;
import com.renvanex.datafun.util.ResourceUtil;

public class DatafunConfig {
    public static String URL_HOST = "https://stats.example/";

    public static String URL_TEST_HOST = "https://test.stats.example:8801";

    private static boolean debug;

    public static boolean isDebug(){
        return debug;
    }

    public static void init(Context context){
        if (ResourceUtil.isSdcardReady()){
            debug = ResourceUtil.isSdcardFileExist(".bftj/sdk/debug");

        }

        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA).metaData;
            if (meta.containsKey("YMN_DATAFUN_URL")) {
                URL_HOST = String.valueOf(meta.get("YMN_DATAFUN_URL"));
                LogUtil.w("reset url "+URL_HOST);
            }
        } catch (Exception e) {
            // Any failure here, including an app with no metadata bundle, leaves URL_HOST
            // unchanged.
            e.printStackTrace();
        }


    }
}
