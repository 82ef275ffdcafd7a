// Stand-in for the Facebook SDK's AppLinkData: the deferred link is the system property
// ymn.deferred_link (read when fetch is called); the answer comes later on the main looper.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AppLinkData {

    private static final String TAG = "AppLinkData";

    // System property a run sets to hand over a deferred deep link.
    public static final String DEFERRED_LINK_PROPERTY = "ymn.deferred_link";

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    // Calls back with null when the property is unset or empty.
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        final String link = System.getProperty(DEFERRED_LINK_PROPERTY);
        Log.d(TAG, "fetchDeferredAppLinkData link=" + link);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppLinkData data = (link == null || link.isEmpty())
                        ? null : new AppLinkData(Uri.parse(link));
                handler.onDeferredAppLinkDataFetched(data);
            }
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    // No promotion codes in the stand-in.
    public String getPromotionCode() {
        return null;
    }
}
