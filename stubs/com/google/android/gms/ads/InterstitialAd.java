// Stand-in for Google's ad service, which no registry serves: loadAd makes an ad ready at once,
// show uses it up and reports it closed. It fetches and displays nothing, and logs what it does.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i(MobileAds.TAG, "interstitial loaded: " + adUnitId);
        if (listener != null) listener.onAdLoaded();
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        Log.i(MobileAds.TAG, "interstitial shown: " + adUnitId);
        if (listener != null) listener.onAdClosed();
    }
}
