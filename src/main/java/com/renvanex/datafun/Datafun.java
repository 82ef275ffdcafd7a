package com.renvanex.datafun;

import android.content.Context;

import com.renvanex.datafun.entry.DatafunEntry;

import java.util.Map;

/**
 * Static front for host apps. The entry exists from class load, so onEvent works before init;
 * such events wait in CollectInfoManager until init.
 */
public class Datafun {
    private static final DatafunEntry entry = new DatafunEntry();

    public static void init(Context context) {
        entry.init(context);
    }

    public static void onEvent(String eid, String ext, Map<String, Object> map) {
        entry.onEvent(eid, ext, map);
    }
}
