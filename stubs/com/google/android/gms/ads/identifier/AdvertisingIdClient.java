// Stand-in for the Google Mobile Ads SDK's AdvertisingIdClient: the id is a random UUID made on
// first call and kept per install in SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String PREFS = "stand_in_advertising_id";
    private static final String KEY_ID = "id";

    private AdvertisingIdClient() {
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id);
    }

    public static final class Info {

        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
