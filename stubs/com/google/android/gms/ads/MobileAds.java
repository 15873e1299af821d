// Stand-in for Google's ad service, which no registry serves: it fetches nothing and logs what it does.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    static final String TAG = "Ads";

    public static void initialize(Context context, String applicationId) {
        Log.i(TAG, "initialized: " + applicationId);
    }
}
