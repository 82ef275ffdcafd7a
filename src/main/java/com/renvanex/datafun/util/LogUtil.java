/*
 * Writes warning messages to the log under one shared tag.
 */
package com.renvanex.datafun.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "Datafun";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
