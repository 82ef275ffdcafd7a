/*
 * Verifies a Google Play purchase by decoding the Base64 X.509 public key, building an RSA key
 * from it and checking the Base64 signature over the signed data's bytes with SHA1withRSA. An
 * empty input, or any exception while decoding, building the key or verifying, ends in a logged
 * false rather than a thrown error, so callers only get a yes or no.
 */
package com.renvanex.ymnsdk.googleplay;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the developer's Google Play public key.
 */
public class Security {
    private static final String TAG = "YmnSdk_googlePlay";

    /**
     * True only when signature is the SHA1withRSA signature of signedData by the key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
