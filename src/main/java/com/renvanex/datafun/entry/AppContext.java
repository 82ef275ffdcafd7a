/*
 * Fills the app-description fields inherited from AppInfo from the host app's own package. These
 * are the package name, version name and code, the SDK version constant, and the app id and
 * channel id read from manifest metadata. If the package lookup throws, the exception is printed
 * and the fields not yet reached stay unset.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renvanex.datafun.protocol.entity.AppInfo;

public class AppContext extends AppInfo {
    public static final String VER_SDK = "1.1.6";

    private static final String KEY_APP_ID = "TD_SDK_APP_ID";
    private static final String KEY_CHANNEL_ID = "TD_CHANNEL_ID";

    public AppContext(Context context) {
        try {
            pkgName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            this.verName = pkgInfo.versionName;
            // The numeric version code is stored as text, so 12 becomes "12".
            this.verCode = String.valueOf(pkgInfo.versionCode);
            Bundle meta = pm.getApplicationInfo(pkgName,PackageManager.GET_META_DATA).metaData;
            this.appId = getMetaDataValue(meta,KEY_APP_ID);
            channelId = getChannelId(context,meta);
            sdkVer  = VER_SDK;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns channelId from the metadata and also returns it; context is not read.
     */
    private String getChannelId(Context context,Bundle meta) {
        channelId = getMetaDataValue(meta,KEY_CHANNEL_ID);
        return channelId;
    }


    public static String getApkPath(Context context) {
        try {
            return context.getApplicationInfo().sourceDir;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Any metadata type is turned into text with String.valueOf, so an integer 100 comes back as
     * "100". A null bundle or a missing key gives null.
     */
    private String getMetaDataValue(Bundle metaData, String name) {
        if (metaData != null && metaData.containsKey(name)) {
            return String.valueOf(metaData.get(name));
        }
        return null;
    }
}
