// Stand-in for the ad SDK's banner view, which no registry here serves: it serves no ads and
// only logs, under the tag "Ads", what it was asked to do.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "AdView.loadAd");
    }
}
