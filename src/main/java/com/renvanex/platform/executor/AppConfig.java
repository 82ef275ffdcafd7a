package com.renvanex.platform.executor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The application's manifest settings, read with the context YmnPluginWrapper.onInit gives it.
 */
public class AppConfig {
    private static Context context;

    public static void setContext(Context context) {
        AppConfig.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The meta-data value as text, or null when it is absent.
     */
    public static String getMetaDataValue(String key) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.containsKey(key)) {
                return String.valueOf(meta.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
