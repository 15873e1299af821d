/*
 * Opens the help screen: it inflates the help layout, titles and colours the toolbar and sets it
 * as the action bar, then builds an interstitial with the help unit ID. Its listener shows the
 * interstitial from onAdLoaded, so showing needs no later step once loadAd has been called.
 */
package com.brinevex.android.Observer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Help text under a toolbar like the main screen's. Its interstitial shows as soon as it has
 * loaded.
 */
public class HelpScreen extends AppCompatActivity {

    /**
     * Kept as a field because the anonymous listener below calls show() on it.
     */
    private InterstitialAd helpInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_screen);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(R.string.helpTitle);
        setSupportActionBar(myToolbar);
        //noinspection deprecation
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorGreen));

        helpInterstitialAd = new InterstitialAd(this);
        helpInterstitialAd.setAdUnitId(Constants.HelpInterstitialID);
        // The listener is set before loadAd, so a load that reports back at once still reaches
        // onAdLoaded.
        helpInterstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        helpInterstitialAd.show();
                    }
                }
        );
        helpInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
