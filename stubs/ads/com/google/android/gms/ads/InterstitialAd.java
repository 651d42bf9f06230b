// Stand-in for the ad SDK's full-screen ad, which no registry here serves: a load tells the
// listener at once that it is loaded, and show() shows nothing; both log under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "InterstitialAd.loadAd " + adUnitId);
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void show() {
        Log.i("Ads", "InterstitialAd.show " + adUnitId);
    }
}
