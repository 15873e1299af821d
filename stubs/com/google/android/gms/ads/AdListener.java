// Stand-in for Google's ad service, which no registry serves: what an ad reports to the app.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
