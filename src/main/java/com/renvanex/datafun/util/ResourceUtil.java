package com.renvanex.datafun.util;

import android.os.Environment;

import java.io.File;

public class ResourceUtil {

    public static boolean isSdcardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The path is relative to the external storage root, e.g. ".bftj/sdk/debug".
     */
    public static boolean isSdcardFileExist(String path) {
        if (path == null) return false;
        File file = new File(Environment.getExternalStorageDirectory(), path);
        return file.exists();
    }
}
