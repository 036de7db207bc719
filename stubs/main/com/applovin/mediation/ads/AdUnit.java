/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** One ad unit's ad and its listener; every event comes later on the main looper, as the SDK's do. */
final class AdUnit {
    private final String adUnitId;
    private final MaxAd ad = new MaxAd();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private boolean loaded = false;

    AdUnit(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Any non-blank ad unit is filled; a blank one has no ad. */
    void load() {
        boolean fill = adUnitId != null && !adUnitId.trim().isEmpty();
        post(listener -> {
            loaded = fill;
            if (fill) {
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(adUnitId, new MaxError("Invalid ad unit id '" + adUnitId + "'"));
            }
        });
    }

    boolean isReady() {
        return loaded;
    }

    /** A loaded ad is shown blank, watched to the end and closed; one that isn't loaded fails. */
    void show(BiConsumer<MaxAdListener, MaxAd> watch) {
        if (!loaded) {
            post(listener -> listener.onAdDisplayFailed(ad, new MaxError("The ad is not ready")));
            return;
        }
        loaded = false;
        post(listener -> {
            listener.onAdDisplayed(ad);
            watch.accept(listener, ad);
            listener.onAdHidden(ad);
        });
    }

    /** A loaded banner that comes on screen is displayed. */
    void onScreen() {
        if (loaded) {
            post(listener -> listener.onAdDisplayed(ad));
        }
    }

    private void post(Consumer<MaxAdListener> event) {
        mainHandler.post(() -> {
            MaxAdListener current = listener;
            if (current != null) {
                event.accept(current);
            }
        });
    }
}
