// Stand-in for the ad SDK's banner view: a plain View in the banner's place that fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    /**
     * Empty: requests no ad, unlike the ads SDK's AdView.
     */
    public void loadAd(AdRequest request) {
    }
}
