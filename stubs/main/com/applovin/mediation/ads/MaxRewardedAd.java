/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private final AdUnit unit;

    private MaxRewardedAd(String adUnitId) {
        this.unit = new AdUnit(adUnitId);
    }

    /** One object for each ad unit. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        unit.listener = listener;
    }

    public boolean isReady() {
        return unit.isReady();
    }

    public void loadAd() {
        unit.load();
    }

    /** The user watches the video to the end and is rewarded. */
    public void showAd() {
        unit.show((listener, ad) -> {
            MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
            rewardedListener.onRewardedVideoStarted(ad);
            rewardedListener.onRewardedVideoCompleted(ad);
            rewardedListener.onUserRewarded(ad, new MaxReward());
        });
    }
}
