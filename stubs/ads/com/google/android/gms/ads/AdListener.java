// Stand-in for the ad SDK's listener, which no registry here serves.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
