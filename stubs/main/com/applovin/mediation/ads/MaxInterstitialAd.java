/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final AdUnit unit;

    /**
     * The activity is ignored here, unlike in the SDK.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.unit = new AdUnit(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        unit.listener = listener;
    }

    public void loadAd() {
        unit.load();
    }

    public void showAd() {
        unit.show((listener, ad) -> { });
    }
}
