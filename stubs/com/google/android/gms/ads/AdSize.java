// Stand-in for the Google Mobile Ads SDK's AdSize: only the smart banner size, as a marker.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
