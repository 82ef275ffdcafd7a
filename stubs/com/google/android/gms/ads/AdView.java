// Stand-in for the Google Mobile Ads SDK's AdView: a plain View that can be added to the content
// view; loads fill or fail later on the main looper (see StubAdLoader).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private final StubAdLoader loader = new StubAdLoader();
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loader.load(adUnitId, adListener);
    }

    // Nothing is held here to release.
    public void destroy() {
    }
}
