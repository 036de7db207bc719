/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;

/** A banner: a plain blank view that reports its ad displayed once it is on screen. */
public class MaxAdView extends View {
    private final AdUnit unit;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.unit = new AdUnit(adUnitId);
    }

    public void setListener(MaxAdViewAdListener listener) {
        unit.listener = listener;
    }

    public void loadAd() {
        unit.load();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        unit.onScreen();
    }
}
